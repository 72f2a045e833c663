package unnamed

import java.io.IOException

/** The relay refused this camera's WebSocket because it no longer knows the device. */
class RelayRejectedException(message: String) : IOException(message)
