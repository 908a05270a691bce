/*
 * Builds a ConfigMethod from a reflected interface method by reading its annotations once through
 * Reflection. Builder.build first resolves the config id and the Default requirement from the
 * method's Key annotation, or from the factory's config for the declaring class. Only then does it
 * give each parameter one ParameterHandler. Default, QueryName, QueryMap and QueryLike are handled
 * here, and any other annotation goes to factory.parseAnnotation. Resolving the key also fills in
 * the shared config trace's configType when it is still 0.
 */
package cloudconfig.method

import app.dalnolia.ConfigFactory
import app.dalnolia.params.ParameterHandler
import app.dalnolia.utils.MethodErrors
import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.Key
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.anotation.QueryMap
import com.heytap.nearx.cloudconfig.anotation.QueryName
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * @Description: 参数注解处理器对象
 */
class ConfigMethod(val name: String, method: Method, val handlers: Array<ParameterHandler<Any>?>?) {

    /**
     * 注解方法的构造类
     * @param factory 配置工厂
     * @param method 注解的方法
     */
    class Builder(private val factory: ConfigFactory, private val method: Method) {
        /**
         * Annotations on the method itself; parseKey searches them for Key.
         */
        private val methodAnnotations: Array<Annotation> = method.annotations
        private val parameterAnnotations: Array<Array<Annotation>> =
            method.parameterAnnotations
        /**
         * If reading generic parameter types throws an Exception, an empty array is used, and
         * parseParameters then skips every parameter.
         */
        private val parameterTypes = try {
            method.genericParameterTypes
        } catch (ignored: Exception) {
            emptyArray<Type>()
        }

        /**
         * Set by parseParameters, then handed to the ConfigMethod built by build.
         */
        private var parameterHandlers: Array<ParameterHandler<Any>?>? = null

        /**
         * 构造方法的注解对象
         * @return
         */
        fun build(): ConfigMethod {
            // The key is parsed first because its second value tells parseParameters whether a
            // Default parameter is required.
            val key = parseKey()
            parseParameters(key.second)
            return ConfigMethod(key.first,method, parameterHandlers)
        }

        /**
         * 解析参数注解
         * @param requireDefault 是否强制要求默认值
         */
        private fun parseParameters(requireDefault: Boolean) {
            // The array holds one slot per declared parameter, indexed by parameter position.
            val count = parameterAnnotations.size
            val handlers = arrayOfNulls<ParameterHandler<Any>>(count)
            parameterHandlers = handlers
            var defaultHandler: ParameterHandler.DefaultHandler? = null
            for (p in 0 until count) {
                // With no generic types available, every slot is left null.
                if (parameterTypes.isEmpty()) {
                    continue
                }
                val handler = parseParameter(p, parameterTypes[p], parameterAnnotations[p])
                parameterHandlers!![p] = handler
                // At most one Default parameter is allowed; a second one is reported through
                // MethodErrors.methodError.
                if (handler is ParameterHandler.DefaultHandler) {
                    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                    if (defaultHandler != null) {
                        MethodErrors.methodError(method,
                            "unspport duplicate default annotation")
                    }
                    defaultHandler = handler
                }
            }

            // When Key.nonull is true, a method with no Default parameter is reported as an error.
            if (requireDefault && defaultHandler == null) {
                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                MethodErrors.methodError(method,
                    "you must annotate at least one param with @Default if you want a default value")
            }
        }

        /**
         * 构造对应参数的注解处理器
         * @param p 参数索引
         * @param type 参数类型
         * @param annotations 参数注解
         * @return
         */
        private fun parseParameter(p: Int, type: Type, annotations: Array<Annotation>?): ParameterHandler<Any> {
            // A parameter must end with exactly one recognized annotation; an annotation that
            // yields no handler is ignored.
            var result: ParameterHandler<Any>? = null

            if (annotations != null && annotations.isNotEmpty()) {
                for (annotation in annotations) {
                    val handler = parseParameterAnnotation(p, type, annotations, annotation)
                    if (handler == null) {
                        continue
                    }

                    // For example, a parameter annotated with both QueryName and Default fails
                    // here when the second handler is produced.
                    if (result != null) {
                        throw MethodErrors.parameterError(method, p, "Multiple annotations found, only one allowed.")
                    }
                    @Suppress("UNCHECKED_CAST")
                    result = handler as ParameterHandler<Any>?
                }
            }

            if (result == null) {
                throw MethodErrors.parameterError(method, p, "No annotation found.")
            }

            return result
        }

