/*
 * Writes every field through one DesktopLicenseStorage and reads them back through a second
 * instance over the same path, so only what reached the file counts. It then checks that clear()
 * returns each field to its default: UNKNOWN, FREE, a null signature, zeros and false.
 */
package com.zenvibex.kit.license

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DesktopLicenseStorageTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `every field is read back by a new instance and clear empties the file`() {
        // The nested folder does not exist in the fresh temp dir, so this test passes only if
        // writing creates the parent folders.
        val path = File(dir, "nested/license.properties").path
        DesktopLicenseStorage(path).apply {
            state = LicenseState.UNLOCKED
            tier = MemberTier.SUBSCRIBED
            setSignature("c2ln")
            expiryTimestamp = 42L
            trialUsedCount = 3
            isEulaAccepted = true
        }

        val read = DesktopLicenseStorage(path)
        assertEquals(LicenseState.UNLOCKED, read.state)
        assertEquals(MemberTier.SUBSCRIBED, read.tier)
        assertEquals("c2ln", read.signature)
        assertEquals(42L, read.expiryTimestamp)
        assertEquals(3, read.trialUsedCount)
        assertTrue(read.isEulaAccepted)

        read.clear()
        val cleared = DesktopLicenseStorage(path)
        assertEquals(LicenseState.UNKNOWN, cleared.state)
        assertEquals(MemberTier.FREE, cleared.tier)
        assertNull(cleared.signature)
        assertEquals(0L, cleared.expiryTimestamp)
        assertEquals(0, cleared.trialUsedCount)
        assertFalse(cleared.isEulaAccepted)
    }
}
