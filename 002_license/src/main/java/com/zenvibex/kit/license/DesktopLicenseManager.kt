/*
 * Keeps the desktop license, the daily play quota and the marketing bonus balance in one
 * Properties file, which is read fresh on every call through loadProps and rewritten whole through
 * saveProps. The activation paths check an SHA256withRSA signature against a public key that is
 * resolved once, then write UNLOCKED state with a tier and an expiry. Playback code asks
 * canPlaySong before a song and calls recordSongPlayed after it: TRIAL users get DAILY_SONG_LIMIT
 * free plays per local calendar day and then spend bonus slices. Each save in UNLOCKED state also
 * writes a backup copy, and loadProps restores from that backup when the main file is missing.
 */
package com.zenvibex.kit.license

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.Properties
import java.util.UUID

/**
 * 桌面端授权管理器
 *
 * 使用 Java Properties 存储授权状态
 *
 * 计费模式：
 * - PERPETUAL（买断）：永久有效，无需续费
 * - SUBSCRIBED（订阅）：年订阅，到期停用
 */
object DesktopLicenseManager {

    /**
     * The state is stored as the decimal ordinal of LicenseState, so the order of the enum entries
     * is part of the file format.
     */
    private const val PREF_LICENSE_STATE = "license_state"
    private const val PREF_SUBSCRIPTION_TYPE = "subscription_type"
    private const val PREF_LICENSE_SIGNATURE = "license_signature"
    private const val PREF_EXPIRY_TIMESTAMP = "expiry_timestamp"
    private const val PREF_USER_ID = "user_id"
    private const val PREF_ACTIVATION_TIMESTAMP = "activation_timestamp"
    private const val PREF_LICENSE_TIER = "license_tier"

    // 每日歌曲播放计数相关
    private const val PREF_DAILY_SONGS_PLAYED = "daily_songs_played"
    /**
     * Holds the local epoch day (days since 1970-01-01 in the system zone) that the saved play
     * count belongs to.
     */
    private const val PREF_DAILY_PLAY_DAY = "daily_play_epoch_day"

    // 反时间回拨：本地记录的最大已见时间戳（防止系统时间造假重置每日额度）
    private const val PREF_MAX_SEEN_TIMESTAMP = "max_seen_timestamp"

    /**
     * Free plays per local day for TRIAL state; bonus slices allow plays beyond it.
     */
    const val DAILY_SONG_LIMIT = 5

    // ========== 营销激励 ==========
    /** 营销身份 id：优先用已绑定的 userId，否则使用已保存的或新生成的随机 id */
    val marketingIdentityId: String
        get() {
            // A bound userId always wins, so the saved random id is only returned while no userId
            // is stored.
            val uid = getUserId()
            if (!uid.isNullOrBlank()) return uid
            val p = loadProps()
            val existing = p.getProperty(PREF_MARKETING_IDENTITY)
            if (!existing.isNullOrBlank()) return existing
            val fresh = UUID.randomUUID().toString()
            // Persisting the fresh UUID makes later reads return the same id instead of a new one
            // each time.
            saveProps { it.setProperty(PREF_MARKETING_IDENTITY, fresh) }
            return fresh
        }

    private const val PREF_MARKETING_IDENTITY = "marketing_identity_id"
    private const val PREF_BONUS_SLICES = "marketing_bonus_slices"
    private const val PREF_CLAIMED_INVITE_REF = "marketing_claimed_invite_ref"

    /**
     * Returns an empty string rather than null when no referral has been claimed.
     */
    fun getClaimedInviteRef(): String = loadProps().getProperty(PREF_CLAIMED_INVITE_REF) ?: ""
    fun setClaimedInviteRef(ref: String) {
        saveProps { it.setProperty(PREF_CLAIMED_INVITE_REF, ref) }
    }

    // 待补领的激活信息：API 地址与设备令牌
    private const val PREF_PENDING_API_BASE = "pending_activation_api_base"
    private const val PREF_PENDING_TOKEN = "pending_activation_token"

    /** 返回 (apiBase, deviceToken)，无则 null */
    fun getPendingActivation(): Pair<String, String>? {
        val p = loadProps()
        val token = p.getProperty(PREF_PENDING_TOKEN) ?: ""
        val apiBase = p.getProperty(PREF_PENDING_API_BASE) ?: ""
        // Both values must be non-blank; a half-saved pair counts as no pending activation.
        return if (token.isNotBlank() && apiBase.isNotBlank()) Pair(apiBase, token) else null
    }

