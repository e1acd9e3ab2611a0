package com.zenvibex.kit.appkit.boot

/**
 * Sequential executor for domain initialization steps.
 *
 * Implementations run each step in the provided order.
 */
interface Bootstrapper {
    /**
     * Runs the provided [steps] one by one.
     *
     * @param steps The ordered list of steps to execute.
     */
    suspend fun boot(steps: List<BootStep>)
}
