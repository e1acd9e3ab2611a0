/*
 * Carries a license's tier, user, timestamp, and the signed text with its Base64 signature.
 */
package com.zenvibex.kit.license

data class ParsedLicense(
    val tier: MemberTier,
    val userId: String,
    val timestamp: Long,
    val signedData: String,
    val signatureBase64: String
)