    fun savePendingActivation(apiBase: String, deviceToken: String) {
        saveProps {
            it.setProperty(PREF_PENDING_API_BASE, apiBase)
            it.setProperty(PREF_PENDING_TOKEN, deviceToken)
        }
    }

    fun clearPendingActivation() {
        saveProps {
            it.remove(PREF_PENDING_API_BASE)
            it.remove(PREF_PENDING_TOKEN)
        }
    }

    /** 有效加歌余额（跳过过期切片）*/
    val bonusBalance: Int
        get() {
            // Slices are stored as comma-separated "count:expiryMillis" entries. For example, raw
            // "3:5000,2:9000" at now 6000 gives 2, because the first slice has expired; malformed
            // entries are skipped.
            val now = System.currentTimeMillis()
            val raw = loadProps().getProperty(PREF_BONUS_SLICES) ?: ""
            return raw.split(',')
                .filter { it.isNotBlank() }
                .mapNotNull { parseBonusSlice(it) }
                .filter { it.second > now }
                .sumOf { it.first }
        }

    /**
     * Overwrites the whole slice list; slices with a non-positive count or an expiry already
     * passed are dropped at write time, and the rest keep the given order.
     */
    fun replaceBonusSlices(slices: List<Pair<Int, Long>>) {
        val now = System.currentTimeMillis()
        saveProps {
            it.setProperty(PREF_BONUS_SLICES, slices
                .filter { s -> s.first > 0 && s.second > now }
                .joinToString(",") { s -> "${s.first}:${s.second}" })
        }
    }

    /** 消费一个加歌余额，成功返回 true */
    fun consumeBonusSlice(): Boolean {
        // Spends from the slice that expires soonest. For example, "2:9000,1:7000" at now 6000
        // sorts to [1:7000, 2:9000], the count-1 slice is removed, and "2:9000" is saved.
        val now = System.currentTimeMillis()
        val raw = loadProps().getProperty(PREF_BONUS_SLICES) ?: ""
        val live = raw.split(',')
            .filter { it.isNotBlank() }
            .mapNotNull { parseBonusSlice(it) }
            .filter { it.second > now }
            .sortedBy { it.second }
        // With no live slice nothing is written, so expired or malformed entries stay in the file
        // until a successful consume or a replace.
        if (live.isEmpty()) return false
        val (count, exp) = live.first()
        // Decrements the earliest slice, or drops it when its count reaches zero; the rewrite also
        // discards expired and malformed entries.
        val rest = (if (count > 1) listOf(count - 1 to exp) else emptyList()) + live.drop(1)
        saveProps {
            it.setProperty(PREF_BONUS_SLICES, rest.sortedBy { s -> s.second }
                .joinToString(",") { s -> "${s.first}:${s.second}" })
        }
        return true
    }

    private fun parseBonusSlice(raw: String): Pair<Int, Long>? {
        // Extra colon-separated fields are ignored, so "3:9000:x" parses as (3, 9000); a
        // non-numeric count or expiry yields null.
        val c = raw.trim().split(':')
        val n = c.getOrNull(0)?.toIntOrNull() ?: return null
        val t = c.getOrNull(1)?.toLongOrNull() ?: return null
        return n to t
    }
    // ===============================================

    // RSA 公钥，首次使用时加载
    private val PUBLIC_KEY_PEM: String by lazy { loadPublicKeyPem() }

    // 开发模式下回退使用的测试公钥
    private val TEST_PUBLIC_KEY_PEM = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyVf/0N6IOoY7ZaGtsXP6\nKSx+YHOQDeZoFCth3AGIR05jnoWkgvnKRLOC7H65jSfYDHhGo5ljWtkKJxrLkj9o\n7VRO4B9qNeiN5C4gwj57EUhVRwhsvx7AHr3q8RahHctUUPK17CpExoOyOo7/Y7Yb\n1RZ5W3BCftTwvlByq+5Haa5zl7JyerVHm8TaAQEn3+ZwhSbNmIPDMLSE+LCkQT1Z\ne/B/ypAxddiomkgi4WRQ8gn0NwUU6H7mbY7ND19ZhdpnqENlsASuL2uwcALsTPmk\nkcQZfqudXONz/851G6bgodNz7kgyCDPQoKjjAcw6nHc7npUt9VVRW5gvuhYMRNXh\nnwIDAQAB"

