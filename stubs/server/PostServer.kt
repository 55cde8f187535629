// Stand-in for the app's post server, which cannot be had: a small HTTP server on this machine, at
// the host and port of the app's BASE_URL. GET post?post_id=N answers {"post": ...} with the post
// of that id from posts.json beside this file, its images' URLs pointing at this server, or
// {"post": null} when it holds no such post; GET images/NAME serves images/NAME from this folder.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dw.design.ModernArchitectureIdeas.BASE_URL
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

object PostServer {
    private val dir = File("stubs/server")
    private var server: HttpServer? = null

    fun start() {
        val url = URL(BASE_URL)
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
            createContext("/post") { exchange ->
                val id = exchange.requestURI.query.split('&').first { it.startsWith("post_id=") }.substringAfter('=')
                val post = JsonParser().parse(File(dir, "posts.json").readText()).asJsonArray
                    .map { it.asJsonObject }.firstOrNull { it["post_id"].asString == id }
                post?.getAsJsonArray("item")?.forEach {
                    val image = it.asJsonObject
                    image.addProperty("post_image", BASE_URL + "images/" + image["post_image"].asString)
                }
                send(exchange, JsonObject().apply { add("post", post) }.toString().toByteArray())
            }
            createContext("/images/") { exchange ->
                val file = File(dir, exchange.requestURI.path)
                send(exchange, if (file.isFile) file.readBytes() else null)
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun send(exchange: HttpExchange, body: ByteArray?) {
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }
}
