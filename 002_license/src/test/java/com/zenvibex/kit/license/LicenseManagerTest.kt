/*
 * Tests LicenseManager over a DesktopLicenseStorage file in a temp folder. Persistence is checked
 * by building a fresh manager over the same path and reading what an earlier one stored. The tests
 * cover the trial play limit, with 0 meaning unlimited, the refusal of forged or malformed keys
 * without touching stored state, expiry locking an unlocked licence, and EULA acceptance and
 * reset.
 */
package com.zenvibex.kit.license

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicenseManagerTest {

    @TempDir
    lateinit var dir: File

    private val path get() = File(dir, "license.properties").path

    private fun manager(trialLimit: Int) =
        LicenseManager(TEST_PUBLIC_KEY_PEM, DesktopLicenseStorage(path), trialLimit)

    @Test
    fun `trial counts plays up to its limit`() {
        val manager = manager(trialLimit = 2)
        // No trial has started yet, so no play is allowed.
        assertFalse(manager.canPlayInTrial())
        manager.startTrial()
        assertTrue(manager.isTrial())
        repeat(2) {
            assertTrue(manager.canPlayInTrial())
            manager.recordTrialUse()
        }
        assertFalse(manager.canPlayInTrial())
        assertEquals(0, manager.getRemainingTrialPlays())
        // A new manager over the same file sees the same count.
        assertEquals(0, manager(trialLimit = 2).getRemainingTrialPlays())
    }

    @Test
    fun `a trial limit of 0 is unlimited`() {
        val manager = manager(trialLimit = 0)
        manager.startTrial()
        // With a limit of 0, recordTrialUse stores nothing: the count on file stays 0 after three
        // calls, and the remaining plays read as -1.
        repeat(3) { manager.recordTrialUse() }
        assertTrue(manager.canPlayInTrial())
        assertEquals(-1, manager.getRemainingTrialPlays())
        assertEquals(0, DesktopLicenseStorage(path).trialUsedCount)
    }

    @Test
    fun `forged or malformed input is refused and the stored state stays`() {
        val manager = manager(trialLimit = 3)
        manager.startTrial()
        manager.recordTrialUse()
        val before = manager.getLicenseInfo()

        val results = listOf(
            manager.activate("KBX-LIC-P-u1-1700000000000-$FORGED_SIGNATURE"),
            manager.activate("not a key"),
            manager.unlockWithData("KBX-LIC-P-u1-1700000000000", FORGED_SIGNATURE, MemberTier.PERPETUAL, 0L),
        )

        results.forEach { assertTrue(it is VerificationResult.Invalid, it.toString()) }
        // The text that is not a key fails with the parse-error reason, not the signature one.
        assertEquals(VerificationResult.Invalid("许可证密钥格式无效"), results[1])
        assertEquals(before, manager.getLicenseInfo())
        // After one play with a limit of 3, two plays remain. The tier is FREE, the expiry and
        // issue time are 0, and there is no signature.
        assertEquals(LicenseInfo(LicenseState.TRIAL, MemberTier.FREE, 0L, 2, null, 0L), before)
        assertFalse(manager.isUnlocked())
        assertFalse(manager.canExport())
    }

    @Test
    fun `a passed expiry locks an unlocked licence`() {
        // The file holds a licence that was unlocked once and has since expired.
        DesktopLicenseStorage(path).apply {
            state = LicenseState.UNLOCKED
            // The expiry passed a second ago while the state is UNLOCKED. The manager then reports
            // it as expired and not unlocked, yet still counts a trial use against the limit: 3 -
            // 1 = 2.
            expiryTimestamp = System.currentTimeMillis() - 1_000
        }
        val manager = manager(trialLimit = 3)
        assertTrue(manager.isExpired())
        assertFalse(manager.isUnlocked())
        assertFalse(manager.canExport())
        manager.recordTrialUse()
        assertEquals(2, manager.getRemainingTrialPlays())
    }

    @Test
    fun `EULA is kept and reset clears everything`() {
        val manager = manager(trialLimit = 3)
        assertFalse(manager.isEulaAccepted())
        // A fresh file has an expiry of 0, which isExpired does not treat as a time in the past.
        assertFalse(manager.isExpired())
        manager.acceptEula()
        manager.startTrial()
        manager.recordTrialUse()
        assertTrue(manager(trialLimit = 3).isEulaAccepted())

        // reset also clears the file, as the null signature seen by a new manager shows, and the
        // remaining plays return to the full 3.
        manager.reset()
        assertFalse(manager.isEulaAccepted())
        assertEquals(LicenseInfo(LicenseState.UNKNOWN, MemberTier.FREE, 0L, 3, null, 0L), manager.getLicenseInfo())
        assertNull(manager(trialLimit = 3).getLicenseInfo().signature)
    }
}
