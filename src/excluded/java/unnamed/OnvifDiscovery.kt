/*
 * Builds and sends the SOAP messages for WS-Discovery, announcing the device with Hello or Bye and
 * answering Probe requests with a ProbeMatch. sendMessage sends over the shared socket, which must
 * be set first, and joinMulticastGroup joins that socket to the group on every usable IPv4
 * interface. Each message carries the endpoint UUID from deviceContext, the scope list from
 * scopeContext and the XAddrs text from invoking xAddrSource. buildProbeMatch returns null
 * whenever a probe should get no reply, so the caller can send only non-null results.
 */
package unnamed

import java.io.IOException
import java.net.DatagramPacket
import java.net.MulticastSocket

class OnvifDiscovery(
    val deviceContext: ServiceContext,
    val xAddrSource: ServiceContext,
    val scopeContext: ServiceContext,
    val messageHandler: (String) -> Unit
) {
    /**
     * Volatile so a socket set on one thread is seen by the thread calling sendMessage.
     */
    @Volatile var socket: MulticastSocket? = null
    @Volatile var thread: Thread? = null
    @Volatile var running = false

    companion object {
        /**
         * Local names only: probe Types are compared after their prefix is stripped, so
         * "dn:NetworkVideoTransmitter" matches "NetworkVideoTransmitter".
         */
        val deviceTypes = setOf("NetworkVideoTransmitter", "Device")
    }

    @Throws(IOException::class)
    fun sendMessage(message: String) {
        // With no socket the message is dropped quietly rather than raising an exception.
        val multicast = socket ?: return
        val data = message.toByteArray(Charsets.UTF_8)
        val address = java.net.InetAddress.getByName("239.255.255.250")
        // The whole message goes out as a single datagram to the fixed group and port.
        val packet = DatagramPacket(data, data.size, address, 3702)
        multicast.send(packet)
    }

    @Throws(IOException::class)
    fun joinMulticastGroup(multicast: MulticastSocket, group: java.net.InetAddress) {
        // Becomes true only after at least one per-interface join succeeds.
        var joined = false
        try {
            // Keeps only interfaces that are up, not loopback, multicast-capable and holding an
            // IPv4 address; a null enumeration gives an empty list.
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
                ?.toList()
                ?.filter { iface ->
                    iface.isUp &&
                        !iface.isLoopback &&
                        iface.supportsMulticast() &&
                        iface.inetAddresses.toList().any { it is java.net.Inet4Address }
                }
                .orEmpty()
            for (iface in interfaces) {
                // A failure on one interface is swallowed so the remaining interfaces are still
                // tried; the outer catch likewise turns an enumeration failure into the fallback
                // below.
                try {
                    multicast.joinGroup(java.net.InetSocketAddress(group, 3702), iface)
                    joined = true
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
        // Fall back to the default interface when no IPv4 multicast interface could be joined
        if (!joined) {
            // Unlike the per-interface joins, a failure here propagates to the caller as
            // IOException.
            multicast.joinGroup(group)
        }
    }

    /**
     * A Hello carries Types, Scopes and XAddrs, while a Bye carries only the endpoint address;
     * both use fixed 2004/08 addressing and 2005/04 discovery namespaces and a fresh message id
     * per call.
     */
    fun buildHelloOrBye(bye: Boolean): String {
        val action = if (bye) "Bye" else "Hello"
        val messageId = java.util.UUID.randomUUID()
        val endpoint = XmlUtils.escape(deviceContext.deviceInfo.getEndpointUuid())
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" ")
            append("xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" ")
            append("xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" ")
            append("xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\" ")
            append("xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">")
            append("<s:Header>")
            append("<a:MessageID>urn:uuid:").append(messageId).append("</a:MessageID>")
            append("<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>")
            append("<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/").append(action).append("</a:Action>")
            append("</s:Header>")
            append("<s:Body>")
            append("<d:").append(action).append(">")
            append("<a:EndpointReference><a:Address>").append(endpoint).append("</a:Address></a:EndpointReference>")
            if (!bye) {
                append("<d:Types>dn:NetworkVideoTransmitter tds:Device</d:Types>")
                append("<d:Scopes>").append(XmlUtils.escape(scopeContext.deviceInfo.getDiscoveryScopes().joinToString(" "))).append("</d:Scopes>")
                append("<d:XAddrs>").append(XmlUtils.escape(xAddrSource())).append("</d:XAddrs>")
            }
            append("<d:MetadataVersion>1</d:MetadataVersion>")
            append("</d:").append(action).append(">")
            append("</s:Body>")
            append("</s:Envelope>")
        }
    }

    /**
     * Returns null for unparsable XML, a missing Body, Probe or MessageID, or a type or scope
     * mismatch.
     */
    fun buildProbeMatch(message: String): String? {
        val document = XmlUtils.parse(message) ?: return null
        val root = document.documentElement ?: return null
        val body = XmlUtils.child("Body", root) ?: return null
        val probe = XmlUtils.childElements(body).firstOrNull { XmlUtils.localName(it) == "Probe" } ?: return null
        // A Probe with no namespace is treated as the 2005/04 discovery version.
        val namespaceUri = probe.namespaceURI ?: "http://schemas.xmlsoap.org/ws/2005/04/discovery"
        // The reply echoes the prober's version: the 2009/01 discovery namespace pairs with
        // 2005/08 addressing, and anything else with 2004/08.
        val addressingUri = when (namespaceUri) {
            "http://docs.oasis-open.org/ws-dd/ns/discovery/2009/01" -> "http://www.w3.org/2005/08/addressing"
            else -> "http://schemas.xmlsoap.org/ws/2004/08/addressing"
        }
        // The reply's RelatesTo must echo this id, so a probe without one is not answered.
        val messageId = XmlUtils.childText("MessageID", XmlUtils.child("Header", root)) ?: return null
        val types = XmlUtils.child("Types", probe)?.textContent?.trim().orEmpty()
        // Empty Types matches anything; otherwise at least one local name must be in deviceTypes,
        // e.g. "tds:Device x:Other" gives ["Device", "Other"] and matches.
        if (types.isNotEmpty()) {
            val typeParts = types.split(Regex("\\s+"))
                .map { it.substringAfterLast(':') }
            if (typeParts.isEmpty() || typeParts.none { deviceTypes.contains(it) }) return null
        }
        val scopes = XmlUtils.child("Scopes", probe)?.textContent?.trim().orEmpty()
        val allowedScopes = scopeContext.deviceInfo.getDiscoveryScopes()
        // Every requested scope must match one of ours, exactly or as a path prefix
        if (scopes.isNotEmpty()) {
            val scopeParts = scopes.split(Regex("\\s+"))
            if (scopeParts.isNotEmpty() && scopeParts.any { scope ->
                    if (allowedScopes.isEmpty()) return@any true
                    allowedScopes.none { allowed ->
                        allowed == scope || allowed.startsWith(scope.trimEnd('/') + "/")
                    }
                }) {
                return null
            }
        }
        val match = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            append("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" ")
            append("xmlns:a=\"").append(addressingUri).append("\" ")
            append("xmlns:d=\"").append(namespaceUri).append("\" ")
            append("xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\" ")
            append("xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">")
            append("<s:Header>")
            append("<a:MessageID>urn:uuid:").append(java.util.UUID.randomUUID()).append("</a:MessageID>")
            append("<a:RelatesTo>").append(XmlUtils.escape(messageId)).append("</a:RelatesTo>")
            // The anonymous reply address must belong to the same addressing version as the a:
            // prefix.
            append("<a:To>").append(
                if (addressingUri == "http://schemas.xmlsoap.org/ws/2004/08/addressing") {
                    "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous"
                } else {
                    "http://www.w3.org/2005/08/addressing/anonymous"
                }
            ).append("</a:To>")
            // The action URI is built from the prober's discovery namespace.
            append("<a:Action>").append(namespaceUri).append("/ProbeMatches</a:Action>")
            append("</s:Header>")
            append("<s:Body>")
            append("<d:ProbeMatches>")
            append("<d:ProbeMatch>")
            append("<a:EndpointReference><a:Address>")
                .append(XmlUtils.escape(deviceContext.deviceInfo.getEndpointUuid()))
                .append("</a:Address></a:EndpointReference>")
            append("<d:Types>dn:NetworkVideoTransmitter tds:Device</d:Types>")
            // Advertises all of our scopes, not just the ones the probe asked for.
            append("<d:Scopes>").append(XmlUtils.escape(allowedScopes.joinToString(" "))).append("</d:Scopes>")
            append("<d:XAddrs>").append(XmlUtils.escape(xAddrSource())).append("</d:XAddrs>")
            append("<d:MetadataVersion>1</d:MetadataVersion>")
            append("</d:ProbeMatch>")
            append("</d:ProbeMatches>")
            append("</s:Body>")
            append("</s:Envelope>")
        }
        return match
    }
}
