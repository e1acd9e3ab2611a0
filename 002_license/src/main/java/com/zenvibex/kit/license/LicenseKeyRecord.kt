package com.zenvibex.kit.license

/**
 * 许可证密钥记录
 */
data class LicenseKeyRecord(
    val key: String,
    val tier: MemberTier,
    val userId: String,
    val expiryTimestamp: Long,
    val status: LicenseKeyStatus,
    val issuedTo: String? = null,
    val issuedAt: Long = 0L,
    val activatedAt: Long = 0L,
    val machineId: String? = null,
    val orderId: String? = null
)
