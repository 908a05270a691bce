/*
 * Resolves the generic form of a supertype through a class hierarchy. getSupertype binds the
 * context's type arguments. find walks the declared interfaces and superclass toward the target,
 * rebinding variables at each step, and resolve substitutes the bound variables into the found
 * type.
 */
package cloudconfig.method

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

object TypeUtils {

    /**
     * The generic form of [toResolve], a supertype of [rawType], as seen from [context]: for a
     * parameter declared as HashMap<String, Int>, Map's form is Map<String, Int>.
     */
    fun getSupertype(context: Type, rawType: Class<*>, toResolve: Class<*>): Type {
        val bindings = HashMap<TypeVariable<*>, Type>()
        // A plain Class context binds nothing, so the found type keeps its type variables, such as
        // Map<K, V>.
        if (context is ParameterizedType) {
            rawType.typeParameters.forEachIndexed { i, variable -> bindings[variable] = context.actualTypeArguments[i] }
        }
        // When toResolve is not reached, the bare class is returned.
        return find(context, rawType, toResolve, bindings) ?: toResolve
    }

    private fun find(type: Type, raw: Class<*>, target: Class<*>, bindings: Map<TypeVariable<*>, Type>): Type? {
        if (raw == target) return resolve(type, bindings)
        // Interfaces are tried before the superclass, and only the first branch assignable to
        // target is followed.
        val supertypes = raw.genericInterfaces.toList() + listOfNotNull(raw.genericSuperclass)
        for (supertype in supertypes) {
            val superRaw = (if (supertype is ParameterizedType) supertype.rawType else supertype) as? Class<*> ?: continue
            if (!target.isAssignableFrom(superRaw)) continue
            val next = HashMap(bindings)
            if (supertype is ParameterizedType) {
                // Maps the supertype's own variables to arguments resolved in the current
                // bindings. For HashMap<String, Int>, Map's K and V become String and Int, so the
                // walk ends with Map<String, Int>.
                superRaw.typeParameters.forEachIndexed { i, v -> next[v] = resolve(supertype.actualTypeArguments[i], bindings) }
            }
            return find(supertype, superRaw, target, next)
        }
        return null
    }

    private fun resolve(type: Type, bindings: Map<TypeVariable<*>, Type>): Type = when (type) {
        is TypeVariable<*> -> bindings[type] ?: type
        is ParameterizedType -> {
            val args = type.actualTypeArguments.map { resolve(it, bindings) }.toTypedArray()
            object : ParameterizedType {
                override fun getActualTypeArguments() = args
                override fun getRawType() = type.rawType
                override fun getOwnerType() = type.ownerType
                override fun toString() = "${(type.rawType as Class<*>).name}<${args.joinToString { it.typeName }}>"
            }
        }
        else -> type
    }
}
