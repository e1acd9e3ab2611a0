package com.zenvibex.kit.license

/**
 * 会员等级
 */
enum class MemberTier {
    /**
     * 免费用户
     */
    FREE,

    /**
     * 永久会员
     */
    PERPETUAL,

    /**
     * 订阅会员
     */
    SUBSCRIBED
}