    /** 是否为发布(release)构建：从 jar 包运行即为发布态 */
    private val isReleaseBuild: Boolean by lazy {
        // True only when the class was loaded from a file: URL ending in ".jar"; a classes
        // directory or any exception gives false.
        runCatching {
            val src = DesktopLicenseManager::class.java.protectionDomain?.codeSource?.location
            src?.protocol == "file" && src.path.endsWith(".jar")
        }.getOrDefault(false)
    }

    /**
     * 构建时嵌入的正式公钥（仅发布构建可见；开发构建回退测试公钥）。
     * 仅加载一次运行期不变值，避免每次签名验证重复读取资源。
     */
    private fun loadPublicKeyPem(): String {
        // 优先：外部/客户端公钥文件（JVM 系统属性 kbx.license.publicKeyFile）
        val external = System.getProperty("kbx.license.publicKeyFile")
        // An external key file named by the system property takes precedence. A missing file falls
        // through silently, and a read error is logged before falling through.
        if (!external.isNullOrBlank()) {
            try {
                val f = File(external)
                if (f.exists()) {
                    val text = f.readText(Charsets.UTF_8)
                    println("[License] 已加载外部公钥文件: $external")
                    return text
                }
            } catch (e: IOException) {
                System.err.println("[License] 读取外部公钥文件失败 ($external): ${e.message}")
            }
        }

        // 次选：classpath 内嵌公钥
        val resPath = "/license/public_key.pem"
        try {
            val url = DesktopLicenseManager::class.java.getResource(resPath)
            // The classpath resource is the second choice and is returned as UTF-8 text.
            if (url != null) return url.readBytes().toString(Charsets.UTF_8)
        } catch (e: IOException) {
            System.err.println("[License] 读取 classpath 公钥失败: ${e.message}")
        }
        // In a jar run, a missing key throws instead of falling back; verifySignature turns this
        // into an Invalid result.
        if (isReleaseBuild) {
            throw IllegalStateException(
                "未找到正式 RSA 公钥资源 $resPath。" +
                    "发布构建不允许回退到测试公钥。" +
                    "请确保 desktop-app/src/desktopMain/resources/license/public_key.pem 已构建到 classpath。"
            )
        }
        // Only reached outside a jar run, after both the external file and the classpath resource
        // were unavailable.
        System.err.println("[License] 警告：未找到正式公钥资源，回退到测试公钥（仅开发模式）。")
        System.err.println("           生产环境请确保 desktop-app/src/desktopMain/resources/license/public_key.pem 存在。")
        return TEST_PUBLIC_KEY_PEM
    }

    // ---------------------------------------------------------------------------

    enum class LicenseState {
        /**
         * The persisted ordinals are 0, 1 and 2 in this order.
         */
        UNKNOWN,
        TRIAL,
        UNLOCKED
    }

    sealed class VerificationResult {
        data object Valid : VerificationResult()
        /**
         * The reason is the user-facing text built by the activation and verification paths.
         */
        data class Invalid(val reason: String) : VerificationResult()
    }

    private fun getLicenseFile(): File {
        // A system property can redirect the file. Otherwise it is ~/.zenvibex/license.properties,
        // or relative to the working directory when user.home is unset.
        val overridePath = System.getProperty("kbx.license.properties.path")
        if (!overridePath.isNullOrBlank()) {
            return File(overridePath)
        }
        return File(File(System.getProperty("user.home") ?: ".", ".zenvibex"), "license.properties")
    }

    /** 授权主文件旁的备份 */
    private fun getLicenseBackupFile(): File = File(getLicenseFile().parentFile, getLicenseFile().name + ".bak")

    fun getLicenseState(): LicenseState {
        val props = loadProps()
        // A missing value, or an ordinal out of range such as "7", maps to UNKNOWN.
        val stateOrdinal = props.getProperty(PREF_LICENSE_STATE)?.toIntOrNull() ?: LicenseState.UNKNOWN.ordinal
        return LicenseState.entries.getOrElse(stateOrdinal) { LicenseState.UNKNOWN }
    }

