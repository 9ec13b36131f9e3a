/*
 * Stand-in for the app's server https://dev-api.example: a local HTTP server that keeps each JSON
 * body it receives, by path, and answers 200 or the status it is told to give. pointHostHere makes
 * the JVM send https://dev-api.example requests to it, so the code keeps its URLs; the host calls
 * it before the app runs. All other https URLs are refused while it is in place.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList

object DevApiServer {
  const val HOST = "dev-api.example"

  /** Each received request as its path and body. */
  val received = CopyOnWriteArrayList<Pair<String, String>>()

  @Volatile var status = 200

  private val server: HttpServer by lazy {
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        received.add(exchange.requestURI.path to exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
      }
      start()
    }
  }

  @JvmStatic
  @Synchronized
  fun pointHostHere() {
    val port = server.address.port
    try {
      URL.setURLStreamHandlerFactory { protocol ->
        if (protocol != "https") {
          null
        } else {
          object : URLStreamHandler() {
            override fun openConnection(url: URL): URLConnection {
              if (url.host != HOST) throw IOException("Only $HOST is reachable here")
              return URL("http", "127.0.0.1", port, url.file).openConnection()
            }
          }
        }
      }
    } catch (_: Error) {
      // The factory was set earlier in this JVM, and it already points here.
    }
  }
}
