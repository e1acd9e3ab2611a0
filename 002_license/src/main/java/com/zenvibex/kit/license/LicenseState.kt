package com.zenvibex.kit.license

/**
 * 许可证状态
 * 表示用户许可证的当前状态
 */
enum class LicenseState {
    /**
     * 状态未知，尚未初始化
     */
    UNKNOWN,

    /**
     * 试用模式，使用次数有限
     */
    TRIAL,

    /**
     * 已解锁，密钥验证通过
     */
    UNLOCKED
}
