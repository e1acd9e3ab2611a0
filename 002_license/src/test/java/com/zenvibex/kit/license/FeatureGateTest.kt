/*
 * Builds a FeatureGate over a LicenseManager in trial. A feature registered with requiresUnlock
 * stays closed until the licence is unlocked, one registered without it is open, and an id that
 * was never registered is open too. getAllFeatures maps each registered id to its requiresUnlock
 * flag, not to whether it can be used.
 */
package com.zenvibex.kit.license

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FeatureGateTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `locked features wait for an unlock, the others are open`() {
        val manager = LicenseManager(TEST_PUBLIC_KEY_PEM, DesktopLicenseStorage(File(dir, "l.properties").path), 3)
        manager.startTrial()
        val gate = FeatureGate(manager)
        gate.register("export", requiresUnlock = true)
        gate.register("play", requiresUnlock = false)

        assertFalse(gate.canUse("export"))
        assertTrue(gate.canUse("play"))
        assertTrue(gate.canUse("unregistered"))
        assertEquals(mapOf("export" to true, "play" to false), gate.getAllFeatures())
    }
}
