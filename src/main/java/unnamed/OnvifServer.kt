/*
 * Answers ONVIF SOAP calls and pushes motion events to subscribers, next to a WS-Discovery
 * responder. start binds the SOAP socket, gives it to a DispatchRunnable thread and starts the
 * responder on its own thread; stop undoes all of that and drops every subscription. handleRequest
 * picks its reply from the local name of the first element in the SOAP Body, and picks between
 * Media2 and Media (ver10) forms by that element's namespace. Subscribe, Renew and Unsubscribe
 * edit a shared concurrent map, which setMotion prunes before it queues Notify tasks on
 * workerPool. The companion's readRequest and writeResponse read and write the HTTP messages
 * around these calls.
 */
package unnamed

import android.annotation.SuppressLint
import android.os.Build
import android.provider.Settings
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import org.w3c.dom.Element
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLServerSocket

/** One HTTP request: method, path, version, headers (lowercase names) and body. */
data class OnvifRequest(
    val method: String,
    val path: String,
    val version: String,
    val headers: Map<String, String>,
    val body: String,
)

/**
 * The ONVIF server: the SOAP services (device, media, media2, events) over HTTP on [port], and
 * WS-Discovery on UDP 3702 (OnvifDiscoveryServer, TaskRunnable kind 23). The stream URI points at
 * the service's RTSP server, the snapshot URI at the HTTP server's snapshot on server_port.
 */
class OnvifServer(private val service: StreamingService, val port: Int) {
    /**
     * Set only after the socket binds and cleared first in stop, so a repeated start or stop
     * returns at once.
     */
    @Volatile var running = false
    /**
     * Created in start and shut down in stop; setMotion queues Notify tasks on it and queues
     * nothing while it is null.
     */
    @Volatile var workerPool: ExecutorService? = null
    /**
     * Starts empty and is read here only for the per-request log line.
     */
    val clientAddress = AtomicReference("")
    /**
     * stop closes every socket in this set, which makes any read blocked on one of them fail.
     */
    val openSockets: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    @JvmField val log: (String) -> Unit = { service.log(it) }

    /**
     * Null before start and after stop, and localPort then falls back to port.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    @Volatile private var discovery: OnvifDiscoveryServer? = null

    /** Event subscriptions by id: the consumer's address and when the subscription ends (ms). */
    private val subscriptions = ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * The last state passed to setMotion. It starts false, so a first call with false sends
     * nothing.
     */
    @Volatile var motion = false
        private set
    /**
     * Written only by setStreamActive and not read in this class.
     */
    @Volatile var streamActive = false
        private set

    /** The port the SOAP services listen on (the bound one when [port] is 0). */
    val localPort: Int get() = serverSocket?.localPort ?: port

    /**
     * A name-based (MD5) UUID of "onvif:" plus ANDROID_ID, or plus the package name when that is
     * null. It stays the same across restarts, so the device keeps one endpoint address and serial
     * number.
     */
    @SuppressLint("HardwareIds")
    private val endpointUuid: String = UUID.nameUUIDFromBytes(
        ("onvif:" + (Settings.Secure.getString(service.contentResolver, Settings.Secure.ANDROID_ID) ?: service.packageName))
            .toByteArray(Charsets.UTF_8)
    ).toString()

    fun start() {
        if (running) return
        // The socket binds before running is set. If the port is taken, the exception leaves the
        // server stopped and start can be tried again. The backlog is 50.
        val socket = ServerSocket(port, 50, CryptoUtils.getListenAddress(service)).apply { reuseAddress = true }
        serverSocket = socket
        running = true
        workerPool = Executors.newCachedThreadPool()
        Thread(DispatchRunnable(this, socket, 23), "OnvifHttp").start()
        // One ConfigSupplier fills all three supplier slots of the responder, so discovery reads
        // its endpoint, scopes and XAddrs from this server.
        val responder = ConfigSupplier(this).let { OnvifDiscoveryServer(it, it, it, log) }
        responder.running = true
        discovery = responder
        // The thread is kept in listenerThread. stop never joins it; it clears running and closes
        // the multicast socket instead.
        responder.listenerThread = Thread(TaskRunnable(23, responder), "OnvifDiscovery").apply { start() }
        // xAddrs reads localPort, so when port is 0 the log shows the port that was actually
        // bound.
        log("ONVIF listening on ${xAddrs()}")
    }

