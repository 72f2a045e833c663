/*
 * Holds an HTTP status, body bytes, content type defaulting to SOAP XML, and headers.
 */
package unnamed

data class HttpResponse(
    val status: Short,
    val body: ByteArray,
    val contentType: String = "application/soap+xml; charset=utf-8",
    val headers: List<Any> = emptyList()
)
