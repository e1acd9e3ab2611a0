/*
 * Exercises the DesktopLicenseManager object through the properties file it reads. Before each
 * test, the kbx.license.properties.path system property points it at a fresh temporary file, and
 * after the test the property is cleared, so no test sees another's state. The tests cover trial
 * start and the refusal of forged keys, the daily song limit and its reset, a stored time that
 * keeps an earlier day from coming back, bonus slices with expiry, and values kept across calls.
 */
package com.zenvibex.kit.license

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopLicenseManagerTest {

    @TempDir
    lateinit var dir: File

    private val dlm = DesktopLicenseManager
    /**
     * This is a getter rather than a stored value, because JUnit injects dir only after the
     * instance is built.
     */
    private val file get() = File(dir, "license.properties")
    /**
     * One hour ahead, recomputed at each access, used wherever an expiry must still lie in the
     * future.
     */
    private val future get() = System.currentTimeMillis() + 3_600_000

    @BeforeEach
    fun pointAtTempFile() {
        System.setProperty("kbx.license.properties.path", file.path)
    }

    @AfterEach
    fun clearProperty() {
        System.clearProperty("kbx.license.properties.path")
    }

    /**
     * DAILY_SONG_LIMIT is 5 here, as the later asserts of 5 played and 0 remaining show.
     */
    private fun playFive() = repeat(DesktopLicenseManager.DAILY_SONG_LIMIT) { dlm.recordSongPlayed() }

    @Test
    fun `trial state and forged unlocks are refused`() {
        assertEquals(DesktopLicenseManager.LicenseState.UNKNOWN, dlm.getLicenseState())
        dlm.startTrial()
        assertTrue(dlm.isTrial())

        // Every route to an unlock is tried with bad input. Each must return Invalid and leave the
        // trial state and every unlock field at its empty value.
        val results = listOf(
            dlm.activate("KBX-LIC-S-u1-$future-$FORGED_SIGNATURE"),
            dlm.activate("KBX-LIC-Q-u1-5-c2ln"),
            dlm.unlockPurchased("KBX-LIC-P-u1-5", FORGED_SIGNATURE),
            dlm.unlockSubscribed("KBX-LIC-S-u1-5", FORGED_SIGNATURE, future),
        )

        results.forEach { assertTrue(it is DesktopLicenseManager.VerificationResult.Invalid, it.toString()) }
        assertEquals(DesktopLicenseManager.LicenseState.TRIAL, dlm.getLicenseState())
        assertFalse(dlm.isUnlocked())
        assertFalse(dlm.canExport())
        assertEquals(0L, dlm.getExpiryTimestamp())
        assertNull(dlm.getTier())
        assertNull(dlm.getUserId())
        assertEquals(0L, dlm.getActivationTimestamp())
    }

    @Test
    fun `five songs a day in trial, then none until reset`() {
        // Before startTrial the state is UNKNOWN, and no song may play.
        assertFalse(dlm.canPlaySong())
        dlm.startTrial()
        playFive()
        assertEquals(5, dlm.getDailySongsPlayed())
        assertEquals(0, dlm.getRemainingDailySongs())
        assertFalse(dlm.canPlaySong())

        dlm.resetDailyCount()
        assertEquals(DesktopLicenseManager.DAILY_SONG_LIMIT, dlm.getRemainingDailySongs())
        assertTrue(dlm.canPlaySong())
    }

    @Test
    fun `the clock never runs back to an earlier day`() {
        // The file saw a time one day ahead of this machine's clock, as if the clock was set back.
        val ahead = System.currentTimeMillis() + 86_400_000
        // The stored day is tomorrow in the local zone, and max_seen_timestamp is a day ahead. The
        // asserts require the manager to keep that day's count of 5 rather than start a new day
        // from the machine's clock.
        val day = LocalDate.now(ZoneId.systemDefault()).plusDays(1).toEpochDay()
        file.writeText(
            "license_state=1\ndaily_songs_played=5\ndaily_play_epoch_day=$day\nmax_seen_timestamp=$ahead\n"
        )
        assertEquals(5, dlm.getDailySongsPlayed())
        assertFalse(dlm.canPlaySong())
    }

    @Test
    fun `the sixth song of a day needs a bonus slice and uses it`() {
        dlm.startTrial()
        playFive()
        assertFalse(dlm.consumeBonusSlice())
        dlm.replaceBonusSlices(listOf(1 to future))
        assertTrue(dlm.canPlaySong())

        // The sixth play uses up the single slice instead of raising the daily count, so the count
        // stays 5 and the balance falls to 0.
        dlm.recordSongPlayed()
        assertEquals(0, dlm.bonusBalance)
        assertEquals(5, dlm.getDailySongsPlayed())
        assertFalse(dlm.canPlaySong())
    }

    @Test
    fun `expired slices don't count`() {
        val now = System.currentTimeMillis()
        // The balance counts only unexpired slices. The first 2 expired a millisecond ago, so the
        // balance is 1 + 4 = 5. After 400 ms the 300 ms slice has expired too, leaving 4, and
        // consuming one leaves 3.
        dlm.replaceBonusSlices(listOf(2 to now - 1, 1 to now + 300, 4 to future))
        assertEquals(5, dlm.bonusBalance)
        Thread.sleep(400)
        assertEquals(4, dlm.bonusBalance)
        assertTrue(dlm.consumeBonusSlice())
        assertEquals(3, dlm.bonusBalance)
    }

    @Test
    fun `marketing identity and pending activation are kept`() {
        val id = dlm.marketingIdentityId
        assertEquals(id, dlm.marketingIdentityId)
        assertEquals("", dlm.getClaimedInviteRef())
        dlm.setClaimedInviteRef("ref-7")
        assertEquals("ref-7", dlm.getClaimedInviteRef())

        assertNull(dlm.getPendingActivation())
        // The pending activation is stored as an API base and token pair and reads back as null
        // once cleared. The marketing identity survives all of this.
        dlm.savePendingActivation("http://127.0.0.1:1", "abc")
        assertEquals("http://127.0.0.1:1" to "abc", dlm.getPendingActivation())
        dlm.clearPendingActivation()
        assertNull(dlm.getPendingActivation())
        assertEquals(id, dlm.marketingIdentityId)
    }
}
