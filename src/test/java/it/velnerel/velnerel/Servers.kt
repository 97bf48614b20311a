package it.velnerel.velnerel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The app's servers as the tests see them: each request is kept, each answer is the test's. The
 * webshop hosts are mapped to this machine (stubs/servers/hosts) and served with the stand-in's key.
 */
class Servers(private val answer: (path: String) -> String = { "{}" }) : AutoCloseable {
    class Received(val path: String, val body: String) {
        /** A multipart form field, as OkHttp writes it. */
        fun field(name: String) = Regex("name=\"$name\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)").find(body)?.groupValues?.get(1)
    }

    val received = LinkedBlockingQueue<Received>()
    private val webshop = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    private val sentry = HttpServer.create(InetSocketAddress("127.0.0.1", 18765), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/servers/server.p12").inputStream().use { keys.load(it, "changeit".toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, "changeit".toCharArray())
        webshop.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        for (server in listOf(webshop, sentry)) {
            server.createContext("/") { exchange -> serve(exchange) }
            server.start()
        }
    }

    private fun serve(exchange: HttpExchange) {
        val raw = exchange.requestBody.readBytes()
        val gzip = "gzip".equals(exchange.requestHeaders.getFirst("Content-Encoding"), true)
        val path = exchange.requestURI.path
        received.add(Received(path, String(if (gzip) GZIPInputStream(raw.inputStream()).readBytes() else raw)))
        val body = answer(path).toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** The next request to [path], waiting up to [seconds] while the main looper runs. */
    fun next(path: String, seconds: Long = 10): Received? {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Host.pass(100)
            received.poll(100, TimeUnit.MILLISECONDS)?.let { if (it.path.endsWith(path)) return it }
        }
        return null
    }

    override fun close() {
        webshop.stop(0)
        sentry.stop(0)
    }
}
