/*
 * Helpers for reflective method handling. They build IllegalArgumentException messages that name
 * Class.method, reduce generic Types to raw classes, and check whether a type still holds
 * variables or wildcards. There is also a connectivity check.
 */
package app.dalnolia.utils

import android.content.Context
import android.net.ConnectivityManager
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

object MethodErrors {

    /**
     * Declared Nothing because it always throws, so callers can use it where a value is expected.
     */
    fun methodError(method: Method, message: String, vararg args: Any): Nothing =
        throw IllegalArgumentException(
            String.format(message, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name
        )

    /**
     * Returns the exception rather than throwing it. p is zero-based but shown one-based, so p = 0
     * reads "(parameter #1)".
     */
    fun parameterError(method: Method, p: Int, message: String, vararg args: Any): RuntimeException =
        IllegalArgumentException(
            String.format(message, *args) + " (parameter #" + (p + 1) + ")\n    for method " +
                    method.declaringClass.simpleName + "." + method.name
        )

    /**
     * A generic array such as List<String>[] becomes the class of List[], and a wildcard becomes
     * its first upper bound. A type variable or an unknown Type falls to Object.
     */
    fun getRawType(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        is WildcardType -> getRawType(type.upperBounds[0])
        else -> Any::class.java
    }

    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val argument = type.actualTypeArguments[index]
        return if (argument is WildcardType) argument.upperBounds[0] else argument
    }

    /**
     * True when a type variable, a wildcard, null or an unknown Type kind appears anywhere inside:
     * Map<String, List<Int>> is false, List<T> is true.
     */
    fun hasUnresolvableType(type: Type?): Boolean = when (type) {
        is Class<*> -> false
        is ParameterizedType -> type.actualTypeArguments.any { hasUnresolvableType(it) }
        is GenericArrayType -> hasUnresolvableType(type.genericComponentType)
        is TypeVariable<*>, is WildcardType -> true
        else -> true
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
