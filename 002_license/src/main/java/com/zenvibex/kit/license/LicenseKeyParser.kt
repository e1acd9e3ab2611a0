/*
 * Parses and builds license keys of the form KBX-LIC-<type>-<userId>-<timestamp>-<signature>,
 * where the type is P for perpetual or S for subscribed. parse returns null on any format error
 * and splits a key into its signed text and its Base64 signature. format reverses this.
 * LicenseManager passes the signed text and signature from parse to LicenseValidator.
 */
package com.zenvibex.kit.license

/**
 * 许可证密钥解析器
 * 负责解析和生成 KBX-LIC-P/S 格式的许可证密钥
 */
object LicenseKeyParser {

    private const val PREFIX = "KBX-LIC-"
    private const val TYPE_PERPETUAL = "P"
    private const val TYPE_SUBSCRIBED = "S"

    fun parse(licenseKey: String): ParsedLicense? {
        val trimmed = licenseKey.trim()

        if (!trimmed.startsWith(PREFIX)) {
            return null
        }

        val body = trimmed.removePrefix(PREFIX)

        // A limit of 3 keeps the timestamp and signature together in the last part. For example,
        // "S-u1-123-abc=" becomes ["S", "u1", "123-abc="].
        val parts = body.split("-", limit = 3)

        if (parts.size != 3) {
            return null
        }

        val typeChar = parts[0]
        val userId = parts[1]
        val timestampAndSig = parts[2]

        // The last dash separates the timestamp from the signature, so "123-abc=" gives "123" and
        // "abc=".
        val lastDashIndex = timestampAndSig.lastIndexOf('-')
        if (lastDashIndex < 0) {
            return null
        }

        val timestampStr = timestampAndSig.substring(0, lastDashIndex)
        val signatureBase64 = timestampAndSig.substring(lastDashIndex + 1)

        val timestamp = timestampStr.toLongOrNull() ?: return null

        val tier = when (typeChar) {
            TYPE_PERPETUAL -> MemberTier.PERPETUAL
            TYPE_SUBSCRIBED -> MemberTier.SUBSCRIBED
            else -> return null
        }

        // This rebuilds exactly the key text before the final dash, which is the text the
        // signature must cover.
        val signedData = "$PREFIX$typeChar-$userId-$timestampStr"

        return ParsedLicense(
            tier = tier,
            userId = userId,
            timestamp = timestamp,
            signedData = signedData,
            signatureBase64 = signatureBase64
        )
    }

    fun format(
        tier: MemberTier,
        userId: String,
        timestamp: Long,
        signatureBase64: String
    ): String {
        val typeChar = when (tier) {
            MemberTier.PERPETUAL -> TYPE_PERPETUAL
            MemberTier.SUBSCRIBED -> TYPE_SUBSCRIBED
            // FREE has no key form, so an empty string is returned.
            MemberTier.FREE -> return ""
        }

        return "$PREFIX$typeChar-$userId-$timestamp-$signatureBase64"
    }
}
