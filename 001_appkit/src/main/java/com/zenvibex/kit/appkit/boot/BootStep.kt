package com.zenvibex.kit.appkit.boot

/**
 * Abstraction for sequential domain bootstrapping.
 *
 * A [BootStep] encapsulates a specific unit of initialization logic, such as seeding a database
 * or validating environment configurations. [SerialBootstrapper] processes a list of these steps
 * in order, ensuring failures in one step do not prevent subsequent steps from executing.
 */
interface BootStep {
    /**
     * A stable identifier for the step (e.g., "user_seeder").
     */
    val id: String

    /**
     * Run the initialization logic.
     *
     * @throws Exception if an error occurs during execution.
     */
    suspend fun run()
}
