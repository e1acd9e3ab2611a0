@file:JvmName("BootstrapperKt")

package com.zenvibex.kit.appkit.boot

/**
 * Creates a bootstrap step backed by a suspendable unit of work.
 */
inline fun bootStep(id: String, crossinline run: suspend () -> Unit): BootStep = object : BootStep {
    override val id: String = id
    // crossinline is required because the lambda is invoked from this object, not inline.
    override suspend fun run() = run()
}