    fun stop() {
        if (!running) return
        running = false
        discovery?.let { responder ->
            try {
                // One last multicast goes out before the responder stops. If it fails to send, the
                // error is ignored and shutdown continues.
                responder.sendMulticast(responder.buildHelloOrByeMessage(true))
            } catch (_: Exception) {
            }
            responder.running = false
            // Closing the multicast socket makes any receive blocked on it throw.
            responder.multicastSocket?.close()
        }
        discovery = null
        try {
            // Closing the server socket makes a blocked accept throw. A close error is ignored so
            // the rest of stop still runs.
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        // Each close is wrapped on its own, so one failure does not leave the other sockets open.
        openSockets.forEach { runCatching { it.close() } }
        // shutdownNow interrupts Notify tasks that are running and discards those still queued.
        workerPool?.shutdownNow()
        workerPool = null
        // A restart therefore begins with no subscribers.
        subscriptions.clear()
        log("ONVIF stopped")
    }

    /** Motion started or ended: every live event subscription gets a Notify. */
    fun setMotion(active: Boolean) {
        // A repeated state returns early, so subscribers hear only real changes between motion and
        // no motion.
        if (motion == active) return
        motion = active
        val now = System.currentTimeMillis()
        // Expired entries are removed first. For example, a subscription made at time t with PT60S
        // ends at t+60000 ms and is dropped by the first change after that.
        subscriptions.entries.removeIf { it.value.second < now }
        if (subscriptions.isEmpty()) return
        // Each change produces two messages, the CellMotionDetector rule event and the MotionAlarm
        // source event, and every consumer gets both in one task.
        val messages = listOf(motionMessage(active, "Cell"), motionMessage(active, "Alarm"))
        messages.forEach { log("ONVIF event " + ValueMapper(14)(it)) }
        // One task runs per subscription, so two subscriptions that share an address each get
        // their own Notify.
        for ((address, _) in subscriptions.values) {
            workerPool?.execute(OnvifNotifyTask(0, this, address, messages))
        }
    }

    /** Whether the RTSP stream that GetStreamUri names is being served now. */
    fun setStreamActive(active: Boolean) {
        // No equality check here, so every call logs, even when the state stays the same.
        streamActive = active
        log(if (active) "ONVIF: stream active" else "ONVIF: stream inactive")
    }

    // Discovery (ConfigSupplier)

    fun endpointAddress(): String = "urn:uuid:$endpointUuid"

    fun scopes(): List<String> {
        // The model name is URL-encoded, so "Pixel 7" becomes "Pixel+7". A null model falls back
        // to "Android".
        val model = URLEncoder.encode(Build.MODEL ?: "Android", "UTF-8")
        return listOf(
            "onvif://www.onvif.org/type/video_encoder",
            "onvif://www.onvif.org/Profile/Streaming",
            "onvif://www.onvif.org/Profile/T",
            "onvif://www.onvif.org/name/$model",
            "onvif://www.onvif.org/hardware/$model",
        )
    }

    fun xAddrs(): String = "http://${announcedHost()}:$localPort/onvif/device_service"

    /** The address clients reach: listen_interface's IPv4 address, else the first IPv4 one that is not loopback. */
    private fun announcedHost(): String = CryptoUtils.getListenHostAddress(service)
        ?: runCatching {
            // Interface enumeration can throw. The error, or finding no IPv4 address, falls
            // through to 127.0.0.1. The first match follows the order the interfaces are listed
            // in.
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.firstOrNull { it is Inet4Address }?.hostAddress
        }.getOrNull()
        ?: "127.0.0.1"

    // SOAP

    fun handleRequest(method: String, path: String, headers: Map<String, String>, body: String): HttpResponse {
        // Every method other than POST gets a 405 SOAP fault, GET included.
        if (method != "POST") return soapFault(405, "ter:Action", "Only SOAP POST requests are served", true)
        val envelope = XmlUtils.parseXml(body)?.documentElement
            ?: return soapFault(400, "ter:WellFormed", "The request is not well-formed XML", true)
        // Only the first element inside Body is read, and its local name becomes the action; any
        // later elements are ignored.
        val request = XmlUtils.findChild("Body", envelope)?.let { XmlUtils.childElements(it).firstOrNull() }
            ?: return soapFault(400, "ter:InvalidArgVal", "The request has no SOAP body", true)
        val action = XmlUtils.localName(request)
        // Media2 uses the same operation names as Media (ver10), such as GetProfiles, so only the
        // namespace tells the two apart.
        val media2 = request.namespaceURI == "http://www.onvif.org/ver20/media/wsdl"
        // The host from the Host header, with its port removed, goes into every returned URL, so
        // clients get back the address they used. Without the header, the announced host is used.
        val host = headers["host"]?.let { hostOf(it) } ?: announcedHost()
        log("ONVIF $action from ${clientAddress.get()}")
        // GetServices reports Major 2 only for ver20 namespaces. GetCapabilities offers RTP over
        // TCP and RTSP, but no multicast or pull points. Every other action that is not listed
        // gets an ActionNotSupported fault.
        val answer = when (action) {
            "GetDeviceInformation" -> "<tds:GetDeviceInformationResponse>" +
                "<tds:Manufacturer>${OnvifXml.escape(Build.MANUFACTURER ?: "")}</tds:Manufacturer>" +
                "<tds:Model>${OnvifXml.escape(Build.MODEL ?: "")}</tds:Model>" +
                "<tds:FirmwareVersion>${OnvifXml.escape(appVersion())}</tds:FirmwareVersion>" +
                "<tds:SerialNumber>$endpointUuid</tds:SerialNumber>" +
                "<tds:HardwareId>${OnvifXml.escape(Build.HARDWARE ?: "")}</tds:HardwareId>" +
                "</tds:GetDeviceInformationResponse>"
            "GetServices" -> "<tds:GetServicesResponse>" + services().joinToString("") { (ns, path) ->
                "<tds:Service><tds:Namespace>$ns</tds:Namespace><tds:XAddr>${serviceUrl(host, path)}</tds:XAddr>" +
                    "<tds:Version><tt:Major>${if (ns.contains("ver20")) 2 else 1}</tt:Major><tt:Minor>0</tt:Minor></tds:Version></tds:Service>"
            } + "</tds:GetServicesResponse>"
            "GetCapabilities" -> "<tds:GetCapabilitiesResponse><tds:Capabilities>" +
                "<tt:Device><tt:XAddr>${serviceUrl(host, "device_service")}</tt:XAddr></tt:Device>" +
                "<tt:Events><tt:XAddr>${serviceUrl(host, "event_service")}</tt:XAddr><tt:WSSubscriptionPolicySupport>false</tt:WSSubscriptionPolicySupport>" +
                "<tt:WSPullPointSupport>false</tt:WSPullPointSupport><tt:WSPausableSubscriptionManagerInterfaceSupport>false</tt:WSPausableSubscriptionManagerInterfaceSupport></tt:Events>" +
                "<tt:Media><tt:XAddr>${serviceUrl(host, "media_service")}</tt:XAddr><tt:StreamingCapabilities>" +
                "<tt:RTPMulticast>false</tt:RTPMulticast><tt:RTP_TCP>true</tt:RTP_TCP><tt:RTP_RTSP_TCP>true</tt:RTP_RTSP_TCP>" +
                "</tt:StreamingCapabilities></tt:Media></tds:Capabilities></tds:GetCapabilitiesResponse>"
            "GetSystemDateAndTime" -> systemDateAndTime()
            "GetScopes" -> "<tds:GetScopesResponse>" + scopes().joinToString("") { ValueMapper(this)(it) as String } + "</tds:GetScopesResponse>"
            "GetProfiles" -> if (media2) {
                "<tr2:GetProfilesResponse>" + PROFILES.joinToString("") { ProfileXmlMapper(this, 4)(it) } + "</tr2:GetProfilesResponse>"
            } else {
                "<trt:GetProfilesResponse>" + PROFILES.joinToString("") { ProfileXmlMapper(this, 1)(it) } + "</trt:GetProfilesResponse>"
            }
            "GetVideoEncoderConfigurations" -> if (media2) {
                "<tr2:GetVideoEncoderConfigurationsResponse>" + PROFILES.joinToString("") { ProfileXmlMapper(this, 0)(it) } + "</tr2:GetVideoEncoderConfigurationsResponse>"
            } else {
                "<trt:GetVideoEncoderConfigurationsResponse>" + PROFILES.joinToString("") { ProfileXmlMapper(this, 2)(it) } + "</trt:GetVideoEncoderConfigurationsResponse>"
            }
            "GetVideoSourceConfigurations" -> if (media2) {
                "<tr2:GetVideoSourceConfigurationsResponse>" + buildVideoSourceConfiguration("tr2:Configurations") + "</tr2:GetVideoSourceConfigurationsResponse>"
            } else {
                "<trt:GetVideoSourceConfigurationsResponse>" + buildVideoSourceConfiguration("trt:Configurations") + "</trt:GetVideoSourceConfigurationsResponse>"
            }
            "GetStreamUri" -> {
                // The URI is escaped because it goes into XML text. The profile token falls back
                // to main.
                val uri = OnvifXml.escape(streamInfo(profileToken(request), host).rtspUrl)
                // Media2 returns a bare Uri. Media wraps it in MediaUri, with fixed validity flags
                // and a PT0S timeout.
                if (media2) {
                    "<tr2:GetStreamUriResponse><tr2:Uri>$uri</tr2:Uri></tr2:GetStreamUriResponse>"
                } else {
                    "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>$uri</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>" +
                        "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>"
                }
            }
            "GetSnapshotUri" -> {
                // The snapshot URI follows the HTTP server's preferences, not the RTSP socket.
                val uri = OnvifXml.escape(snapshotUri(host))
                if (media2) {
                    "<tr2:GetSnapshotUriResponse><tr2:Uri>$uri</tr2:Uri></tr2:GetSnapshotUriResponse>"
                } else {
                    "<trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>$uri</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>" +
                        "<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetSnapshotUriResponse>"
                }
            }
            "GetEventProperties" -> eventProperties()
            "Subscribe" -> {
                // The consumer is the text of Address inside ConsumerReference. It is null when
                // either element is missing.
                val consumer = XmlUtils.childText("Address", XmlUtils.findChild("ConsumerReference", request))
                // Only http or https consumers are accepted; anything else gets a 400 fault and no
                // subscription.
                if (consumer.isNullOrEmpty() || !(consumer.startsWith("http://") || consumer.startsWith("https://"))) {
                    return soapFault(400, "ter:InvalidArgVal", "Subscribe needs an http ConsumerReference address", true)
                }
                // The random id goes back as a subscription query parameter. Renew and Unsubscribe
                // later read it from the request path.
                val id = UUID.randomUUID().toString()
                val until = terminationTime(XmlUtils.childText("InitialTerminationTime", request))
                subscriptions[id] = consumer to until
                log("ONVIF events subscribed by $consumer")
                "<wsnt:SubscribeResponse><wsnt:SubscriptionReference><wsa:Address>" +
                    OnvifXml.escape(serviceUrl(host, "event_service") + "?subscription=" + id) +
                    "</wsa:Address></wsnt:SubscriptionReference><wsnt:CurrentTime>${isoTime(System.currentTimeMillis())}</wsnt:CurrentTime>" +
                    "<wsnt:TerminationTime>${isoTime(until)}</wsnt:TerminationTime></wsnt:SubscribeResponse>"
            }
            "Renew", "Unsubscribe" -> {
                // For example, path /onvif/event_service?subscription=abc gives abc. A path
                // without the parameter gives an empty id, which matches no stored UUID.
                val id = path.substringAfter("subscription=", "")
                val current = subscriptions[id]
                    ?: return soapFault(400, "ter:InvalidArgVal", "No such subscription", true)
                // Unsubscribe removes the entry. Renew keeps the consumer address and replaces
                // only the end time.
                if (action == "Unsubscribe") {
                    subscriptions.remove(id)
                    "<wsnt:UnsubscribeResponse/>"
                } else {
                    // A Renew without TerminationTime gets another hour counted from now.
                    val until = terminationTime(XmlUtils.childText("TerminationTime", request))
                    subscriptions[id] = current.first to until
                    "<wsnt:RenewResponse><wsnt:TerminationTime>${isoTime(until)}</wsnt:TerminationTime>" +
                        "<wsnt:CurrentTime>${isoTime(System.currentTimeMillis())}</wsnt:CurrentTime></wsnt:RenewResponse>"
                }
            }
            else -> return soapFault(400, "ter:ActionNotSupported", "$action is not supported", true)
        }
        // Every successful answer is wrapped in a SOAP envelope and sent with status 200 as UTF-8.
        return HttpResponse(200, SoapUtils.buildEnvelope(answer, "").toByteArray(Charsets.UTF_8))
    }

    /**
     * Each call in this class passes sender true, so every fault here is reported as a sender-side
     * fault.
     */
    private fun soapFault(status: Short, subcode: String, reason: String, sender: Boolean) =
        HttpResponse(status, OnvifSoap.fault(subcode, reason, sender).toByteArray(Charsets.UTF_8))

    private fun hostOf(hostHeader: String): String =
        if (hostHeader.startsWith("[")) hostHeader.substringBefore("]") + "]" else hostHeader.substringBefore(':')

    /**
     * These URLs always use http and the SOAP port, whatever the Host header's port was.
     */
    private fun serviceUrl(host: String, path: String) = "http://$host:$localPort/onvif/$path"

    /**
     * The four services that GetServices lists, as namespace and path pairs.
     */
    private fun services() = listOf(
        "http://www.onvif.org/ver10/device/wsdl" to "device_service",
        "http://www.onvif.org/ver10/media/wsdl" to "media_service",
        "http://www.onvif.org/ver20/media/wsdl" to "media2_service",
        "http://www.onvif.org/ver10/events/wsdl" to "event_service",
    )

    /**
     * A lookup that throws, or a null versionName, both give an empty FirmwareVersion.
     */
    private fun appVersion(): String = runCatching {
        service.packageManager.getPackageInfo(service.packageName, 0).versionName
    }.getOrNull() ?: ""

    /**
     * An absent ProfileToken, or one not in PROFILES, falls back to the first profile, main.
     */
    private fun profileToken(request: Element): String =
        XmlUtils.childText("ProfileToken", request)?.takeIf { it in PROFILES } ?: PROFILES.first()

    private fun systemDateAndTime(): String {
        // The time is always reported in UTC, with DateTimeType fixed to NTP.
        val utc = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        return "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>NTP</tt:DateTimeType>" +
            "<tt:DaylightSavings>false</tt:DaylightSavings><tt:TimeZone><tt:TZ>UTC0</tt:TZ></tt:TimeZone><tt:UTCDateTime>" +
            "<tt:Time><tt:Hour>${utc.get(java.util.Calendar.HOUR_OF_DAY)}</tt:Hour><tt:Minute>${utc.get(java.util.Calendar.MINUTE)}</tt:Minute>" +
            "<tt:Second>${utc.get(java.util.Calendar.SECOND)}</tt:Second></tt:Time><tt:Date><tt:Year>${utc.get(java.util.Calendar.YEAR)}</tt:Year>" +
            "<tt:Month>${utc.get(java.util.Calendar.MONTH) + 1}</tt:Month><tt:Day>${utc.get(java.util.Calendar.DAY_OF_MONTH)}</tt:Day></tt:Date>" +
            "</tt:UTCDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>"
    }

    // Media

    /** The stream of [token] as the RTSP server serves it (rtsps:// under TLS), at [host]. */
    fun streamInfo(token: String, host: String = announcedHost()): OnvifStreamInfo {
        val prefs = PreferenceManager.getDefaultSharedPreferences(service)
        val rtsp = service.rtspServer
        val rtspSocket = rtsp?.serverSocket
        // The port comes from the live RTSP socket, else from the rtsp_port preference, else 8554.
        val rtspPort = rtspSocket?.localPort ?: prefs.getString("rtsp_port", null)?.toIntOrNull() ?: 8554
        // The scheme is rtsps when the RTSP server's socket is an SSLServerSocket.
        val scheme = if (rtspSocket is SSLServerSocket) "rtsps" else "rtsp"
        // Only a Camera1Controller supplies the size. Any other controller, or none, reports
        // 1280x720.
        val camera = service.cameraControl as? Camera1Controller
        val width = camera?.previewWidth ?: 1280
        val height = camera?.previewHeight ?: 720
        // An absent or unreadable stream_fps gives 30.
        val fps = prefs.getString("stream_fps", "30")?.toIntOrNull() ?: 30
        val config = CameraRecordingUtils.encoderConfig(prefs, width, height, fps)
        // The main token maps to the root path and other tokens to /sub. Bitrate goes to kbps by
        // integer division, so 2500000 gives 2500. cbr is true only when bitrateMode is 2.
        return OnvifStreamInfo(
            "$scheme://$host:$rtspPort/" + (if (token == "main") "" else "sub"),
            width, height, fps, config.bitrate / 1000, config.keyframeInterval, config.bitrateMode == 2,
        )
    }

    private fun snapshotUri(host: String): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(service)
        // The snapshot uses https unless tls_enabled is false, whose default is true. The port
        // comes from server_port, trimmed, or 4444 when unreadable.
        val scheme = if (prefs.getBoolean("tls_enabled", true)) "https" else "http"
        val port = prefs.getString("server_port", "4444")?.trim()?.toIntOrNull() ?: 4444
        return "$scheme://$host:$port${ServerController.SNAPSHOT_PATH}"
    }

