/*
 * Robolectric tests of the app's H.264 output. One test plays the main stream over RTSP, with RTP
 * interleaved on the same TCP connection, and checks the parameter sets, the first IDR slice, the
 * AAC track and a key frame produced on request. The other test listens to the encoder directly
 * and checks that the on-screen overlay changes the encoded picture. request carries out one RTSP
 * exchange and skips any interleaved packets ahead of the reply. play sends DESCRIBE, SETUP, SETUP
 * and PLAY in that order and then parses packets. unescape removes emulation prevention bytes so
 * that slice bytes can be compared with raw samples. Both tests keep idling the app from the test
 * thread while they wait for frames.
 */
package com.github.sysaza.androidipcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import unnamed.VideoStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H264StreamTest {
    /** Sends a request and reads its answer (head and body), skipping interleaved packets before it. */
    private static String request(Socket socket, String line, String... headers) throws IOException {
        // CSeq is fixed at 1 for every request. Only the 200 status is asserted, so the server's
        // echo of CSeq is never compared.
        StringBuilder sb = new StringBuilder(line + " RTSP/1.0\r\nCSeq: 1\r\n");
        for (String header : headers) sb.append(header).append("\r\n");
        socket.getOutputStream().write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int c;
        // An interleaved frame is '$', then one channel byte, then a 16-bit big-endian length and
        // the payload. After PLAY such frames can come before a reply, so each is skipped whole,
        // and the first byte of any other kind starts the reply.
        while ((c = in.read()) == '$') {
            in.read();
            in.skipNBytes(in.readUnsignedShort());
        }
        StringBuilder answer = new StringBuilder().append((char) c);
        while (!answer.toString().endsWith("\r\n\r\n")) answer.append((char) in.read());
        Matcher length = Pattern.compile("Content-Length: (\\d+)").matcher(answer);
        // Exactly Content-Length bytes are read as the body, for example the SDP of DESCRIBE. Any
        // interleaved data after it stays on the stream.
        if (length.find()) answer.append(new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8));
        // Any status other than 200 fails the test, with the whole reply as the message.
        assertTrue(answer.toString(), answer.toString().startsWith("RTSP/1.0 200 OK"));
        return answer.toString();
    }

    /**
     * Each 03 that follows two zero bytes of the input is dropped. The check looks at the input,
     * not the output: in 00 00 03 03 the first 03 is dropped and the second is kept, because the
     * byte before it is 03.
     */
    private static byte[] unescape(byte[] nal) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < nal.length; i++) {
            if (i >= 2 && nal[i] == 3 && nal[i - 1] == 0 && nal[i - 2] == 0) continue;
            out.write(nal[i]);
        }
        return out.toByteArray();
    }

    /** Plays the main stream with audio; checks the NAL units and asks for a key frame mid-stream. */
    private static void play(StreamingService service, int port) throws Exception {
        // The trailing slash lets each track URL be built by appending trackID=n.
        String url = "rtsp://127.0.0.1:" + port + "/";
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // The 5-second read timeout makes a stalled server throw inside play, which fails the
            // client future instead of leaving the test hanging.
            socket.setSoTimeout(5000);
            // The first DESCRIBE starts the encoder; its SPS and PPS come with its first key frame.
            String sdp = request(socket, "DESCRIBE " + url);
            // DESCRIBE is repeated up to 100 times, 50 ms apart, until the SDP carries the
            // sprop-parameter-sets.
            for (int i = 0; i < 100 && !sdp.contains("sprop-parameter-sets="); i++) {
                Thread.sleep(50);
                sdp = request(socket, "DESCRIBE " + url);
            }
            // Group 1 holds the base64 text before the first comma and group 2 the text after it.
            // Their decoded forms must equal the first two NAL units.
            Matcher sprop = Pattern.compile("sprop-parameter-sets=([^,;\r]+),([^;\r]+)").matcher(sdp);
            assertTrue(sdp, sprop.find());
            assertTrue(sdp, sdp.contains("config=1208"));
            Matcher session = Pattern.compile("Session: ([^;\r]+)").matcher(
                    request(socket, "SETUP " + url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
            assertTrue(session.find());
            request(socket, "SETUP " + url + "trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3", "Session: " + session.group(1));
            request(socket, "PLAY " + url, "Session: " + session.group(1));

            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream fragments = new ByteArrayOutputStream();
            int nals = 0;
            // requestedAt is -1 until a key frame is asked for, and after that it holds the NAL
            // count at the moment of the request.
            int requestedAt = -1;
            boolean audio = false;
            boolean keyFrame = false;
            // The loop ends only after at least one audio packet and the requested IDR have both
            // arrived. If either never comes, the socket timeout ends the loop.
            while (!audio || !keyFrame) {
                // After the PLAY reply, every byte must start an interleaved frame.
                assertEquals('$', in.readUnsignedByte());
                int channel = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                if (channel == 2) {
                    // An AU header section, then one silent AAC frame of the stand-in encoder.
                    assertArrayEquals(new byte[] {0x00, (byte) 0xC8, 0x00, 0x07}, Arrays.copyOfRange(packet, packet.length - 4, packet.length));
                    audio = true;
                }
                // Only channel 0 carries the video RTP packets that are parsed below.
                if (channel != 0) continue;
                byte[] nal;
                // Bytes 0-11 are taken as the fixed RTP header. A type of 28 in the low five bits
                // of byte 12 marks a fragmentation unit, and byte 13 carries the start bit 0x80,
                // the end bit 0x40 and the real NAL type. The NAL header is rebuilt from the top
                // three bits of byte 12 and the type from byte 13: for example, 0x7C and 0x85 give
                // 0x65, an IDR header.
                if ((packet[12] & 0x1F) == 28) {
                    if ((packet[13] & 0x80) != 0) {
                        fragments.reset();
                        fragments.write(packet[12] & 0xE0 | packet[13] & 0x1F);
                    }
                    fragments.write(packet, 14, packet.length - 14);
                    // Until a fragment with the end bit arrives, the next packet is read.
                    if ((packet[13] & 0x40) == 0) continue;
                    nal = fragments.toByteArray();
                } else {
                    // In a single NAL unit packet, the whole payload after the RTP header is the
                    // NAL unit.
                    nal = Arrays.copyOfRange(packet, 12, packet.length);
                }
                int type = nal[0] & 0x1F;
                nals++;
                // The first NAL units after PLAY must be the SPS, then the PPS, and then an IDR
                // slice of type 5.
                if (nals == 1) {
                    assertArrayEquals(Base64.decode(sprop.group(1), Base64.DEFAULT), nal);
                } else if (nals == 2) {
                    assertArrayEquals(Base64.decode(sprop.group(2), Base64.DEFAULT), nal);
                } else if (nals == 3) {
                    assertEquals(5, type);
                    // The first macroblock is I_PCM of the back camera's pattern: luma 16, U 176, V 112.
                    byte[] samples = new byte[384];
                    Arrays.fill(samples, 0, 256, (byte) 16);
                    Arrays.fill(samples, 256, 320, (byte) 176);
                    Arrays.fill(samples, 320, 384, (byte) 112);
                    // Offsets are taken after unescaping, so they line up with the raw samples.
                    // Index 0 is the NAL header and indexes 1 to 4 are the slice header and
                    // mb_type, so indexes 5 to 388 are the 256 luma, 64 U and 64 V samples.
                    byte[] slice = unescape(nal);
                    // After the NAL header, 4 bytes of slice header and mb_type.
                    assertArrayEquals(samples, Arrays.copyOfRange(slice, 5, 389));
                } else if (requestedAt < 0) {
                    // Once a frame without IDR came (the key frame interval is long), one is asked for.
                    if (type == 1) {
                        service.requestKeyFrame(VideoStream.MAIN);
                        requestedAt = nals;
                    }
                } else if (!keyFrame) {
                    keyFrame = type == 5;
                    // The IDR must arrive within 60 NAL units of the request, which is fewer than
                    // the stream_keyframe_interval of 120 set by the test.
                    assertTrue("no IDR after the request", keyFrame || nals < requestedAt + 60);
                }
            }
        }
    }

    @Test
    public void rtspPlaysTheCameraAsH264WithAacAndAKeyFrameOnRequest() throws Exception {
        AppHost host = new AppHost();
        int port;
        // Binding to port 0 gets a free port from the system. The probe socket is then closed and
        // its number is handed to the RTSP setting.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // With auth and TLS off, the plain client in play needs no credentials. commit writes the
        // preferences before start reads them.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("rtsp_enabled", true)
                .putString("rtsp_port", String.valueOf(port)).putBoolean("enable_auth", false)
                .putBoolean("tls_enabled", false).putString("stream_keyframe_interval", "120").commit();
        host.start();
        assertNotNull(host.awaitCamera(null));
        StreamingService service = host.service.get();
        service.setStreaming(true);
        // The RTSP server binds its port on its own thread.
        for (int i = 0; i < 500 && (service.getRtspServer() == null || service.getRtspServer().serverSocket == null); i++) {
            Thread.sleep(10);
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The client runs on its own thread so that this thread can keep idling the app. The
            // wait is bounded at 1500 rounds of idle(20) plus 5 ms of sleep.
            Future<?> client = executor.submit(() -> {
                play(service, port);
                return null;
            });
            for (int i = 0; i < 1500 && !client.isDone(); i++) {
                host.idle(20);
                Thread.sleep(5);
            }
            // get rethrows any assertion failure from play, wrapped in an ExecutionException, and
            // it times out if play is still running.
            client.get(1, TimeUnit.SECONDS);
        } finally {
            // shutdownNow interrupts a client that is still blocked, and streaming is turned off
            // even when the test failed.
            executor.shutdownNow();
            service.setStreaming(false);
        }
    }

    @Test
    public void theOverlayIsDrawnIntoTheEncodedFramesWhileOsdIsOn() throws Exception {
        AppHost host = new AppHost();
        // The camera name gives the overlay some text to draw.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("osd_enabled", true)
                .putString("osd_camera_name", "Porch").commit();
        host.start();
        assertNotNull(host.awaitCamera(null));
        StreamingService service = host.service.get();
        AtomicReference<byte[]> keyFrame = new AtomicReference<>();
        // compareAndSet keeps only the first key frame and ignores any later ones.
        service.getH264Listeners().add((bytes, key, timeUs) -> {
            if (key) keyFrame.compareAndSet(null, bytes);
        });
        service.setStreaming(true);
        for (int i = 0; i < 500 && keyFrame.get() == null; i++) {
            host.idle(20);
            Thread.sleep(5);
        }
        service.setStreaming(false);
        byte[] unit = keyFrame.get();
        // The unit is scanned for a 00 00 01 start code followed by a type 5 header, which skips
        // any SPS or PPS in front of it. Starting at index 3 keeps idr - 3 in range.
        int idr = 3;
        while (!(unit[idr - 3] == 0 && unit[idr - 2] == 0 && unit[idr - 1] == 1 && (unit[idr] & 0x1F) == 5)) idr++;
        // The first macroblock's luma (I_PCM) is 16 in the pattern; the overlay's band and text change it.
        byte[] luma = Arrays.copyOfRange(unescape(Arrays.copyOfRange(unit, idr, unit.length)), 5, 261);
        byte[] pattern = new byte[256];
        Arrays.fill(pattern, (byte) 16);
        assertFalse(Arrays.equals(pattern, luma));
    }
}
