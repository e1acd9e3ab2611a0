/*
 * Wires the kit together the way a desktop app would. It builds a LicenseManager over a licence
 * file and a PEM key taken from the arguments, and a FeatureGate with one locked and one open
 * feature. A SerialBootstrapper accepts the EULA and starts the trial. The program then records
 * one play, optionally activates a key and polls for a device-issued key, prints the licence info
 * and feature availability, and shows them in a Compose window.
 */
package com.zenvibex.kit.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.singleWindowApplication
import com.zenvibex.kit.appkit.AppProfile
import com.zenvibex.kit.appkit.boot.SerialBootstrapper
import com.zenvibex.kit.appkit.boot.bootStep
import com.zenvibex.kit.appkit.ui.KitSectionHeader
import com.zenvibex.kit.license.DesktopLicenseStorage
import com.zenvibex.kit.license.DeviceActivationClient
import com.zenvibex.kit.license.FeatureGate
import com.zenvibex.kit.license.LicenseManager
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The kit used the way a desktop app uses it.
 *
 * Arguments: licence file, public key PEM file, then optionally a licence key (or `-` for none)
 * and the API base of the device-activation endpoint.
 */
fun main(args: Array<String>) {
    val profile = AppProfile(appName = "Kit Example", versionNameProvider = { "1.0.0" })
    // args[0] is the licence file path and args[1] the PEM file whose text becomes the public key.
    // With fewer than two arguments this line throws.
    val manager = LicenseManager(File(args[1]).readText(), DesktopLicenseStorage(args[0]), trialLimit = 3)
    val gate = FeatureGate(manager)
    gate.register("export", requiresUnlock = true)
    gate.register("play", requiresUnlock = false)

    runBlocking {
        SerialBootstrapper().boot(
            listOf(
                bootStep("eula") { manager.acceptEula() },
                bootStep("trial") { manager.startTrial() },
            )
        )
    }
    // One play is recorded per run, and only while the trial still allows one.
    if (manager.canPlayInTrial()) manager.recordTrialUse()

    // A third argument of - means no key is given. Otherwise the activation result is printed,
    // whether it succeeded or not.
    args.getOrNull(2)?.takeIf { it != "-" }?.let { println("activate: ${manager.activate(it)}") }
    args.getOrNull(3)?.let { apiBase ->
        val token = DeviceActivationClient.generateToken()
        val key = runBlocking {
            // Polls once a second and gives up after five seconds, in which case the key is null.
            DeviceActivationClient.awaitLicenseKey(apiBase, token, pollIntervalMs = 1_000, timeoutMs = 5_000)
        }
        println("device token $token: ${key ?: "no key issued"}")
    }

    // The info and the feature map are read once, before the window opens, so the window shows a
    // fixed snapshot.
    val info = manager.getLicenseInfo()
    val features = gate.getAllFeatures().keys.associateWith { gate.canUse(it) }
    println(info)
    println("features: $features")

    singleWindowApplication(title = "${profile.appName} ${profile.versionNameProvider()}") {
        MaterialTheme {
            Surface(Modifier.fillMaxSize()) {
                Column(Modifier.padding(16.dp)) {
                    KitSectionHeader("Licence")
                    Text("State: ${info.state}, tier: ${info.tier}")
                    Text("Trial plays left: ${info.remainingTrialPlays}")
                    KitSectionHeader("Features")
                    features.forEach { (id, usable) -> Text("$id: ${if (usable) "available" else "locked"}") }
                }
            }
        }
    }
}
