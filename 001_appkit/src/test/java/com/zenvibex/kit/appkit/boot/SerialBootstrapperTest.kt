/*
 * Checks how SerialBootstrapper.boot runs a list of bootStep entries. They run one after another
 * in list order. An ordinary exception thrown by one step is swallowed, so the next step still
 * runs. A CancellationException is rethrown at once, and no later step runs.
 */
package com.zenvibex.kit.appkit.boot

import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SerialBootstrapperTest {

    @Test
    fun `steps run in order and a failing step does not stop the later ones`() = runBlocking {
        // Each step appends its own name, so the list records both which steps ran and in what
        // order.
        val ran = mutableListOf<String>()
        SerialBootstrapper().boot(
            listOf(
                bootStep("a") { ran += "a" },
                bootStep("b") { ran += "b"; error("b failed") },
                bootStep("c") { ran += "c" },
            )
        )
        assertEquals(listOf("a", "b", "c"), ran)
    }

    @Test
    fun `cancellation is thrown on and skips the later steps`() {
        val ran = mutableListOf<String>()
        assertThrows<CancellationException> {
            runBlocking {
                SerialBootstrapper().boot(
                    listOf(
                        bootStep("a") { throw CancellationException("stop") },
                        bootStep("b") { ran += "b" },
                    )
                )
            }
        }
        assertEquals(emptyList<String>(), ran)
    }
}
