/*
 * Checks that LicenseValidator.verify reports every failure as a VerificationResult.Invalid value
 * instead of throwing. A forged signature gets the signature-failure reason. Undecodable Base64 or
 * an unusable key gets a reason that starts with the exception prefix. The public key is read by
 * reflection from a private field of DesktopLicenseManager.
 */
package com.zenvibex.kit.license

import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The public test key that DesktopLicenseManager's source holds; no private key exists here. */
internal val TEST_PUBLIC_KEY_PEM: String = DesktopLicenseManager::class.java
    .getDeclaredField("TEST_PUBLIC_KEY_PEM")
    .apply { isAccessible = true }
    .get(DesktopLicenseManager) as String

/** A well-formed signature that no key made. */
internal val FORGED_SIGNATURE: String = Base64.getEncoder().encodeToString(ByteArray(256) { 1 })

class LicenseValidatorTest {

    @Test
    fun `a forged signature is refused`() {
        // FORGED_SIGNATURE is well-formed Base64, so decoding succeeds and the refusal comes from
        // the signature check itself.
        val result = LicenseValidator("-----BEGIN PUBLIC KEY-----\n$TEST_PUBLIC_KEY_PEM\n-----END PUBLIC KEY-----")
            .verify("KBX-LIC-P-u1-5", FORGED_SIGNATURE)
        assertEquals(VerificationResult.Invalid("签名验证失败"), result)
    }

    @Test
    fun `bad Base64 and a bad key are Invalid, not thrown`() {
        val badSignature = LicenseValidator(TEST_PUBLIC_KEY_PEM).verify("data", "not base64!")
        val badKey = LicenseValidator("not a key").verify("data", FORGED_SIGNATURE)
        listOf(badSignature, badKey).forEach {
            assertTrue((it as VerificationResult.Invalid).reason.startsWith("签名验证异常"), it.toString())
        }
    }
}
