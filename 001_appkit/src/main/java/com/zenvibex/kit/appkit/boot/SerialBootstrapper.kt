package com.zenvibex.kit.appkit.boot

import java.util.concurrent.CancellationException

/**
 * Sequential bootstrapper.
 *
 * Executes a provided list of [BootStep]s in order. A failure (exception) in one step does
 * not prevent subsequent steps from running; each step's execution is wrapped in its own
 * try/catch block.
 */
class SerialBootstrapper : Bootstrapper {
    /**
     * Steps run one at a time in list order; an empty list does nothing.
     */
    override suspend fun boot(steps: List<BootStep>) {
        for (step in steps) {
            // Only Exception is caught, so an Error escapes and skips all remaining steps.
            try {
                step.run()
            } catch (e: CancellationException) {
                // Never swallow CancellationException, so structured concurrency keeps working.
                throw e
            } catch (e: Exception) {
                // Failures are ignored so the remaining steps still run.
            }
        }
    }
}
