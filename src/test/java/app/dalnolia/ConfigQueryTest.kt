/*
 * Checks the config factory's query services under Robolectric. Interfaces whose methods carry
 * @Key and parameter annotations become proxies that query the entities of a config id. Each test
 * builds a fresh factory from a hardcoded JSON source, so no network is used. The tests cover
 * matching, lists and defaults, refusal of bad declarations with fixed messages, the
 * params-converter hook, subscribed queries that block until data arrives, and the gzip helpers.
 */
package app.dalnolia

import app.dalnolia.api.Converter
import app.dalnolia.api.ParamsConverter
import app.dalnolia.method.ConfigState
import cloudconfig.method.gunzip
import cloudconfig.method.gzip
import com.heytap.nearx.cloudconfig.anotation.Default
import com.heytap.nearx.cloudconfig.anotation.Key
import com.heytap.nearx.cloudconfig.anotation.QueryLike
import com.heytap.nearx.cloudconfig.anotation.QueryMap
import com.heytap.nearx.cloudconfig.anotation.QueryName
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Both properties have defaults, so Kotlin also gives this class a no-argument constructor.
 */
class Game(var name: String = "", var level: Int = 0)

interface Games {
    @Key(configId = "games", nonull = true)
    fun find(@QueryName(fieldName = "name") name: String, @Default fallback: Game?): Game?

    @Key(configId = "games")
    fun like(@QueryLike fields: Map<String, String>): List<Game>

    @Key(configId = "games")
    fun match(@QueryMap fields: Map<String, String>): List<Game>
}

interface Unnamed {
    fun find(@QueryName(fieldName = "name") name: String): Game?
}

/**
 * Each method breaks one declaration rule, and badDeclarationsAreRefused pairs each one with the
 * message its call throws.
 */
interface Faults {
    @Key(configId = "games") fun unannotated(name: String): Game?
    @Key(configId = "games") fun twoHandlers(@QueryName(fieldName = "name") @Default name: String): Game?
    @Key(configId = "games") fun intKeys(@QueryMap fields: Map<Int, String>): Game?
    @Key(configId = "games") fun notMap(@QueryMap fields: String): Game?
    @Key(configId = "games") fun twoDefaults(@Default a: Game?, @Default b: Game?): Game?
    @Key(configId = "games", nonull = true) fun noDefault(@QueryName(fieldName = "name") name: String): Game?
}

@RunWith(RobolectricTestRunner::class)
class ConfigQueryTest {
    /**
     * One config with id games, type 1 and version 1, holding two entities; both names contain
     * "che", and only checkers has level 1.
     */
    private val games = """[{"id":"games","type":1,"version":1,"entities":[
        {"name":"chess","level":3},{"name":"checkers","level":1}]}]"""

    /**
     * initialize runs after the hardcode source is set, so the factory starts out holding these
     * entities.
     */
    private fun factory(json: String = games) = ConfigFactory(RuntimeEnvironment.getApplication()).apply {
        setHardcodeSource { json.toByteArray() }
        initialize()
    }

    @Test
    fun queriesReturnMatchesListsAndDefaults() {
        val service = factory().create(Games::class.java)
        assertEquals(3, service.find("chess", null)!!.level)
        val fallback = Game("none")
        // When no entity is named go, the very same fallback object comes back, not a copy.
        assertSame(fallback, service.find("go", fallback))
        assertEquals(listOf("chess", "checkers"), service.like(mapOf("name" to "che")).map { it.name })
        assertEquals(listOf("checkers"), service.match(mapOf("level" to "1")).map { it.name })
        val unnamed = factory().create(Unnamed::class.java, "games", 1)
        assertEquals(3, unnamed.find("chess")!!.level)
        // The trace records the type 1 given in the JSON.
        assertEquals(1, factory().getConfigTrace("games").configType)
    }

