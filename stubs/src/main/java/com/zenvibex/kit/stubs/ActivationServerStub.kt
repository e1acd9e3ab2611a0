// Stand-in for the shop's device-activation endpoint, a billing server that is not rebuilt here.
// It answers every token as pending (unpaid); only a test's own in-process call to markIssued
// hands out a key, and that key still has to pass the licence check.
package com.zenvibex.kit.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves `GET /api/device/activation/{token}` on 127.0.0.1 at [port] (0 for any free one).
 */
class ActivationServerStub(port: Int = 0) {
    private val issued = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The prefix that `DeviceActivationClient` takes as apiBase. */
    val apiBase: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext(PATH) { exchange ->
            val token = exchange.requestURI.path.removePrefix(PATH)
            val key = issued[token]
            // Pending is any status but 200; an issued token gets 200 with its key.
            val (status, body) = if (key == null) {
                202 to "{\"status\":\"PENDING\"}"
            } else {
                200 to "{\"status\":\"APPROVED_ISSUED\",\"licenseKey\":\"$key\"}"
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): ActivationServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** Marks [token] as paid and issued with [licenseKey]; for a test's own in-process call. */
    fun markIssued(token: String, licenseKey: String) {
        issued[token] = licenseKey
    }

    private companion object {
        const val PATH = "/api/device/activation/"
    }
}

/** Starts the stand-in at the port given as the first argument (default any free one). */
fun main(args: Array<String>) {
    val stub = ActivationServerStub(args.firstOrNull()?.toInt() ?: 0).start()
    println(stub.apiBase)
}
