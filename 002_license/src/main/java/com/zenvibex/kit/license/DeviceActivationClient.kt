/*
 * Handles the client side of device activation. generateToken makes a random token,
 * awaitLicenseKey keeps requesting the activation endpoint for that token until a reply yields a
 * key, and parseLicenseKey checks the body. Each request runs on the IO dispatcher with a
 * 10-second timeout, inside an overall limit that is 20 minutes by default. fetchIssuedKey makes a
 * single request, and copyText is a separate clipboard helper.
 */
package com.zenvibex.kit.license

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 付款后免重复输邮箱的设备激活（device flow）。
 *
 * 流程：生成一次性 [generateToken]，[awaitLicenseKey] 轮询
 * `GET {apiBase}/api/device/activation/{token}`：非 200 视为待开通，开通后返回 licenseKey。
 */
object DeviceActivationClient {

    private const val POLL_INTERVAL_MS = 4_000L
    private const val POLL_TIMEOUT_MS = 20L * 60L * 1000L // 20 分钟

    private const val KEY_PREFIX = "KBX-LIC-"
    private const val TOKEN_BYTES = 16

    /** 生成一次性设备 token（32 hex），用 SecureRandom 取 128 bit 密码学随机。 */
    fun generateToken(): String {
        val bytes = ByteArray(TOKEN_BYTES)
        java.security.SecureRandom().nextBytes(bytes)
        // The 16 bytes become 32 lowercase hex characters. A negative byte formats as its unsigned
        // value, so -1 becomes ff.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** 由购买页 URL 推出接口前缀，如 https://shop.example/buy → https://shop.example */
    fun apiBaseFromBuyUrl(buyUrl: String): String {
        // Trailing slashes are trimmed first so that a slash after /buy does not stop the suffix
        // from being removed. A URL that does not end in /buy comes back unchanged apart from the
        // trimmed slashes.
        val trimmed = buyUrl.trimEnd('/')
        return trimmed.removeSuffix("/buy")
    }

    /** 把兑换码写入系统剪贴板。
     *  返回是否成功：无剪贴板可用时 getSystemClipboard / setContents 抛出的异常均按 false 处理，
     *  不向上抛。 */
    fun copyText(text: String): Boolean =
        try {
            val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
            cb.setContents(java.awt.datatransfer.StringSelection(text), null)
            true
        } catch (e: Exception) {
            false
        }

    /**
     * 悬停轮询：返回已开通的 licenseKey；超时/取消返回 null。
     * [isCancelled] 由调用方提供，每轮查询前检查；单次查询出错按待开通处理，继续轮询。
     */
    suspend fun awaitLicenseKey(
        apiBase: String,
        deviceToken: String,
        isCancelled: () -> Boolean = { false },
        pollIntervalMs: Long = POLL_INTERVAL_MS,
        timeoutMs: Long = POLL_TIMEOUT_MS,
    ): String? = withTimeoutOrNull(timeoutMs) {
        // One client is reused for every request during this wait.
        val client = HttpClient.newHttpClient()
        // isCancelled is checked before each request. When it returns true the loop ends and the
        // result is null.
        while (!isCancelled()) {
            val key = try {
                pollOnce(client, apiBase, deviceToken)
            } catch (e: Exception) {
                null
            }
            if (key != null) return@withTimeoutOrNull key
            // delay is a suspension point, so the overall timeout or the coroutine's cancellation
            // can stop the wait here. With the defaults, 1,200,000 ms / 4,000 ms gives at most
            // about 300 polls, fewer because each request also takes time.
            kotlinx.coroutines.delay(pollIntervalMs)
        }
        null
    }

    /** 单次取回已开通的 licenseKey（GET）；待开通返回 null。异常由调用方决定降级策略。 */
    suspend fun fetchIssuedKey(apiBase: String, deviceToken: String): String? =
        pollOnce(HttpClient.newHttpClient(), apiBase, deviceToken)

    /** 单次查询。非 200 = 待开通 → null；200 且含已开通状态+licenseKey → 返回 key。
     *  用轻量字符串提取避免过重 JSON 依赖。 */
    private suspend fun pollOnce(
        client: HttpClient,
        apiBase: String,
        deviceToken: String,
    ): String? = withContext(Dispatchers.IO) {
        // The token is inserted as a path segment without escaping. Tokens from generateToken are
        // hex and contain no characters that need it.
        val req = HttpRequest.newBuilder()
            .uri(URI.create("$apiBase/api/device/activation/$deviceToken"))
            .timeout(Duration.ofSeconds(POLL_REQUEST_TIMEOUT_S))
            .GET()
            .build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        // Any other status, such as 404 or 500, is read as pending.
        if (resp.statusCode() != HTTP_OK) return@withContext null
        parseLicenseKey(resp.body())
    }

    /** 从 {"status":"APPROVED_ISSUED","licenseKey":"KBX-LIC-..."} 提取 licenseKey（仅已开通）。 */
    internal fun parseLicenseKey(body: String): String? {
        // The quoted status may appear anywhere in the body. The regex then takes the first
        // licenseKey value up to the next double quote. For example,
        // {"status":"APPROVED_ISSUED","licenseKey":"KBX-LIC-ABC"} gives KBX-LIC-ABC, while a key
        // without the prefix gives null.
        if (!body.contains("\"APPROVED_ISSUED\"")) return null
        val m = Regex("\"licenseKey\"\\s*:\\s*\"([^\"]+)\"").find(body) ?: return null
        val key = m.groupValues[1]
        return key.takeIf { it.startsWith(KEY_PREFIX) }
    }

    private const val POLL_REQUEST_TIMEOUT_S = 10L
    private const val HTTP_OK = 200
}