    fun isUnlocked(): Boolean {
        if (getLicenseState() != LicenseState.UNLOCKED) return false
        val expiry = getExpiryTimestamp()
        // An expiry of 0 (absent) and Long.MAX_VALUE both mean no expiry; otherwise the wall clock
        // is compared, not effectiveNowMs.
        return expiry == 0L || expiry == Long.MAX_VALUE || System.currentTimeMillis() <= expiry
    }

    fun isTrial(): Boolean = getLicenseState() == LicenseState.TRIAL

    /**
     * Export follows isUnlocked, so a lapsed subscription also loses export.
     */
    fun canExport(): Boolean = isUnlocked()

    fun getExpiryTimestamp(): Long {
        return loadProps().getProperty(PREF_EXPIRY_TIMESTAMP)?.toLongOrNull() ?: 0L
    }

    fun startTrial() {
        // Only moves UNKNOWN to TRIAL, so repeated calls do nothing and an UNLOCKED state is never
        // lowered.
        if (getLicenseState() == LicenseState.UNKNOWN) {
            saveProps {
                it.setProperty(PREF_LICENSE_STATE, LicenseState.TRIAL.ordinal.toString())
            }
        }
    }

    // ---- 每日歌曲播放计数（游客 5 首/天）----
    // 反时间回拨防护：时钟只前进不后退，取「系统时钟」与「历史见过的最大时间戳」里较大者
    // 作为有效「现在」。把系统时间调回去不会重置每日额度，也不会让额度倒退。
    private fun effectiveNowMs(): Long {
        val sysNow = System.currentTimeMillis()
        val maxSeen = loadProps().getProperty(PREF_MAX_SEEN_TIMESTAMP)?.toLongOrNull() ?: 0L
        // For example, with max seen 10000 and system time 4000 the effective now is 10000. The
        // max-seen value is only written by recordSongPlayed.
        return maxOf(sysNow, maxSeen)
    }

    private fun currentEpochDay(): Long {
        val nowMs = effectiveNowMs()
        // The day boundary follows the system time zone, so changing the zone can move plays into
        // another day.
        return Instant.ofEpochMilli(nowMs)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .toEpochDay()
    }

    /** 当日已播歌曲数（按日自动重置）*/
    fun getDailySongsPlayed(): Int {
        val props = loadProps()
        val currentDay = currentEpochDay()
        // An absent day reads as -1, so a fresh file reports 0 plays.
        val savedDay = props.getProperty(PREF_DAILY_PLAY_DAY)?.toLongOrNull() ?: -1L
        // 新的一天自动重置
        if (savedDay != currentDay) return 0
        return props.getProperty(PREF_DAILY_SONGS_PLAYED)?.toIntOrNull() ?: 0
    }

    /** 当日剩余可播歌曲数（已解锁返回 -1 表示无限）*/
    fun getRemainingDailySongs(): Int {
        if (isUnlocked()) return -1
        // Returns -1 as the "unlimited" marker; otherwise the result is clamped at zero, so a
        // stored count of 7 gives 0 rather than -2.
        return (DAILY_SONG_LIMIT - getDailySongsPlayed()).coerceAtLeast(0)
    }

    /** 是否可以播放歌曲（解锁后无限制，游客 5 首/天，激励余额可突破）*/
    fun canPlaySong(): Boolean {
        // UNKNOWN never plays, so startTrial must run before guest playback; TRIAL may play while
        // under the limit or while bonus slices remain.
        return when (getLicenseState()) {
            LicenseState.UNLOCKED -> true
            LicenseState.TRIAL -> getDailySongsPlayed() < DAILY_SONG_LIMIT || bonusBalance > 0
            LicenseState.UNKNOWN -> false
        }
    }