    private fun streamName(token: String) = if (token == "main") "MainStream" else "SubStream"

    /** A Media2 video encoder configuration of [token] as element [tag]. */
    fun buildEncoderConfiguration(token: String, tag: String): String {
        val info = streamInfo(token)
        // GovLength is keyframe seconds times fps, so a 2 s interval at 30 fps gives 60.
        return "<$tag token=\"enc_$token\" GovLength=\"${info.keyframeIntervalSec * info.fps}\" Profile=\"Baseline\">" +
            "<tt:Name>${streamName(token)}</tt:Name><tt:UseCount>1</tt:UseCount><tt:Encoding>H264</tt:Encoding>" +
            "<tt:Resolution><tt:Width>${info.width}</tt:Width><tt:Height>${info.height}</tt:Height></tt:Resolution>" +
            "<tt:RateControl ConstantBitRate=\"${info.cbr}\"><tt:FrameRateLimit>${info.fps}</tt:FrameRateLimit>" +
            "<tt:BitrateLimit>${info.bitrateKbps}</tt:BitrateLimit></tt:RateControl><tt:Quality>5</tt:Quality></$tag>"
    }

    /** A Media (ver10) video encoder configuration of [token] as element [tag]. */
    fun buildVideoEncoderConfiguration(token: String, tag: String): String {
        val info = streamInfo(token)
        return "<$tag token=\"enc_$token\"><tt:Name>${streamName(token)}</tt:Name><tt:UseCount>1</tt:UseCount>" +
            "<tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>${info.width}</tt:Width><tt:Height>${info.height}</tt:Height></tt:Resolution>" +
            "<tt:Quality>5</tt:Quality><tt:RateControl><tt:FrameRateLimit>${info.fps}</tt:FrameRateLimit>" +
            "<tt:EncodingInterval>1</tt:EncodingInterval><tt:BitrateLimit>${info.bitrateKbps}</tt:BitrateLimit></tt:RateControl>" +
            "<tt:H264><tt:GovLength>${info.keyframeIntervalSec * info.fps}</tt:GovLength><tt:H264Profile>Baseline</tt:H264Profile></tt:H264>" +
            "<tt:Multicast><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address>" +
            "<tt:Port>0</tt:Port><tt:TTL>1</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast>" +
            "<tt:SessionTimeout>PT60S</tt:SessionTimeout></$tag>"
    }

