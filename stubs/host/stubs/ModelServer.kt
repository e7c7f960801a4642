// Stand-in for the model download servers, which this machine cannot reach: a small HTTP server on
// this machine serving the files of a folder by their path. The model hosts that the app names are
// routed to it, so the app's URLs stay as they are; the caller puts the files to serve into the
// folder.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object ModelServer {
    val folder = java.io.File("target/model-server")
    private val modelHosts = setOf("raw.githubusercontent.com", "storage.googleapis.com")
    // The address is kept for the whole JVM: the URL routing outlives each test's class loader.
    private const val ADDRESS = "stubs.model-server.address"

    /** Starts the server once, and empties its folder each time. */
    fun start() {
        folder.deleteRecursively()
        if (System.getProperty(ADDRESS) != null) return
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = java.io.File(folder, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        System.setProperty(ADDRESS, "${server.address.hostString}:${server.address.port}")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection {
                    if (url.host !in modelHosts) throw IOException("No network here for ${url.host}.")
                    return URL("http://${System.getProperty(ADDRESS)}${url.file}").openConnection()
                }
            }
        }
    }
}
