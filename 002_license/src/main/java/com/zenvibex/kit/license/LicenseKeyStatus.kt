package com.zenvibex.kit.license

/**
 * 许可证密钥状态
 */
enum class LicenseKeyStatus {
    /**
     * These are the lifecycle states of an issued key held in LicenseKeyRecord.
     */
    UNUSED,     // 未使用
    ISSUED,     // 已发放
    ACTIVATED,  // 已激活
    EXPIRED,    // 已过期
    REVOKED     // 已撤销
}