    /** The camera's video source configuration as element [tag]. */
    fun buildVideoSourceConfiguration(tag: String): String {
        val info = streamInfo("main")
        // UseCount equals PROFILES.size because every profile shares this one source. The bounds
        // cover the main stream's full frame.
        return "<$tag token=\"$VIDEO_SOURCE_CONFIGURATION\"><tt:Name>VideoSource</tt:Name><tt:UseCount>${PROFILES.size}</tt:UseCount>" +
            "<tt:SourceToken>$VIDEO_SOURCE</tt:SourceToken><tt:Bounds x=\"0\" y=\"0\" width=\"${info.width}\" height=\"${info.height}\"/></$tag>"
    }

    /** A Media (ver10) profile of [token] as element [tag]: the video source and its encoder. */
    fun buildProfile(token: String, tag: String): String =
        "<$tag token=\"$token\" fixed=\"true\"><tt:Name>${streamName(token)}</tt:Name>" +
            buildVideoSourceConfiguration("tt:VideoSourceConfiguration") +
            buildVideoEncoderConfiguration(token, "tt:VideoEncoderConfiguration") + "</$tag>"

    // Events

    private fun motionMessage(active: Boolean, kind: String): String {
        // Both the UtcTime and the topic share one timestamp taken here.
        val time = isoTime(System.currentTimeMillis())
        // The Cell form names the source configuration, analytics configuration and rule, and
        // sends IsMotion. The Alarm form names only the video source and sends State.
        val (topic, source, data) = if (kind == "Cell") {
            Triple(
                "tns1:RuleEngine/CellMotionDetector/Motion",
                listOf("VideoSourceConfigurationToken" to VIDEO_SOURCE_CONFIGURATION, "VideoAnalyticsConfigurationToken" to "vac", "Rule" to "MotionDetectorRule"),
                "IsMotion" to active.toString(),
            )
        } else {
            Triple("tns1:VideoSource/MotionAlarm", listOf("Source" to VIDEO_SOURCE), "State" to active.toString())
        }
        return "<wsnt:NotificationMessage><wsnt:Topic Dialect=\"http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet\">$topic</wsnt:Topic>" +
            "<wsnt:Message><tt:Message UtcTime=\"$time\" PropertyOperation=\"Changed\"><tt:Source>" +
            source.joinToString("") { ValueMapper(13)(it) as String } + "</tt:Source><tt:Data>" +
            ValueMapper(13)(data) + "</tt:Data></tt:Message></wsnt:Message></wsnt:NotificationMessage>"
    }

