/*
 * Runs the streaming service with RTSP enabled and tests its ONVIF side over real loopback
 * sockets: WS-Discovery probes over UDP, SOAP requests to the device, media and event services
 * over HTTP, and event notifications pushed to a local consumer. setUp picks free ports, commits
 * preferences, creates the service and waits for the ONVIF server and the multicast lock. Each
 * test then talks to those ports, and tearDown stops streaming and destroys the service. probe and
 * soap build the SOAP envelopes, and sendProbe and soap send them and return the raw reply text
 * that the asserts search.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import unnamed.OnvifServer;

@RunWith(RobolectricTestRunner.class)
public class OnvifTest {
    private ServiceController<StreamingService> controller;
    private StreamingService service;
    private OnvifServer onvif;
    /**
     * Ports found free by freePort and written to the preferences, so the tests know where to
     * connect.
     */
    private int onvifPort;
    private int rtspPort;

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose an unused port; the probe socket closes on return
        // so the service can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** The service starts with rtsp_enabled on, so ONVIF comes up on onvif_port. */
    @Before
    public void setUp() throws Exception {
        onvifPort = freePort();
        rtspPort = freePort();
        controller = Robolectric.buildService(StreamingService.class);
        // Auth and TLS are off so the SOAP calls go over plain HTTP without credentials;
        // committing before create lets the service read them at start.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("rtsp_enabled", true)
                .putString("onvif_port", String.valueOf(onvifPort)).putString("rtsp_port", String.valueOf(rtspPort))
                .putBoolean("enable_auth", false).putBoolean("tls_enabled", false).commit();
        service = controller.create().get();
        // The ONVIF server comes up on another thread, so this polls up to 250 times 20 ms, about
        // 5 s.
        for (int i = 0; i < 250 && (onvif = service.getOnvifServer()) == null; i++) Thread.sleep(20);
        assertNotNull(onvif);
        // The service takes the multicast lock while ONVIF runs; the discovery test shows it
        // released when rtsp_enabled goes off.
        assertTrue(service.getMulticastLock().isHeld());
    }

    @After
    public void tearDown() {
        // Stops streaming that a test may have started, then destroys the service.
        service.setStreaming(false);
        controller.destroy();
    }

    private static String probe(String messageId, String types) {
        // The MessageID comes back as RelatesTo in a match, and Types holds the prefixed type
        // names the responder compares by local name.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><e:Header><w:MessageID>" + messageId + "</w:MessageID>"
                + "<w:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To><w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>"
                + "</e:Header><e:Body><d:Probe><d:Types>" + types + "</d:Types></d:Probe></e:Body></e:Envelope>";
    }

    /** Sends a Probe to the discovery port on 127.0.0.1; the reply, or null when none comes. */
    private static String sendProbe(DatagramSocket socket, String probe) throws Exception {
        byte[] data = probe.getBytes(StandardCharsets.UTF_8);
        // 3702 is the WS-Discovery port; the probe goes by unicast to loopback, not to the
        // multicast group.
        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 3702));
        // 65536 bytes holds any UDP datagram, so a reply is never cut short.
        byte[] buffer = new byte[65536];
        DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
        try {
            // Blocks for the timeout the caller set on the socket; a timeout means no reply.
            socket.receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
    }

    @Test
    public void probeIsAnsweredWithTheDeviceXAddrsWhenItsTypeMatches() throws Exception {
        // Bound to loopback on an ephemeral port so the reply comes back to this socket.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The 1.5 s timeout bounds each wait for a reply, so with up to 8 probes the test
            // waits at most about 12 s for the responder to come up.
            socket.setSoTimeout(1500);
            String reply = null;
            // The responder binds udp/3702 on its own thread: probe until it answers.
            for (int i = 0; i < 8 && reply == null; i++) reply = sendProbe(socket, probe("urn:uuid:probe-1", "dn:NetworkVideoTransmitter"));
            assertNotNull(reply);
            assertTrue(reply, reply.contains("ProbeMatches</a:Action>"));
            assertTrue(reply, reply.contains("<a:RelatesTo>urn:uuid:probe-1</a:RelatesTo>"));
            // XAddrs must carry the configured ONVIF port and the device service path.
            assertTrue(reply, reply.contains(":" + onvifPort + "/onvif/device_service</d:XAddrs>"));
            // A type this device is not (compared by local name) gets no answer.
            assertEquals(null, sendProbe(socket, probe("urn:uuid:probe-2", "dn:Printer")));
        }
        // rtsp_enabled turned off stops ONVIF and lets the multicast lock go.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("rtsp_enabled", false).commit();
        // The commit takes effect at once: the server and the lock are already gone when read
        // back.
        assertEquals(null, service.getOnvifServer());
        assertEquals(null, service.getMulticastLock());
        // The server object kept from setUp reports that it has stopped.
        assertTrue(!onvif.getRunning());
    }

    private static String soap(int port, String path, String body) throws Exception {
        // The namespace prefixes declared here (tds, trt, tev, wsnt, wsa) are the ones the test
        // bodies use.
        String xml = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
                + " xmlns:tev=\"http://www.onvif.org/ver10/events/wsdl\" xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\""
                + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><s:Body>" + body + "</s:Body></s:Envelope>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            // Content-Length counts UTF-8 bytes, not characters; Connection: close makes the
            // server end the stream, so readAll can stop at end of input.
            out.write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nContent-Type: application/soap+xml\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            // Returns the whole raw response, status line and headers included, which is why the
            // tests can match with startsWith.
            return readAll(socket.getInputStream());
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // Reads until end of stream, where read returns -1; a read of 0 also ends the loop.
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }

    @Test
    public void profilesAndStreamUriNameTheRunningRtspServer() throws Exception {
        String info = soap(onvifPort, "/onvif/device_service", "<tds:GetDeviceInformation/>");
        assertTrue(info, info.startsWith("HTTP/1.1 200") && info.contains("<tds:Manufacturer>"));

        String profiles = soap(onvifPort, "/onvif/media_service", "<trt:GetProfiles/>");
        assertTrue(profiles, profiles.contains("<trt:Profiles token=\"main\" fixed=\"true\"><tt:Name>MainStream</tt:Name>"));
        assertTrue(profiles, profiles.contains("<tt:Encoding>H264</tt:Encoding>"));

        // GetStreamUri is asked only after streaming starts and the RTSP server has opened its
        // socket, polled up to 100 times 20 ms.
        service.setStreaming(true);
        for (int i = 0; i < 100 && service.getRtspServer().serverSocket == null; i++) Thread.sleep(20);
        String uri = soap(onvifPort, "/onvif/media_service", "<trt:GetStreamUri><trt:ProfileToken>main</trt:ProfileToken></trt:GetStreamUri>");
        // Group 1 is the full URI sent in OPTIONS below, and group 2 is its port, compared with
        // the configured rtsp_port.
        Matcher m = Pattern.compile("<tt:Uri>(rtsp://127\\.0\\.0\\.1:(\\d+)/)</tt:Uri>").matcher(uri);
        assertTrue(uri, m.find());
        assertEquals(rtspPort, Integer.parseInt(m.group(2)));
        // The URI is served: the RTSP server answers OPTIONS on it.
        try (Socket rtsp = new Socket("127.0.0.1", rtspPort)) {
            rtsp.getOutputStream().write(("OPTIONS " + m.group(1) + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // 15 bytes is the length of 'RTSP/1.0 200 OK', so only the status line is read.
            byte[] status = new byte[15];
            int read = rtsp.getInputStream().read(status);
            assertEquals("RTSP/1.0 200 OK", new String(status, 0, read, StandardCharsets.UTF_8));
        }

        // An action the services do not have, and a body that is no XML, get SOAP faults.
        String unknown = soap(onvifPort, "/onvif/device_service", "<tds:SetHostname><tds:Name>x</tds:Name></tds:SetHostname>");
        // SetHostname is not among the handled actions, giving HTTP 400 with an ActionNotSupported
        // fault.
        assertTrue(unknown, unknown.startsWith("HTTP/1.1 400") && unknown.contains("ter:ActionNotSupported"));
        // The unclosed element makes the body ill-formed XML, which gets a generic SOAP fault.
        String broken = soap(onvifPort, "/onvif/device_service", "<tds:GetScopes>");
        assertTrue(broken, broken.startsWith("HTTP/1.1 400") && broken.contains("<s:Fault>"));
    }

    @Test
    public void subscriberGetsANotifyWhenMotionIsSet() throws Exception {
        // A local ServerSocket stands in for the event consumer; the 5 s timeout makes accept fail
        // rather than hang if no Notify comes.
        try (ServerSocket consumer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            consumer.setSoTimeout(5000);
            String address = "http://127.0.0.1:" + consumer.getLocalPort() + "/events";
            // PT60S is an ISO 8601 duration asking for a 60-second subscription.
            String subscribed = soap(onvifPort, "/onvif/event_service", "<wsnt:Subscribe><wsnt:ConsumerReference><wsa:Address>"
                    + address + "</wsa:Address></wsnt:ConsumerReference><wsnt:InitialTerminationTime>PT60S</wsnt:InitialTerminationTime></wsnt:Subscribe>");
            assertTrue(subscribed, subscribed.contains("<wsnt:SubscribeResponse>"));

            // Motion detection reports motion; ONVIF is one of its listeners (OnvifServer.setMotion).
            service.onMotionChanged(true);
            // The ONVIF server connects back to the consumer address and POSTs the Notify there.
            try (Socket notify = consumer.accept()) {
                InputStream in = notify.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // The request may arrive in several chunks, so reading goes on until the closing
                // envelope tag is seen or the stream ends.
                while (!request.toString("UTF-8").contains("</s:Envelope>")) {
                    int n = in.read(chunk);
                    if (n < 0) break;
                    request.write(chunk, 0, n);
                }
                String text = request.toString("UTF-8");
                // Answers 200 before asserting so the server's outgoing request completes.
                notify.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                assertTrue(text, text.startsWith("POST /events HTTP/1.1"));
                // The WS-Addressing To header names the consumer address given in the
                // subscription.
                assertTrue(text, text.contains("</wsa:MessageID><wsa:To>" + address + "</wsa:To>"));
                assertTrue(text, text.contains("<wsnt:Notify><wsnt:NotificationMessage>"));
                assertTrue(text, text.contains("tns1:RuleEngine/CellMotionDetector/Motion"));
                assertTrue(text, text.contains("<tt:SimpleItem Name=\"IsMotion\" Value=\"true\"/>"));
            }
        }
    }
}
