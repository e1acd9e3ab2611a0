/*
 * Drives DeviceActivationClient against ActivationServerStub, which answers every token as pending
 * until markIssued gives it a key. fetchIssuedKey makes one request. awaitLicenseKey repeats it
 * every pollIntervalMs until a key arrives, timeoutMs passes or isCancelled returns true, and it
 * returns null in the last two cases. The tests also check the token format, deriving the API base
 * from a buy page URL, and copying to the clipboard.
 */
package com.zenvibex.kit.license

import com.zenvibex.kit.stubs.ActivationServerStub
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeviceActivationClientTest {

    /**
     * JUnit makes one instance per test, so each test gets its own server on a free loopback port,
     * which stopStub shuts down.
     */
    private val stub = ActivationServerStub().start()
    private val client = DeviceActivationClient

    @AfterEach
    fun stopStub() = stub.stop()

    @Test
    fun `an issued token gives its key, a pending one waits until the timeout`() = runBlocking {
        val pending = client.generateToken()
        val issued = client.generateToken()
        stub.markIssued(issued, "KBX-LIC-P-u1-5-c2ln")

        assertNull(client.fetchIssuedKey(stub.apiBase, pending))
        // A pending token never turns into a key, so this returns null once the 300 ms timeout
        // passes.
        assertNull(client.awaitLicenseKey(stub.apiBase, pending, pollIntervalMs = 20, timeoutMs = 300))
        assertEquals("KBX-LIC-P-u1-5-c2ln", client.fetchIssuedKey(stub.apiBase, issued))
        assertEquals(
            "KBX-LIC-P-u1-5-c2ln",
            client.awaitLicenseKey(stub.apiBase, issued, pollIntervalMs = 20, timeoutMs = 5_000)
        )
    }

    @Test
    fun `cancelling ends the wait with null`() = runBlocking {
        val token = client.generateToken()
        var polls = 0
        // polls++ == 2 compares before it increments, so isCancelled gives false, false, then true
        // on its third call. The wait ends there with polls at 3, long before the 60 s timeout.
        val key = client.awaitLicenseKey(
            stub.apiBase,
            token,
            isCancelled = { polls++ == 2 },
            pollIntervalMs = 20,
            timeoutMs = 60_000,
        )
        assertNull(key)
        assertEquals(3, polls)
    }

    @Test
    fun `a body that is not issued or a key without the prefix gives null`() = runBlocking {
        val token = client.generateToken()
        // A key without the KBX-LIC- prefix is dropped even when the status is issued. A PENDING
        // body gives null even though it holds a well-formed key.
        stub.markIssued(token, "FREE-KEY")
        assertNull(client.fetchIssuedKey(stub.apiBase, token))
        assertNull(client.parseLicenseKey("{\"status\":\"PENDING\",\"licenseKey\":\"KBX-LIC-P-u1-5-c2ln\"}"))
    }

    @Test
    fun `tokens are 32 fresh lowercase hex digits and the API base comes from the buy page`() {
        val token = client.generateToken()
        assertTrue(token.matches(Regex("[0-9a-f]{32}")), token)
        assertNotEquals(token, client.generateToken())
        // A trailing /buy/ is cut from the URL, while a URL without it comes back unchanged.
        assertEquals("https://shop.example", client.apiBaseFromBuyUrl("https://shop.example/buy/"))
        assertEquals("https://shop.example/pay", client.apiBaseFromBuyUrl("https://shop.example/pay"))
    }

    @Test
    fun `copied text lands on the system clipboard`() {
        assertTrue(client.copyText("KBX-LIC-P-u1-5-c2ln"))
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        assertEquals("KBX-LIC-P-u1-5-c2ln", clipboard.getData(DataFlavor.stringFlavor))
    }
}
