/*
 * Defines the persisted license fields that LicenseManager and TrialCounter read and write, and
 * clear() to reset them.
 */
package com.zenvibex.kit.license

/**
 * 许可证存储接口
 * 用于持久化和读取许可证状态
 */
interface LicenseStorage {
    var state: LicenseState
    var tier: MemberTier
    val signature: String?
    fun setSignature(signature: String)
    var expiryTimestamp: Long
    var trialUsedCount: Int
    var isEulaAccepted: Boolean

    fun clear()
}