    private fun eventProperties(): String {
        // The topics match motionMessage, but each item carries its XML type in place of a value,
        // mapped by ValueMapper kind 15.
        fun description(source: List<Pair<String, String>>, data: Pair<String, String>) =
            "<tt:MessageDescription IsProperty=\"true\"><tt:Source>" + source.joinToString("") { ValueMapper(15)(it) as String } +
                "</tt:Source><tt:Data>" + ValueMapper(15)(data) + "</tt:Data></tt:MessageDescription>"
        // FixedTopicSet is true; the topic set never changes while the server runs.
        return "<tev:GetEventPropertiesResponse><tev:TopicNamespaceLocation>http://www.onvif.org/onvif/ver10/topics/topicns.xml</tev:TopicNamespaceLocation>" +
            "<wsnt:FixedTopicSet>true</wsnt:FixedTopicSet><wstop:TopicSet>" +
            "<tns1:RuleEngine><CellMotionDetector><Motion wstop:topic=\"true\">" +
            description(
                listOf("VideoSourceConfigurationToken" to "tt:ReferenceToken", "VideoAnalyticsConfigurationToken" to "tt:ReferenceToken", "Rule" to "xs:string"),
                "IsMotion" to "xs:boolean",
            ) + "</Motion></CellMotionDetector></tns1:RuleEngine>" +
            "<tns1:VideoSource><MotionAlarm wstop:topic=\"true\">" +
            description(listOf("Source" to "tt:ReferenceToken"), "State" to "xs:boolean") +
            "</MotionAlarm></tns1:VideoSource></wstop:TopicSet>" +
            "<wsnt:TopicExpressionDialect>http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet</wsnt:TopicExpressionDialect>" +
            "<tev:MessageContentFilterDialect>http://www.onvif.org/ver10/tev/messageContentFilter/ItemFilter</tev:MessageContentFilterDialect>" +
            "<tev:MessageContentSchemaLocation>http://www.onvif.org/onvif/ver10/schema/onvif.xsd</tev:MessageContentSchemaLocation>" +
            "</tev:GetEventPropertiesResponse>"
    }

