package unnamed

/** The microphone gain's holder; AacAudioCapture.DEFAULT_GAIN is its only instance. */
class GainHolder