    /** 记录一首歌已播放 */
    fun recordSongPlayed() {
        // UNLOCKED and UNKNOWN states are never counted.
        if (getLicenseState() != LicenseState.TRIAL) return
        // Below the limit the day counter is incremented; otherwise one bonus slice is spent, and
        // the result of consumeBonusSlice is not used here.
        if (getDailySongsPlayed() < DAILY_SONG_LIMIT) {
            val props = loadProps()
            val currentDay = currentEpochDay()
            val savedDay = props.getProperty(PREF_DAILY_PLAY_DAY)?.toLongOrNull() ?: -1L
            // Restarts the count on a new day. For example, saved day 19000 with count 5, read on
            // day 19001, writes count 1 for day 19001.
            val currentCount = if (savedDay == currentDay) {
                props.getProperty(PREF_DAILY_SONGS_PLAYED)?.toIntOrNull() ?: 0
            } else { 0 }
            // Storing this moment as the max-seen time keeps later effectiveNowMs calls from
            // returning anything earlier.
            val now = effectiveNowMs() // 写入时刻的有效时间，禁止时钟倒退
            saveProps {
                it.setProperty(PREF_DAILY_SONGS_PLAYED, (currentCount + 1).toString())
                it.setProperty(PREF_DAILY_PLAY_DAY, currentDay.toString())
                it.setProperty(PREF_MAX_SEEN_TIMESTAMP, now.toString())
            }
        } else {
            consumeBonusSlice() // 当日免费用完，消耗一个加歌余额
        }
    }

    /** 重置每日计数 */
    fun resetDailyCount() {
        // Sets the count to zero for the current effective day; the max-seen timestamp is left
        // unchanged.
        saveProps {
            it.setProperty(PREF_DAILY_SONGS_PLAYED, "0")
            it.setProperty(PREF_DAILY_PLAY_DAY, currentEpochDay().toString())
        }
    }

    fun activate(licenseKey: String): VerificationResult {
        // A malformed key returns Invalid before anything is read from or written to the file.
        val parsed = parseLicenseKey(licenseKey) ?: return VerificationResult.Invalid("密钥格式无效")

        // The signature must cover the key text rebuilt by parseLicenseKey; any non-Valid result
        // is returned unchanged.
        val result = verifySignature(parsed.signedData, parsed.signatureBase64)
        if (result !is VerificationResult.Valid) return result

        val currentTime = System.currentTimeMillis()
        // For S keys the timestamp field is the expiry in milliseconds; P keys ignore it and never
        // expire.
        val expiryTimestamp = when (parsed.tier) {
            Tier.PERPETUAL -> Long.MAX_VALUE  // 买断永久有效
            Tier.SUBSCRIBED -> parsed.timestamp // 订阅验证过期时间
        }

        // 订阅验证过期时间
        if (parsed.tier == Tier.SUBSCRIBED && expiryTimestamp < currentTime) {
            // A subscription key that has already lapsed is rejected, and nothing is written.
            return VerificationResult.Invalid("许可证已过期")
        }

        // All fields go out in one file rewrite, and because the state is UNLOCKED the backup is
        // written as well.
        saveProps {
            it.setProperty(PREF_LICENSE_STATE, LicenseState.UNLOCKED.ordinal.toString())
            it.setProperty(PREF_LICENSE_TIER, parsed.tier.name)
            it.setProperty(PREF_SUBSCRIPTION_TYPE, if (parsed.tier == Tier.PERPETUAL) "NONE" else "YEARLY")
            it.setProperty(PREF_LICENSE_SIGNATURE, parsed.signatureBase64)
            it.setProperty(PREF_EXPIRY_TIMESTAMP, expiryTimestamp.toString())
            it.setProperty(PREF_USER_ID, parsed.userId)
            it.setProperty(PREF_ACTIVATION_TIMESTAMP, currentTime.toString())
            // 解锁后重置每日计数（无限制无需计数）
            it.setProperty(PREF_DAILY_SONGS_PLAYED, "0")
            // Clears the guest counter so it starts at zero on the current day.
            it.setProperty(PREF_DAILY_PLAY_DAY, currentEpochDay().toString())
        }
        return VerificationResult.Valid
    }

    /**
     * Verifies the given data and signature directly, without key parsing. It always records a
     * perpetual license and leaves any stored userId as it is.
     */
    fun unlockPurchased(licenseData: String, signature: String): VerificationResult {
        val result = verifySignature(licenseData, signature)
        if (result !is VerificationResult.Valid) return result

        val currentTime = System.currentTimeMillis()

        saveProps {
            it.setProperty(PREF_LICENSE_STATE, LicenseState.UNLOCKED.ordinal.toString())
            it.setProperty(PREF_LICENSE_TIER, Tier.PERPETUAL.name)
            it.setProperty(PREF_SUBSCRIPTION_TYPE, "NONE")
            it.setProperty(PREF_LICENSE_SIGNATURE, signature)
            it.setProperty(PREF_EXPIRY_TIMESTAMP, Long.MAX_VALUE.toString())
            it.setProperty(PREF_ACTIVATION_TIMESTAMP, currentTime.toString())
        }
        return VerificationResult.Valid
    }

