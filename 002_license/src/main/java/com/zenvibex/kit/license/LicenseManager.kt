/*
 * Keeps license state in a LicenseStorage and hands trial counting to a TrialCounter built on the
 * same storage. It unlocks only after LicenseValidator accepts an RSA signature. Both activate and
 * unlockWithData verify first and write storage only on success, so a rejected key leaves the
 * stored state unchanged. Unlocked status depends on both the stored state and expiryTimestamp.
 */
package com.zenvibex.kit.license

/**
 * 许可证管理器
 * 统一管理许可证状态和试用逻辑
 */
class LicenseManager(
    publicKeyPem: String,
    private val storage: LicenseStorage,
    trialLimit: Int = 0
) {
    private val validator = LicenseValidator(publicKeyPem)
    private val trialCounter = TrialCounter(storage, trialLimit)

    /**
     * 试用上限
     */
    val trialLimitValue: Int = trialLimit

    fun getState(): LicenseState = storage.state

    fun getTier(): MemberTier = storage.tier

    /**
     * A stored UNLOCKED state whose expiry has passed counts as locked here, and so also for
     * canExport and recordTrialUse.
     */
    fun isUnlocked(): Boolean = storage.state == LicenseState.UNLOCKED && !isExpired()

    fun isTrial(): Boolean = storage.state == LicenseState.TRIAL

    fun isEulaAccepted(): Boolean = storage.isEulaAccepted

    fun acceptEula() {
        storage.isEulaAccepted = true
    }

    fun startTrial() {
        // Only UNKNOWN moves to TRIAL, so calling this again never downgrades an UNLOCKED license.
        if (storage.state == LicenseState.UNKNOWN) {
            storage.state = LicenseState.TRIAL
        }
    }

    fun canExport(): Boolean = isUnlocked()

    /**
     * 获取剩余试用次数
     */
    fun getRemainingTrialPlays(): Int = trialCounter.remaining

    /**
     * 检查是否可以播放（试用或已解锁）
     */
    fun canPlayInTrial(): Boolean {
        // This uses the raw stored state rather than isUnlocked, so UNLOCKED returns true without
        // checking expiry.
        return when (getState()) {
            LicenseState.UNLOCKED -> true
            LicenseState.TRIAL -> trialCounter.canUse()
            LicenseState.UNKNOWN -> false
        }
    }

    /**
     * 记录一次试用使用
     * 仅在未解锁时递增计数
     */
    fun recordTrialUse() {
        // An expired UNLOCKED license is not unlocked, so its uses are counted here.
        if (!isUnlocked()) {
            trialCounter.recordUse()
        }
    }

    /**
     * 检查许可证是否已过期
     */
    fun isExpired(): Boolean {
        val expiry = storage.expiryTimestamp
        // An expiry of 0 means none was set, so the license is never expired. Long.MAX_VALUE can
        // never be passed either.
        return expiry > 0 && System.currentTimeMillis() > expiry
    }

    /**
     * 获取过期时间
     * @return 毫秒时间戳，0 表示未设置
     */
    fun getExpiryTimestamp(): Long = storage.expiryTimestamp

    /**
     * 使用许可证密钥激活
     * @return 验证结果
     */
    fun activate(licenseKey: String): VerificationResult {
        val parsed = LicenseKeyParser.parse(licenseKey)
        if (parsed == null) {
            return VerificationResult.Invalid("许可证密钥格式无效")
        }

        val result = validator.verify(parsed.signedData, parsed.signatureBase64)
        if (result !is VerificationResult.Valid) {
            return result
        }

        storage.state = LicenseState.UNLOCKED
        storage.tier = parsed.tier
        storage.setSignature(parsed.signatureBase64)
        // A perpetual key gets Long.MAX_VALUE and never expires. For a subscribed key, the key's
        // timestamp is its expiry and is compared in milliseconds by isExpired.
        storage.expiryTimestamp = if (parsed.tier == MemberTier.PERPETUAL) {
            Long.MAX_VALUE
        } else {
            parsed.timestamp
        }

        return VerificationResult.Valid
    }

    /**
     * 使用签名数据解锁
     */
    fun unlockWithData(
        data: String,
        signature: String,
        tier: MemberTier,
        expiry: Long
    ): VerificationResult {
        // Tier and expiry are stored exactly as passed in, after only the data's signature has
        // been checked.
        val result = validator.verify(data, signature)
        if (result !is VerificationResult.Valid) {
            return result
        }

        storage.state = LicenseState.UNLOCKED
        storage.tier = tier
        storage.setSignature(signature)
        storage.expiryTimestamp = expiry

        return VerificationResult.Valid
    }

    /**
     * 获取许可证详细信息
     */
    fun getLicenseInfo(): LicenseInfo {
        // issuedAt is always reported as 0.
        return LicenseInfo(
            state = getState(),
            tier = getTier(),
            expiryTimestamp = storage.expiryTimestamp,
            remainingTrialPlays = getRemainingTrialPlays(),
            signature = storage.signature,
            issuedAt = 0L
        )
    }

    fun reset() {
        storage.clear()
    }
}
