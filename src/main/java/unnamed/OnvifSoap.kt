package unnamed

/** SOAP faults of the ONVIF services. */
object OnvifSoap {
    /**
     * A fault envelope with the ONVIF [subcode] (e.g. ter:ActionNotSupported) and [reason]; the
     * code is env:Sender when the request was at fault ([sender]), else env:Receiver.
     */
    fun fault(subcode: String, reason: String, sender: Boolean): String = SoapUtils.buildEnvelope(
        "<s:Fault><s:Code><s:Value>" + (if (sender) "s:Sender" else "s:Receiver") + "</s:Value>" +
            "<s:Subcode><s:Value>" + subcode + "</s:Value></s:Subcode></s:Code>" +
            "<s:Reason><s:Text xml:lang=\"en\">" + OnvifXml.escape(reason) + "</s:Text></s:Reason></s:Fault>",
        ""
    )
}