    @Test
    fun badDeclarationsAreRefused() {
        // Creating the proxy succeeds; each bad declaration is rejected only when its method is
        // called.
        val faults = factory().create(Faults::class.java)
        fun refused(message: String, call: () -> Unit) {
            val e = assertThrows(IllegalArgumentException::class.java) { call() }
            // The check matches a fragment of the message, so the wording around it can change
            // without failing the test.
            assertTrue(e.message, e.message!!.contains(message))
        }
        refused("No annotation found.") { faults.unannotated("x") }
        refused("Multiple annotations found, only one allowed.") { faults.twoHandlers("x") }
        refused("keys must be of type String") { faults.intKeys(mapOf(1 to "x")) }
        refused("parameter type must be Map.") { faults.notMap("x") }
        refused("unspport duplicate default annotation") { faults.twoDefaults(null, null) }
        refused("you must annotate at least one param with @Default") { faults.noDefault("x") }
        // Unnamed created without a config id is refused with the @Key message.
        refused("Key method annotation is required.") { factory().create(Unnamed::class.java).find("x") }
    }

    @Test
    fun queryAndExtraMapsPassOnceThroughParamsConverter() {
        val factory = factory()
        var conversions = 0
        // Implements both the entity converter and the params converter, so one provider answer
        // fills both roles.
        class Renaming : Converter<CoreEntity, Any>, ParamsConverter {
            override fun convert(value: CoreEntity): Any? = Game(value.values["name"]!!)
            override fun convert(params: Map<String, String>): Map<String, String> {
                // Counts how many query maps pass through the converter.
                conversions++
                return params.mapKeys { it.key.lowercase() }
            }
        }
        // The provider answers only for CoreEntity and returns null for every other type.
        factory.registerProvider { dataClass, _ -> if (dataClass == CoreEntity::class.java) Renaming() else null }
        val service = factory.create(Games::class.java)
        // Uppercase NAME matches only because the converter lowercases the keys to name before
        // matching.
        assertEquals(listOf("chess", "checkers"), service.like(mapOf("NAME" to "che")).map { it.name })
        assertEquals(1, conversions)
        // A second identical query returns null, and the count staying at 1 shows that its map did
        // not pass through the converter again.
        assertNull(service.like(mapOf("NAME" to "che")))
        assertEquals(1, conversions)
    }

    @Test
    fun subscribedQueryWaitsForDataFiresOnUpdateAndDisposes() {
        // An empty config list, so games has no data when the query starts.
        val factory = factory("[]")
        val service = factory.create(Games::class.java, subscribe = true)
        val trace = factory.getTrace("games")
        // The subscribed find blocks, so it runs on its own thread; after 200 ms it must still be
        // waiting.
        val waiting = Executors.newSingleThreadExecutor().submit<Game?> { service.find("chess", null) }
        Thread.sleep(200)
        assertFalse(waiting.isDone)
        // Storing the games list with state UPDATED releases the waiting call, which then sees
        // chess at level 3.
        factory.storeConfigs(games.toByteArray(), ConfigState.UPDATED)
        assertEquals(3, waiting.get(5, TimeUnit.SECONDS)!!.level)
        assertEquals(1, service.like(mapOf("name" to "checkers")).size)
        // No observer is left on the trace once the waiting call has its data.
        assertEquals(0, trace.observerCount())

        val failing = Executors.newSingleThreadExecutor().submit<Game?> { factory.create(Unnamed::class.java, "other", 1, true).find("x") }
        Thread.sleep(200)
        // Moving the other config's trace to FAILED ends its wait with null instead of data.
        factory.getTrace("other").moveTo(ConfigState.FAILED)
        assertNull(failing.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun gzipRoundTripsAndGunzipRefusesOtherData() {
        val data = "config data".toByteArray()
        assertArrayEquals(data, data.gzip().gunzip())
        // Plain bytes lack the gzip header, so gunzip throws.
        assertThrows(Exception::class.java) { data.gunzip() }
    }
}
