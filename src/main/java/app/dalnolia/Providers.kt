package app.dalnolia

import app.dalnolia.api.Converter
import app.dalnolia.api.EntityProvider
import app.dalnolia.method.QueryParams
import app.dalnolia.utils.MethodErrors
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Modifier
import java.lang.reflect.Type

/** Answers from the rows stored for one config: queryMap fields match exactly, extraMap fields in part. */
class CoreEntityProvider(private val factory: ConfigFactory, private val configId: String) : EntityProvider<CoreEntity> {
    override fun query(params: QueryParams): List<CoreEntity> = factory.entities(configId).filter { row ->
        params.queryMap().all { (key, value) -> row.values[key] == value } &&
                (params.extraMap() ?: emptyMap()).all { (key, value) -> row.values[key]?.contains(value) == true }
    }
}

/** A provider whose rows are already the values a method returns. */
interface ListProvider : EntityProvider<Any>

/** A provider whose rows are already the entities a method returns. */
interface EntityListProvider : EntityProvider<Any>

/** The provider factory: every config's rows come from the factory's store. */
object ProviderFactory {
    fun create(): (ConfigFactory, String, Int) -> EntityProvider<*>? = { factory, configId, _ ->
        CoreEntityProvider(factory, configId)
    }
}

/** The converter factory: turns stored rows into the entity type a method returns. */
object EntityFactory {
    fun create(): (Class<*>, Type) -> Converter<*, Any>? = { dataClass, entityType ->
        if (dataClass == CoreEntity::class.java) EntityConverter(MethodErrors.getRawType(entityType)) else null
    }

    /**
     * Builds the entity with its no-argument constructor and sets each field named in the row,
     * converting the text to the field's type. A row asked for as CoreEntity or Map stays as it is.
     */
    class EntityConverter(private val entityClass: Class<*>) : Converter<CoreEntity, Any> {
        override fun convert(value: CoreEntity): Any? {
            if (entityClass.isInstance(value)) return value
            if (entityClass.isAssignableFrom(Map::class.java) || Map::class.java == entityClass) return value.values
            val entity = entityClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            for (field in entityClass.declaredFields) {
                val text = value.values[field.name] ?: continue
                if (Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                field.set(entity, when (field.type) {
                    Int::class.java, Int::class.javaObjectType -> text.toInt()
                    Long::class.java, Long::class.javaObjectType -> text.toLong()
                    Boolean::class.java, Boolean::class.javaObjectType -> text.toBoolean()
                    Double::class.java, Double::class.javaObjectType -> text.toDouble()
                    else -> text
                })
            }
            return entity
        }
    }
}
