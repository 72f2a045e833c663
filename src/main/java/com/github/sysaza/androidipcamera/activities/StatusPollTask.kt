package com.github.sysaza.androidipcamera.activities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the settings panel once a second while the scope stays active.
class StatusPollTask(private val settingsPanel: SettingsActivity.SettingsPanel) {

    suspend fun run(scope: CoroutineScope) {
        // Exits once the scope is cancelled; delay also ends the loop by throwing on cancellation.
        while (scope.isActive) {
            settingsPanel.refreshStatus()
            delay(1000)
        }
    }
}
