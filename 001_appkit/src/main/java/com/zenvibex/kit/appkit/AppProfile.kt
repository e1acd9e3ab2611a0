package com.zenvibex.kit.appkit

/**
 * Declarative app metadata.
 *
 * @param appName display name of the app.
 * @param versionNameProvider supplies the human-readable version string.
 * @param versionCodeProvider supplies the integer version code.
 * @param flags module-specific opt-ins; empty by default.
 */
data class AppProfile(
    val appName: String,
    val versionNameProvider: () -> String,
    val versionCodeProvider: () -> Int = { 0 },
    val flags: Set<String> = emptySet(),
)
