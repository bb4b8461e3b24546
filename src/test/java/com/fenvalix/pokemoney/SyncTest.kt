/*
 * Tests the background price refresh and the HTTP client against a local MockWebServer that plays
 * the market site over HTTPS on port 443. Before each test the server gets a certificate for the
 * market host, the JVM's default trust store is pointed at that certificate, and the ServerService
 * and WorkManager singletons are cleared so the app builds new ones for this test. Pages are
 * served from a path-to-response map, and any other path gets 404. Refresh tests start
 * MainActivity, which schedules the unique "sync" work, advance the looper clock until stored
 * cards change, then check what was stored and which paths were requested.
 */
package com.fenvalix.pokemoney

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.fenvalix.pokemoney.domain.Card
import com.fenvalix.pokemoney.server.ServerService
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.GzipSink
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The market site is played by a local HTTPS server on this machine: the test JVM maps its host name
 * to 127.0.0.1 (src/test/resources/hosts) and trusts the server's certificate.
 */
@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own server.
     */
    private val server = MockWebServer()
    private val pages = mutableMapOf<String, MockResponse>()
    private val storage get() = Storage(app)
    /**
     * Three days old is stale enough to be refreshed, while one hour old is not, as the first test
     * shows.
     */
    private val old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)
    private val fresh = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)

    @Before
    fun serve() {
        // The certificate names the market host, so hostname checks on PRODUCTS URLs pass.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("www.cardmarket.com").build()
        // The certificate is written to a PKCS12 file so the JVM can be pointed at it through
        // system properties.
        val trustStore = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("market", certificate.certificate)
            trustStore.outputStream().use { store(it, "secret".toCharArray()) }
        }
        // These properties set the trust store that the JVM's default TLS setup reads.
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Only HTTP/1.1 is offered.
        server.protocols = listOf(Protocol.HTTP_1_1)
        // The second argument tells the server not to act as a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = pages[request.path] ?: MockResponse().setResponseCode(404)
        }
        // Port 443 lets the plain https URLs of PRODUCTS, which name no port, reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        // The app's singletons of an earlier test hold that test's context.
        ServerService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The same clearing for WorkManager, so the next getInstance does not return an earlier
        // test's instance.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun stop() {
        server.shutdown()
    }

    private fun serve(id: String, response: MockResponse) {
        // The page path for a card id, as it appears under PRODUCTS.
        pages["/en/Pokemon/Products/$id"] = response
    }

    /** Starts the collection, which schedules the refresh, and lets WorkManager run it. */
    private fun refreshUntil(condition: () -> Boolean) {
        // Starting the collection must enqueue exactly one unique work named "sync".
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().size)
        // Each step moves the looper clock on a second, so delays inside the run elapse.
        idleUntil(step = Duration.ofSeconds(1), condition = condition)
    }

    /**
     * Takes one request for each one the server has counted, so it does not block.
     */
    private fun requested() = List(server.requestCount) { server.takeRequest().path }.toSet()

    @Test
    fun theScheduledRefreshRenewsOldPricesOnly() {
        listOf("Sets/Abra" to old, "Sets/Mew" to old, "Sets/Zapdos" to fresh).forEach { (id, time) ->
            storage.saveCard(Card(id, id, "", 1f, time))
            // The server compresses the page, as the request allows.
            val body = Buffer().apply { GzipSink(this).buffer().use { it.writeUtf8(page("9,00 €", "12,50 €", image = "//img.example/$id.jpg")) } }
            serve(id, MockResponse().addHeader("Content-Encoding", "gzip").setBody(body))
        }
        // A card counts as renewed when its price is 12.5, the second price on the served page,
        // read from its comma decimal.
        fun renewed(id: String) = storage.getCardById(id).price == 12.5f
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync").get().single().state }
        refreshUntil { renewed("Sets/Abra") || renewed("Sets/Mew") }
        // The run is still going while it pauses before the next card, and ends when all are done.
        assertEquals(WorkInfo.State.RUNNING, work())
        // At the end the work is back in ENQUEUED, not in a finished state.
        idleUntil(step = Duration.ofSeconds(1)) { renewed("Sets/Abra") && renewed("Sets/Mew") && work() == WorkInfo.State.ENQUEUED }

        listOf("Sets/Abra", "Sets/Mew").map { storage.getCardById(it) }.forEach {
            // The image comes from the img in the page's second slide, and the timestamp is moved
            // on.
            assertEquals("//img.example/${it.id}.jpg", it.imageUrl)
            assertTrue(it.timestamp > fresh)
        }
        // The fresh card is left exactly as it was saved and, as the next check shows, its page is
        // never requested.
        assertEquals(Card("Sets/Zapdos", "Sets/Zapdos", "", 1f, fresh), storage.getCardById("Sets/Zapdos"))
        assertEquals(setOf("/en/Pokemon/Products/Sets/Abra", "/en/Pokemon/Products/Sets/Mew"), requested())
    }

    @Test
    fun aCardWhosePageFailsIsLeftAsItWas() {
        listOf("Sets/Abra", "Sets/Mew", "Sets/Zapdos").forEach { storage.saveCard(Card(it, it, "", 1f, old)) }
        // A 500 reply counts as a failure even though its body holds a price.
        serve("Sets/Abra", MockResponse().setResponseCode(500).setBody(page("9,00 €", "99,00 €")))
        // The connection drops after the request, so the call fails with no reply.
        serve("Sets/Mew", MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        serve("Sets/Zapdos", MockResponse().setBody(page("9,00 €", "12,50 €")))
        fun skipped(id: String) = ShadowLog.getLogsForTag("PKMN").any { it.msg == "Cannot refresh $id" }
        refreshUntil { storage.getCardById("Sets/Zapdos").price == 12.5f && skipped("Sets/Abra") && skipped("Sets/Mew") }

        // Failed cards keep their old price and timestamp.
        listOf("Sets/Abra", "Sets/Mew").forEach { assertEquals(Card(it, it, "", 1f, old), storage.getCardById(it)) }
    }

    @Test
    fun cookiesAreSentBackAlsoByANewClient() {
        // The cookie is given a lifetime so that it is kept after the reply.
        serve("Sets/Mew", MockResponse().addHeader("Set-Cookie", "session=abc; Max-Age=3600").setBody(page()))
        val url = PRODUCTS + "Sets/Mew"
        runBlocking { ServerService.getInstance(app).getCard(url) }
        runBlocking { ServerService.getInstance(app).getCard(url) }
        // Clearing the singleton makes the third call use a new client.
        ServerService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        runBlocking { ServerService.getInstance(app).getCard(url) }

        // The first request carries no cookie, while the second and third do, so cookies outlive
        // the client that got them.
        assertNull(server.takeRequest().getHeader("Cookie"))
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"))
    }
}
