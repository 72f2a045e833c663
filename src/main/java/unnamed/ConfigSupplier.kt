package unnamed

/**
 * Hands the WS-Discovery responder what the ONVIF server [source] announces: its endpoint address
 * and scopes, and, when invoked, its XAddrs.
 */
class ConfigSupplier(val source: OnvifServer) : () -> Any? {
    override fun invoke(): Any? = source.xAddrs()
}
