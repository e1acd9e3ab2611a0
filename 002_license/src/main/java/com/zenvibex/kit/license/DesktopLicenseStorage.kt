/*
 * Keeps license data in a Java Properties file that is loaded once when the object is built and
 * written out in full after every setter call. Getters read only the copy in memory, so another
 * process's edits to the file are not seen until a new instance loads it. Enum values are stored
 * as their ordinal numbers.
 */
package com.zenvibex.kit.license

import java.io.File
import java.util.Properties

class DesktopLicenseStorage(
    filePath: String? = null
) : LicenseStorage {

    private companion object {
        const val KEY_STATE = "license_state"
        const val KEY_TIER = "member_tier"
        const val KEY_SIGNATURE = "license_signature"
        const val KEY_EXPIRY = "expiry_timestamp"
        const val KEY_TRIAL_USED = "trial_used_count"
        const val KEY_EULA = "eula_accepted"
    }

    private val file: File
    /**
     * This is the in-memory copy that every getter reads; each setter changes it and then calls
     * save, so the file always matches it after a write.
     */
    private val props = Properties()

    init {
        // With no path given, the file defaults to .zenvibex/license.properties under user.home,
        // or under the working directory if user.home is unset.
        val path = filePath ?: run {
            val home = System.getProperty("user.home") ?: "."
            File(home, ".zenvibex/license.properties").absolutePath
        }
        file = File(path)
        // When the file is missing, props stays empty and every getter returns its default:
        // UNKNOWN, FREE, null, 0L, 0 and false.
        if (file.exists()) {
            file.inputStream().use { props.load(it) }
        }
    }

    private fun save() {
        // Creates the directory, such as .zenvibex, on the first save. parentFile is null only for
        // a bare file name, which is then written relative to the working directory.
        file.parentFile?.mkdirs()
        // Replaces the whole file with the header comment, a timestamp line and every key in
        // props.
        file.outputStream().use { props.store(it, "ZenviBex License") }
    }

    override var state: LicenseState
        get() {
            // A stored "2" maps to LicenseState.entries[2]. Text that is not a number falls back
            // to UNKNOWN's ordinal, and an out-of-range value such as "99" makes getOrNull return
            // null, which also gives UNKNOWN. Reordering the enum changes what existing files
            // decode to.
            val ordinal = props.getProperty(KEY_STATE)?.toIntOrNull() ?: LicenseState.UNKNOWN.ordinal
            return LicenseState.entries.getOrNull(ordinal) ?: LicenseState.UNKNOWN
        }
        set(value) {
            props.setProperty(KEY_STATE, value.ordinal.toString())
            save()
        }

    override var tier: MemberTier
        get() {
            // The decoding is the same as for state, but missing, bad or out-of-range values
            // become FREE.
            val ordinal = props.getProperty(KEY_TIER)?.toIntOrNull() ?: MemberTier.FREE.ordinal
            return MemberTier.entries.getOrNull(ordinal) ?: MemberTier.FREE
        }
        set(value) {
            props.setProperty(KEY_TIER, value.ordinal.toString())
            save()
        }

    /**
     * This is null until setSignature is first called, and again after clear.
     */
    override val signature: String? get() = props.getProperty(KEY_SIGNATURE)

    override fun setSignature(signature: String) {
        props.setProperty(KEY_SIGNATURE, signature)
        save()
    }

    /**
     * A missing or unparsable value reads as 0L.
     */
    override var expiryTimestamp: Long
        get() = props.getProperty(KEY_EXPIRY)?.toLongOrNull() ?: 0L
        set(value) {
            props.setProperty(KEY_EXPIRY, value.toString())
            save()
        }

    override var trialUsedCount: Int
        get() = props.getProperty(KEY_TRIAL_USED)?.toIntOrNull() ?: 0
        set(value) {
            props.setProperty(KEY_TRIAL_USED, value.toString())
            save()
        }

    /**
     * toBoolean is true only for "true" in any letter case, so any other stored text reads as
     * false.
     */
    override var isEulaAccepted: Boolean
        get() = props.getProperty(KEY_EULA)?.toBoolean() ?: false
        set(value) {
            props.setProperty(KEY_EULA, value.toString())
            save()
        }

    override fun clear() {
        // The file is kept but rewritten with no keys, so every getter returns its default
        // afterwards.
        props.clear()
        save()
    }
}
