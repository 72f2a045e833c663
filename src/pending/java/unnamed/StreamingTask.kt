// The kinds of unnamed.StreamingTask (src/main/java/unnamed/StreamingTask.kt) whose jobs are not
// joined yet: settings reload (1), motion recording (6) and the info update (15); the service has
// none of their members yet. They go back into its `when` with their jobs.
            1 -> service.reloadSettings()

            6 -> {
                val settings = service.settings
                if (settings != null && SettingsReader.recordingMode(settings.prefs) == "motion") {
                    val session = service.recordingSession
                    // Skips when a recording is already running, so motion never starts a second
                    // one.
                    if (session == null || !session.isRecording) {
                        val (started, error, detail) = service.startRecording(RecordingTrigger.MOTION)
                        if (!started) {
                            Log.w("StreamingService", "Motion recording failed to start: $error $detail")
                        } else {
                            // The mode is read again after starting; if it is no longer "motion",
                            // the new recording is stopped at once.
                            val current = service.settings
                            if (current != null && SettingsReader.recordingMode(current.prefs) == "motion") {
                                // Without continuous motion recording, the recording is stopped later on.
                                if (service.settings?.motion?.continuous != true) {
                                    service.scheduleRecordingStop()
                                }
                            } else {
                                service.stopRecording()
                            }
                        }
                    }
                }
            }

            15 -> service.updateInfo()

