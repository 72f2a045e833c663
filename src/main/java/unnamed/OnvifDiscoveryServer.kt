/*
 * Builds and sends ONVIF WS-Discovery messages over UDP multicast: Hello and Bye announcements,
 * and ProbeMatches replies to incoming Probe XML. The endpoint address, scopes and service
 * addresses are read from the three ConfigSupplier properties each time a message is built, so
 * every message reflects their current values. A MulticastSocket must be joined through
 * joinMulticastGroup and stored in multicastSocket before sendMulticast sends anything; until then
 * sendMulticast returns without sending.
 */
package unnamed

import java.io.IOException
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

class OnvifDiscoveryServer(
    val deviceInfo: ConfigSupplier,
    val addressesSource: ConfigSupplier,
    val scopesSource: ConfigSupplier,
    @JvmField val messageHandler: (String) -> Unit
) {
    companion object {
        const val MULTICAST_PORT = 3702
        /**
         * Probe types are compared by local name after the prefix is removed, so
         * dn:NetworkVideoTransmitter and tds:Device both match.
         */
        val deviceTypes = setOf("NetworkVideoTransmitter", "Device")
    }

    /**
     * Volatile so that a socket stored on one thread is seen by sendMulticast on another;
     * sendMulticast treats null as nothing to send.
     */
    @Volatile @JvmField
    var multicastSocket: MulticastSocket? = null
    @Volatile
    var listenerThread: Thread? = null
    @Volatile @JvmField
    var running = false

    fun buildHelloOrByeMessage(bye: Boolean): String {
        // The name is both the Action URI suffix and the body element, so bye=true yields an
        // Action ending in /Bye and a d:Bye element; Bye carries only the endpoint address and
        // MetadataVersion.
        val name = if (bye) "Bye" else "Hello"
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" " +
            "xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"" +
            " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">" +
            "<s:Header>" +
            "<a:MessageID>urn:uuid:${UUID.randomUUID()}</a:MessageID>" +
            "<a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>" +
            "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/$name</a:Action>" +
            "</s:Header>" +
            "<s:Body><d:$name>" +
            "<a:EndpointReference><a:Address>${OnvifXml.escape(deviceInfo.source.endpointAddress())}</a:Address></a:EndpointReference>" +
            (if (bye) {
                ""
            } else {
                "<d:Types>dn:NetworkVideoTransmitter tds:Device</d:Types>" +
                    "<d:Scopes>${OnvifXml.escape(scopesSource.source.scopes().joinToString(" "))}</d:Scopes>" +
                    "<d:XAddrs>${OnvifXml.escape(addressesSource.invoke() as String)}</d:XAddrs>"
            }) +
            "<d:MetadataVersion>1</d:MetadataVersion></d:$name></s:Body></s:Envelope>"
    }

    /**
     * Builds a ProbeMatches reply, or returns null when the message is not a Probe
     * that matches this device's types and scopes.
     */
    fun buildProbeMatches(content: String): String? {
        // Each missing piece, from unparsable XML through a body without a Probe element, ends in
        // null, so no reply is built.
        val document = XmlUtils.parseXml(content) ?: return null
        val root = document.documentElement ?: return null
        val body = XmlUtils.findChild("Body", root) ?: return null
        val probe = XmlUtils.childElements(body).firstOrNull { XmlUtils.localName(it) == "Probe" } ?: return null
        // The Probe's namespace picks the discovery version echoed back in the reply, and a Probe
        // without a namespace is treated as the 2005/04 version; the 2009/01 version pairs with
        // the 2005/08 addressing namespace, any other with 2004/08.
        val discoveryNs = probe.namespaceURI ?: "http://schemas.xmlsoap.org/ws/2005/04/discovery"
        val addressingNs = if (discoveryNs == "http://docs.oasis-open.org/ws-dd/ns/discovery/2009/01") {
            "http://www.w3.org/2005/08/addressing"
        } else {
            "http://schemas.xmlsoap.org/ws/2004/08/addressing"
        }
        // The reply's RelatesTo needs the probe's MessageID, so a probe without one gets no
        // answer.
        val messageId = XmlUtils.childText("MessageID", XmlUtils.findChild("Header", root)) ?: return null
        val typesElement = XmlUtils.findChild("Types", probe)
        val typesContent = typesElement?.textContent
        // A missing or blank Types element accepts the probe for any type.
        val typesText = if (typesContent != null) typesContent.trim() else ""
        if (typesText.isNotEmpty()) {
            // For example, dn:NetworkVideoTransmitter foo:Other becomes [NetworkVideoTransmitter,
            // Other] and matches, while foo:Other alone returns null.
            val typesSplit = typesText.split(Regex("\\s+")).map { it.substringAfterLast(':') }
            if (typesSplit.isNotEmpty()) {
                if (!typesSplit.any { it in deviceTypes }) {
                    return null
                }
            } else {
                return null
            }
        }
        val scopesElement = XmlUtils.findChild("Scopes", probe)
        val scopesContent = scopesElement?.textContent
        val scopesText = if (scopesContent != null) scopesContent.trim() else ""
        // Read once so that the matching below and the Scopes in the reply use the same list.
        val scopes = scopesSource.source.scopes()
        if (scopesText.isNotEmpty()) {
            val scopeSplit = scopesText.split(Regex("\\s+"))
            if (scopeSplit.isNotEmpty()) {
                // Every requested scope must equal or be a path prefix of one of ours.
                for (requested in scopeSplit) {
                    if (scopes.isEmpty()) return null
                    // For example, a requested a/b or a/b/ matches our scope a/b/c, while a/b does
                    // not match a/bc, since the prefix test adds a slash.
                    if (scopes.any { it == requested || it.startsWith(requested.trimEnd('/') + "/") }) continue
                    return null
                }
            }
        }
        // The To address is the anonymous address of the same addressing version chosen above.
        val toAddress = if (addressingNs == "http://schemas.xmlsoap.org/ws/2004/08/addressing") {
            "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous"
        } else {
            "http://www.w3.org/2005/08/addressing/anonymous"
        }

        // The reply gets a fresh random MessageID and echoes the probe's ID in RelatesTo; its
        // Action is the discovery namespace plus /ProbeMatches.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
            "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
            "xmlns:a=\"$addressingNs\" " +
            "xmlns:d=\"$discoveryNs\" " +
            "xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\" " +
            "xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\">" +
            "<s:Header>" +
            "<a:MessageID>urn:uuid:${UUID.randomUUID()}</a:MessageID>" +
            "<a:RelatesTo>${OnvifXml.escape(messageId)}</a:RelatesTo>" +
            "<a:To>$toAddress</a:To>" +
            "<a:Action>$discoveryNs/ProbeMatches</a:Action>" +
            "</s:Header>" +
            "<s:Body>" +
            "<d:ProbeMatches>" +
            "<d:ProbeMatch>" +
            "<a:EndpointReference><a:Address>${OnvifXml.escape(deviceInfo.source.endpointAddress())}</a:Address></a:EndpointReference>" +
            "<d:Types>dn:NetworkVideoTransmitter tds:Device</d:Types>" +
            "<d:Scopes>${OnvifXml.escape(scopes.joinToString(" "))}</d:Scopes>" +
            "<d:XAddrs>${OnvifXml.escape(addressesSource.invoke() as String)}</d:XAddrs>" +
            "<d:MetadataVersion>1</d:MetadataVersion>" +
            "</d:ProbeMatch>" +
            "</d:ProbeMatches>" +
            "</s:Body>" +
            "</s:Envelope>"
    }

    /**
     * Joins the group on every running IPv4 multicast interface, falling back to the
     * default interface when none could be joined.
     */
    @Throws(IOException::class)
    fun joinMulticastGroup(socket: MulticastSocket, group: InetAddress) {
        var anyJoined = false
        try {
            // Only interfaces that are up, not loopback, support multicast and hold an IPv4
            // address are tried; a failed enumeration leaves anyJoined false.
            val interfaces = (NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList<NetworkInterface>())
                .filter { it.isUp && !it.isLoopback && it.supportsMulticast() }
                .filter { iface ->
                    Collections.list(iface.inetAddresses).any { it is Inet4Address }
                }
            for (iface in interfaces) {
                try {
                    // A failure on one interface is ignored so the others are still tried.
                    socket.joinGroup(InetSocketAddress(group, MULTICAST_PORT), iface)
                    anyJoined = true
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
        if (!anyJoined) {
            // This fallback is the only join whose exception leaves the method.
            socket.joinGroup(group)
        }
    }

    @Throws(IOException::class)
    fun sendMulticast(xml: String) {
        // Without a stored socket the message is dropped silently.
        val socket = multicastSocket ?: return
        // Encoded as UTF-8 to match the encoding named in the XML declaration.
        val bytes = xml.toByteArray(Charsets.UTF_8)
        val packet = DatagramPacket(bytes, bytes.size, InetAddress.getByName("239.255.255.250"), MULTICAST_PORT)
        // Send failures propagate to the caller as IOException.
        socket.send(packet)
    }
}
