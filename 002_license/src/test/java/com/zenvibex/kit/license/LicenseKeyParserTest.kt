/*
 * Checks that LicenseKeyParser.format and parse agree on the layout KBX-LIC-, tier letter, user
 * id, timestamp, Base64 signature, joined by dashes. The signed data is everything before the last
 * dash, and the signature may hold the characters + / =.
 */
package com.zenvibex.kit.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LicenseKeyParserTest {

    @Test
    fun `format and parse agree on a key`() {
        val key = LicenseKeyParser.format(MemberTier.SUBSCRIBED, "u1", 1_700_000_000_000, "c2ln+/=")
        assertEquals("KBX-LIC-S-u1-1700000000000-c2ln+/=", key)
        assertEquals(
            ParsedLicense(
                tier = MemberTier.SUBSCRIBED,
                userId = "u1",
                timestamp = 1_700_000_000_000,
                signedData = "KBX-LIC-S-u1-1700000000000",
                signatureBase64 = "c2ln+/="
            ),
            LicenseKeyParser.parse("  $key\n")
        )
        assertEquals(MemberTier.PERPETUAL, LicenseKeyParser.parse("KBX-LIC-P-u1-5-c2ln")?.tier)
        // FREE has no tier letter in this layout, so format returns an empty string for it instead
        // of a key.
        assertEquals("", LicenseKeyParser.format(MemberTier.FREE, "u1", 5, "c2ln"))
    }

    @Test
    fun `malformed keys give null`() {
        // Refused in turn: a missing KBX prefix, an unknown tier letter, a missing signature, a
        // timestamp that is not a number, and too few parts.
        listOf(
            "LIC-P-u1-5-c2ln",
            "KBX-LIC-X-u1-5-c2ln",
            "KBX-LIC-P-u1-5",
            "KBX-LIC-P-u1-soon-c2ln",
            "KBX-LIC-P-u1",
        ).forEach { assertNull(LicenseKeyParser.parse(it), it) }
    }
}
