package com.zenvibex.kit.license

/**
 * Snapshot of the licence state, as [LicenseManager.getLicenseInfo] returns it.
 */
data class LicenseInfo(
    val state: LicenseState,
    val tier: MemberTier,
    val expiryTimestamp: Long,
    val remainingTrialPlays: Int,
    val signature: String?,
    val issuedAt: Long
)
