/*
 * Reports a verification outcome as either valid or invalid with a reason.
 */
package com.zenvibex.kit.license

sealed class VerificationResult {
    data object Valid : VerificationResult()
    data class Invalid(val reason: String) : VerificationResult()
}