    /** When a subscription asked for [requested] (an xs:duration such as PT60S) ends; an hour when absent or unreadable. */
    private fun terminationTime(requested: String?): Long {
        // Duration.parse reads forms like PT60S as 60000 ms. An absolute dateTime, or any other
        // text it rejects, falls back to one hour.
        val millis = requested?.let { runCatching { java.time.Duration.parse(it).toMillis() }.getOrNull() } ?: 3600_000L
        return System.currentTimeMillis() + millis
    }

    /**
     * A new formatter is built on each call, so no instance is shared between threads. For
     * example, 0 gives 1970-01-01T00:00:00Z.
     */
    private fun isoTime(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    companion object {
        // These tokens appear in profile XML and in event Source items, and must match each other.
        const val VIDEO_SOURCE = "vs"
        const val VIDEO_SOURCE_CONFIGURATION = "vsc"

        /** The profiles served: the main stream (the sub-stream's encoder is not in the app). */
        val PROFILES = listOf("main")

        /** Reads one HTTP request; null at the end of the stream. */
        fun readRequest(input: BufferedInputStream): OnvifRequest? {
            // Null comes back at end of stream before any request line.
            val requestLine = readLine(input) ?: return null
            val parts = requestLine.split(' ')
            // A request line with fewer than three space-separated parts ends the read with null.
            if (parts.size < 3) return null
            val headers = LinkedHashMap<String, String>()
            while (true) {
                val line = readLine(input) ?: return null
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                // Names are stored in lowercase, so Content-Length is found as content-length. A
                // repeated header keeps its last value, and lines with no name before a colon are
                // skipped.
                if (colon > 0) headers[line.substring(0, colon).trim().lowercase(Locale.ROOT)] = line.substring(colon + 1).trim()
            }
            // A missing or unreadable Content-Length means an empty body.
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            // A negative length, or one over MAX_BODY, returns null before any buffer is
            // allocated.
            if (length < 0 || length > MAX_BODY) return null
            val body = ByteArray(length)
            var read = 0
            // A single read may return fewer bytes, so reading loops until length is reached. An
            // early end of stream gives null.
            while (read < length) {
                val n = input.read(body, read, length - read)
                if (n < 0) return null
                read += n
            }
            return OnvifRequest(parts[0], parts[1], parts[2], headers, String(body, Charsets.UTF_8))
        }

        private fun readLine(input: BufferedInputStream): String? {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // At end of stream, a partial line is still returned, and only an empty one gives
                // null.
                if (b < 0) return if (line.size() == 0) null else line.toString("UTF-8")
                if (b == '\n'.code) break
                // The size check runs before each write, so a line longer than 8193 bytes before
                // its newline gives null.
                if (line.size() > 8192) return null
                line.write(b)
            }
            // Every trailing CR is removed, so both CRLF and bare LF endings work.
            return line.toString("UTF-8").trimEnd('\r')
        }

        /** Writes [response], with Connection keep-alive or close. */
        fun writeResponse(out: OutputStream, response: HttpResponse, keepAlive: Boolean) {
            // Only 200, 400 and 405 have their own reason; any other status is written with
            // Internal Server Error.
            val reason = when (response.status.toInt()) {
                200 -> "OK"
                400 -> "Bad Request"
                405 -> "Method Not Allowed"
                else -> "Internal Server Error"
            }
            // Content-Length counts the body's bytes, not characters.
            val head = StringBuilder("HTTP/1.1 ${response.status} $reason\r\n")
                .append("Content-Type: ${response.contentType}\r\n")
                .append("Content-Length: ${response.body.size}\r\n")
                .append("Connection: ${if (keepAlive) "keep-alive" else "close"}\r\n")
            for (header in response.headers) {
                // Items in headers that are not Pairs are skipped.
                if (header is Pair<*, *>) head.append("${header.first}: ${header.second}\r\n")
            }
            head.append("\r\n")
            out.write(head.toString().toByteArray(Charsets.UTF_8))
            out.write(response.body)
            // The head and body are written separately and then flushed together, so a keep-alive
            // client gets the whole response at once.
            out.flush()
        }

        // 1 shl 20 is 1048576 bytes, the largest request body accepted.
        private const val MAX_BODY = 1 shl 20
    }
}