    /**
     * The expiry is stored as passed in and is not compared with the clock here; isUnlocked
     * applies it later.
     */
    fun unlockSubscribed(licenseData: String, signature: String, expiryTimestamp: Long): VerificationResult {
        val result = verifySignature(licenseData, signature)
        if (result !is VerificationResult.Valid) return result

        val currentTime = System.currentTimeMillis()

        saveProps {
            it.setProperty(PREF_LICENSE_STATE, LicenseState.UNLOCKED.ordinal.toString())
            it.setProperty(PREF_LICENSE_TIER, Tier.SUBSCRIBED.name)
            it.setProperty(PREF_SUBSCRIPTION_TYPE, "YEARLY")
            it.setProperty(PREF_LICENSE_SIGNATURE, signature)
            it.setProperty(PREF_EXPIRY_TIMESTAMP, expiryTimestamp.toString())
            it.setProperty(PREF_ACTIVATION_TIMESTAMP, currentTime.toString())
        }
        return VerificationResult.Valid
    }

    /**
     * Null until activate stores one; neither unlock path sets it.
     */
    fun getUserId(): String? = loadProps().getProperty(PREF_USER_ID)

    fun getActivationTimestamp(): Long = loadProps().getProperty(PREF_ACTIVATION_TIMESTAMP)?.toLongOrNull() ?: 0L

    fun getTier(): Tier? {
        val tierStr = loadProps().getProperty(PREF_LICENSE_TIER) ?: return null
        // Returns null when no tier is stored or when the stored name matches no entry.
        return runCatching { Tier.valueOf(tierStr) }.getOrNull()
    }

    /**
     * Stored by name, so renaming an entry would make getTier return null for existing files.
     */
    enum class Tier {
        PERPETUAL,     // 买断永久版
        SUBSCRIBED     // 年订阅
    }

    /**
     * signedData is the exact text the signature has to cover.
     */
    private data class ParsedLicense(
        val tier: Tier,
        val userId: String,
        val timestamp: Long,
        val signedData: String,
        val signatureBase64: String
    )

    /**
     * For example, "KBX-LIC-S-u42-5000-sig" gives tier SUBSCRIBED, userId "u42", timestamp 5000,
     * signature "sig" and signedData "KBX-LIC-S-u42-5000".
     */
    private fun parseLicenseKey(licenseKey: String): ParsedLicense? {
        val trimmed = licenseKey.trim()
        val prefix = "KBX-LIC-"
        if (!trimmed.startsWith(prefix)) return null

        val payload = trimmed.removePrefix(prefix)
        // 使用最多 3 个部分分割，最后一个部分是带签名的时间戳+签名
        val parts = payload.split("-", limit = 3)
        /**
         * Splitting with limit 3 means the user id cannot contain a dash, and anything with fewer
         * than three pieces is rejected.
         */
        if (parts.size != 3) return null

        val typeStr = parts[0]
        val userId = parts[1]
        val remaining = parts[2] // 时间戳-签名

        // 找到最后一个 "-" 来分离时间戳和签名
        val lastDashIndex = remaining.lastIndexOf('-')
        /**
         * Standard Base64 has no '-', so the last dash is the one that separates the timestamp
         * from the signature.
         */
        if (lastDashIndex < 0) return null

        val timestampStr = remaining.substring(0, lastDashIndex)
        val signatureBase64 = remaining.substring(lastDashIndex + 1)

        val timestamp = timestampStr.toLongOrNull() ?: return null

        val tier = when (typeStr) {
            "P" -> Tier.PERPETUAL
            "S" -> Tier.SUBSCRIBED
            else -> return null
        }

        /**
         * Rebuilt from the pieces, this equals the trimmed key text up to its last dash.
         */
        val signedData = "$prefix$typeStr-$userId-$timestampStr"
        return ParsedLicense(tier, userId, timestamp, signedData, signatureBase64)
    }

    /**
     * Returns empty Properties when neither the main file nor a usable backup exists; read errors
     * on the main file are not caught here.
     */
    private fun loadProps(): Properties {
        val f = getLicenseFile()
        val props = Properties()
        if (!f.exists()) {
            // A successful restore has already rewritten the main file, so its properties are
            // returned directly.
            val restored = restoreUnlockedFromBackup()
            if (restored != null) return restored
        }
        if (f.exists()) {
            FileInputStream(f).use { fis -> props.load(fis) }
        }
        return props
    }

