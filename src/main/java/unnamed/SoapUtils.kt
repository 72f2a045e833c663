package unnamed

/** SOAP 1.2 envelopes of the ONVIF services. */
object SoapUtils {
    /** The prefixes the ONVIF messages use, declared on every envelope. */
    val namespaces = listOf(
        "s" to "http://www.w3.org/2003/05/soap-envelope",
        "tt" to "http://www.onvif.org/ver10/schema",
        "tds" to "http://www.onvif.org/ver10/device/wsdl",
        "trt" to "http://www.onvif.org/ver10/media/wsdl",
        "tr2" to "http://www.onvif.org/ver20/media/wsdl",
        "tev" to "http://www.onvif.org/ver10/events/wsdl",
        "wsnt" to "http://docs.oasis-open.org/wsn/b-2",
        "wstop" to "http://docs.oasis-open.org/wsn/t-1",
        "wsa" to "http://www.w3.org/2005/08/addressing",
        "tns1" to "http://www.onvif.org/ver10/topics",
        "ter" to "http://www.onvif.org/ver10/error",
    )

    /** Wraps [body] (and [header], when not empty) in an envelope. */
    @JvmStatic
    fun buildEnvelope(body: String, header: String): String {
        val declarations = namespaces.joinToString(" ") { ValueMapper(12)(it) as String }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope $declarations>" +
            (if (header.isEmpty()) "" else "<s:Header>$header</s:Header>") +
            "<s:Body>$body</s:Body></s:Envelope>"
    }
}