        /**
         * 构造对应Annotation的处理器
         * @param p 参数索引
         * @param type 参数类型
         * @param annotations 参数注解
         * @param annotation 当前注解
         * @return
         */
        private fun parseParameterAnnotation(p: Int, type: Type, annotations: Array<Annotation>,
                                             annotation: Annotation): ParameterHandler<*>? {
            // Built-in annotations are matched first, and anything else goes to
            // factory.parseAnnotation, which may return null for an unrecognized annotation.
            when (annotation) {
                is Default -> {
                    validateParameterType(p, type)
                    return ParameterHandler.DefaultHandler(method, p)
                }

                is QueryName -> {
                    validateParameterType(p, type)
                    return ParameterHandler.QueryNameHandler(method, p, annotation.fieldName)
                }

                is QueryMap -> {
                    validateMapType(p, type)
                    return ParameterHandler.QueryMapHandler(method, p)
                }

                is QueryLike -> {
                    validateMapType(p, type)
                    return ParameterHandler.QueryLikeHandler(method, p)
                }
            }
            return factory.parseAnnotation(method, p, type, annotations, annotation)
        }

        /**
         * 检查Map类型
         * @param p 参数索引
         * @param type 参数类型
         */
        private fun validateMapType(p: Int, type: Type) {
            // The type must first have no type variables or wildcards; only then are its raw type
            // and its Map view inspected.
            validateParameterType(p, type)

            val rawMapType = MethodErrors.getRawType(type)
            if (!MutableMap::class.java.isAssignableFrom(rawMapType)) {
                throw MethodErrors.parameterError(method, p,
                    "@QueryMap or @QueryLike parameter type must be Map.")
            }

            // The declared type is resolved to its Map supertype so that a Map subclass exposes
            // its key and value type arguments.
            val methodType = TypeUtils.getSupertype(type, rawMapType, MutableMap::class.java)

            if (methodType !is ParameterizedType) {
                throw MethodErrors.parameterError(method, p,
                    "Map must include generic types (e.g., Map<String, String>)")
            }

            // Only the key's upper bound is checked; Map<String, Int> passes, while HashMap<Int,
            // String> fails here.
            val keyType = MethodErrors.getParameterUpperBound(0, methodType)
            if (String::class.java != keyType) {
                throw MethodErrors.parameterError(method, p,
                    "@QueryMap or @QueryLike keys must be of type String: " + keyType)
            }
        }

        /**
         * 解析Key对应的配置文件名
         * @return configId 与是否要求默认值
         */
        private fun parseKey(): kotlin.Pair<String, Boolean> {
            // configType stays -1 when no Key annotation exists; a Key annotation sets it to 0.
            var configId = ""
            var requireDefault = false
            var configType = -1
            for (annotation in methodAnnotations) {
                if (annotation is Key) {
                    // A second Key annotation after a non-blank configId is reported as a
                    // duplicate.
                    if (configId.isNotBlank()) {
                        MethodErrors.methodError(method, "unsupport duplicate Key annotation")
                    }
                    configId = annotation.configId
                    requireDefault = annotation.nonull
                    configType = 0
                }
            }
            // Without a Key annotation, the config id comes from the factory's config registered
            // for the declaring class.
            if (configId.isBlank()) {
                val config = factory.getConfig<Any?>(method.declaringClass)
                @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
                configId = config.first
            }
            require(configId.isNotBlank()) { "Key method annotation is required." }

            val configTrace = factory.getConfigTrace(configId)
            // Only when no Key annotation was seen is the type taken from the declaring class's
            // config.
            if (configType == -1) {
                configType = factory.getConfig<Any?>(method.declaringClass).second
            }
            // A trace type of 0 counts as unset. With a Key annotation, configType is 0, so the
            // trace is set to 1 and a warning is logged; a class config type of 2 would be copied
            // as 2.
            if (configTrace.configType == 0) {
                when {
                    configType > 0 -> configTrace.configType = configType
                    else -> {
                        configTrace.configType = 1
                        factory.logger().d("MethodParams",
                            "ConfigType类型未设置!....请检查Type类型参数设置! ")
                    }
                }
            } else {
                // An already set trace type is never overwritten; a mismatch is only logged.
                if (configTrace.configType != configType) {
                    factory.logger().d("MethodParams",
                        "@Config注解设置Type与Trace中的type类型不一致." +
                                "ConfigTrace configType：${configTrace.configType}  Config configType：$configType")
                }
            }
            return Pair(configId, requireDefault)
        }

        /**
         * 检查参数的Type类型
         * @param p 参数索引
         * @param type 参数类型
         */
        private fun validateParameterType(p: Int, type: Type) {
            // Type variables and wildcards are rejected because handlers need a concrete parameter
            // type.
            if (MethodErrors.hasUnresolvableType(type)) {
                throw MethodErrors.parameterError(
                    method,
                    p,
                    "Parameter type must not include a type variable or wildcard: %s",
                    type
                )
            }
        }

    }

    /**
     * Entry point; each call builds a new Builder, so nothing is cached here.
     */
    companion object Factory {
        /**
         * 构造ConfigMethod对象
         * @param factory ConfigFactory
         * @param method 注解的方法
         */
        fun create(factory: ConfigFactory, method: Method): ConfigMethod {
            return Builder(factory, method).build()
        }
    }
}
