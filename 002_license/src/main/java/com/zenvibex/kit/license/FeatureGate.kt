/*
 * Decides for each feature id whether it may be used, from a registration map and the license
 * manager's unlock status.
 */
package com.zenvibex.kit.license

class FeatureGate(private val licenseManager: LicenseManager) {

    /**
     * Maps each feature id to whether it needs unlocking. Registering the same id again overwrites
     * the earlier value.
     */
    private val features = mutableMapOf<String, Boolean>()

    fun register(featureId: String, requiresUnlock: Boolean) {
        features[featureId] = requiresUnlock
    }

    fun canUse(featureId: String): Boolean {
        // An id that was never registered is allowed.
        val requiresUnlock = features[featureId] ?: return true
        return !requiresUnlock || licenseManager.isUnlocked()
    }

    /**
     * Returns a copy, so later registrations do not change it.
     */
    fun getAllFeatures(): Map<String, Boolean> = features.toMap()
}
