/*
 * Checks that DevUnlockGuard.isReleaseLocation treats only a path ending in .jar, in any letter
 * case, as a release, and only when it has no build folder in either slash style. Class folders,
 * an empty path and null are not releases, and isEnabled holds when the tests run from compiled
 * classes.
 */
package com.zenvibex.kit.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DevUnlockGuardTest {

    @Test
    fun `only a jar outside any build folder is a release`() {
        mapOf(
            "/opt/app/lib/kit.JAR" to true,
            "/home/u/p/build/libs/kit.jar" to false,
            "C:\\p\\build\\libs\\kit.jar" to false,
            "/home/u/p/target/classes/" to false,
            "" to false,
            null to false,
        ).forEach { (path, release) -> assertEquals(release, DevUnlockGuard.isReleaseLocation(path), path) }
    }

    @Test
    fun `the switch is on when run from a classes folder`() {
        assertTrue(DevUnlockGuard.isEnabled)
    }
}