    /**
     * Read-modify-write: the block edits a freshly loaded copy, and the whole file is then
     * replaced with the result.
     */
    private fun saveProps(block: (Properties) -> Unit) {
        val props = loadProps()
        block(props)
        getLicenseFile().parentFile?.mkdirs()
        FileOutputStream(getLicenseFile()).use { fos ->
            props.store(fos, "ZenviBex Desktop License")
        }
        // The backup is only refreshed in UNLOCKED state, so it keeps the last unlocked snapshot.
        // Backup write failures are logged and not thrown.
        if (getPropsState(props) == LicenseState.UNLOCKED) {
            runCatching {
                FileOutputStream(getLicenseBackupFile()).use { fos ->
                    props.store(fos, "ZenviBex Desktop License Backup")
                }
            }.onFailure { e -> System.err.println("[License] 写许可备份失败: ${e.message}") }
        }
    }

    private fun getPropsState(props: Properties): LicenseState? {
        // Returns null for a missing or unparseable value, unlike getLicenseState, which defaults
        // to UNKNOWN.
        val ordinal = props.getProperty(PREF_LICENSE_STATE)?.toIntOrNull() ?: return null
        return LicenseState.entries.getOrNull(ordinal)
    }

    /**
     * 主许可文件缺失时，若已付费且未过期，则自动从备份恢复。
     */
    private fun restoreUnlockedFromBackup(): Properties? {
        val bak = getLicenseBackupFile()
        // A backup is used only if it is a regular file, can be read, holds UNLOCKED state and has
        // not expired.
        if (!bak.isFile) return null
        val props = Properties()
        try {
            FileInputStream(bak).use { props.load(it) }
        } catch (e: IOException) {
            System.err.println("[License] 读取许可备份失败: ${e.message}")
            return null
        }
        if (getPropsState(props) != LicenseState.UNLOCKED) return null
        val exp = props.getProperty(PREF_EXPIRY_TIMESTAMP)?.toLongOrNull() ?: 0L
        // Applies the same expiry rule as isUnlocked: 0 and Long.MAX_VALUE never expire.
        if (exp != 0L && exp != Long.MAX_VALUE && System.currentTimeMillis() > exp) return null
        // Copying the backup to the main path lets the next loadProps read the main file directly.
        val ok = runCatching {
            getLicenseFile().parentFile?.mkdirs()
            FileOutputStream(getLicenseFile()).use { fos ->
                props.store(fos, "ZenviBex Desktop License (restored from backup)")
            }
        }.isSuccess
        // If the write fails, null is returned and loadProps falls back to empty properties,
        // because the main file is still absent.
        if (!ok) {
            System.err.println("[License] 从备份恢复许可失败: ${getLicenseFile().path}")
            return null
        }
        println("[License] 主许可文件缺失，已从备份恢复会员状态: ${getLicenseFile().path}")
        return props
    }

    private fun verifySignature(data: String, signatureBase64: String): VerificationResult {
        // Any exception, such as bad Base64, an unparseable key or a missing key in a jar run,
        // becomes Invalid with its message.
        return try {
            // The PEM text is cached, but the key object is rebuilt on every verification.
            val publicKey = parsePublicKey(PUBLIC_KEY_PEM)
            val sig = Signature.getInstance("SHA256withRSA")
            sig.initVerify(publicKey)
            sig.update(data.toByteArray(Charsets.UTF_8))

            val signatureBytes = Base64.getDecoder().decode(signatureBase64)
            val isValid = sig.verify(signatureBytes)

            if (isValid) {
                VerificationResult.Valid
            } else {
                VerificationResult.Invalid("签名验证失败")
            }
        } catch (e: Exception) {
            VerificationResult.Invalid("签名验证异常: ${e.message}")
        }
    }

    private fun parsePublicKey(pem: String): PublicKey {
        // Strips the PEM armor and all whitespace, including embedded newlines, leaving Base64 of
        // an X.509 SubjectPublicKeyInfo structure.
        val cleanPem = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        val keyBytes = Base64.getDecoder().decode(cleanPem)
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }
}
