package unnamed

/** The microphone gain's holder; CodecOutputReader.DEFAULT_GAIN is its only instance. */
class GainHolder
