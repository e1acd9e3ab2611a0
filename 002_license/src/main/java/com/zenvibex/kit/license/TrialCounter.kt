/*
 * Tracks trial uses in storage against a limit; a limit of zero or less means unlimited.
 */
package com.zenvibex.kit.license

import kotlin.ranges.coerceAtLeast

class TrialCounter(
    private val storage: LicenseStorage,
    private val limit: Int
) {
    val usedCount: Int get() = storage.trialUsedCount

    val remaining: Int get() {
        if (limit <= 0) return -1 // unlimited
        // Clamped at zero, e.g. limit 3 with 5 stored uses gives 0, not -2.
        return (limit - storage.trialUsedCount).coerceAtLeast(0)
    }

    fun canUse(): Boolean {
        if (limit <= 0) return true
        return storage.trialUsedCount < limit
    }

    fun recordUse() {
        // Uses go uncounted while unlimited.
        if (limit > 0) {
            storage.trialUsedCount++
        }
    }

    fun reset() {
        storage.trialUsedCount = 0
    }
}
