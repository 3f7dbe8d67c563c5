package cn.brilelix.eoa

import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** Runs the main looper until the app's background work has led to [done]. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** An HTTP server on 127.0.0.1 that answers every request with [answer]: a status and a body. */
fun serve(answer: (HttpExchange) -> Pair<Int, ByteArray>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val (status, body) = answer(exchange)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    return server
}

/** Saves the organisation's address as the set-up screen does. */
fun saveBaseUrl(url: String) {
    var baseUrl by DelegatesExt.preference(RuntimeEnvironment.getApplication(), ConfiguringActivity.BASE_URL, "")
    baseUrl = url
}
