package unnamed

import java.io.IOException

/** What RecordingServer.readRequest read from an RTSP connection. */
abstract class ReadResult

/** A whole request: its line, its headers (names in lower case) and its body. */
class RequestReceived(val request: HttpRequest) : ReadResult()

/** A '$' interleaved binary frame, read and dropped. */
class InterleavedFrameSkipped : ReadResult()

class HttpRequest(
    val method: String,
    val uri: String,
    val version: String,
    val headers: Map<String, String>,
    val body: ByteArray
)

/** A request line, header or body that breaks the protocol's rules. */
class RequestParseException(message: String) : IOException(message)
