/*
 * Streams one client's session as RTP: video frames become H.264 NAL unit or fragmentation-unit
 * packets, audio frames get an AU header per packet, and each packet goes over a UDP socket pair
 * or interleaved on the client's RTSP connection. Frames enter through enqueue into a bounded
 * queue that drops its backlog when full and then waits for a keyframe. addTrack must create a
 * track before sendFrame sends anything for it, and sendSenderReports builds RTCP reports from the
 * counters sendFrame keeps in each RtpState.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class RtspStreamer {
    public final RtspServer server;
    public final String sessionId;
    public final RtspClient client;
    public final VideoStream stream;
    public volatile boolean active;
    public volatile boolean stopped;
    public Thread thread;
    public volatile RtspTrack videoTrack;
    public volatile RtspTrack audioTrack;
    /**
     * True at construction and after any overflow; sendFrame then drops video until a keyframe
     * arrives.
     */
    public volatile boolean waitingForKeyFrame;
    public volatile int droppedFrames;
    public volatile Long lastWarnTime;
    public final ArrayBlockingQueue<MediaFrame> queue;

    public RtspStreamer(RtspServer server, String sessionId, RtspClient client, VideoStream stream) {
        this.server = server;
        this.sessionId = sessionId;
        this.client = client;
        this.stream = stream;
        this.waitingForKeyFrame = true;
        // About two seconds of video and audio at 30 fps before a slow client overflows.
        this.queue = new ArrayBlockingQueue<>(128);
    }

    public final void enqueue(MediaFrame frame) {
        // A full queue is emptied instead of just skipping this frame, since video after a gap
        // can't decode until a keyframe. Example: with 128 queued, a failed offer of a
        // non-keyframe leaves the queue empty and loses that frame too.
        if (active && !queue.offer(frame)) {
            queue.clear();
            waitingForKeyFrame = true; // Wait for the next keyframe
            if (frame.keyFrame) {
                queue.offer(frame);
            }
            droppedFrames++;

            long now = System.nanoTime();
            // At most one warning per 30 s; droppedFrames counts overflow events, not frames, and
            // keeps growing across warnings.
            if (lastWarnTime == null || now - lastWarnTime > 30_000_000_000L) {
                lastWarnTime = now;
                server.host.logger.invoke(Utils.appendIntAndString(new StringBuilder("RTSP client ").append(client.id)
                        .append(" is too slow, dropped frames ("), " time(s))", droppedFrames));
            }
        }
    }

    /**
     * Returns null when UDP is requested without client ports, when a socket cannot be opened, or
     * when no port pair binds. Index 0 fills videoTrack and any other index fills audioTrack,
     * replacing the previous track.
     */
    public final RtspTrack addTrack(int index, RtspTransport transport, String trackName, int payloadType, int clockRate) {
        // Random SSRC, a starting sequence number in 0..65535 and a further random int seed the
        // new RtpState.
        int ssrc = server.random.nextInt();
        int nextSequence = server.random.nextInt(65536);
        int ntpTimestamp = server.random.nextInt();
        RtpState rtpState = new RtpState(payloadType, clockRate, ssrc, nextSequence, ntpTimestamp);

        RtspTrack track;
        if (!transport.tcp) {
            if (transport.clientPorts == null) {
                return null;
            }

            // Up to 20 attempts to bind an even RTP port together with the following RTCP port
            InetAddress address = CryptoUtils.getListenAddress(server.host.context);
            DatagramSocket[] socketPair = null;
            for (int count = 0; count < 20 && socketPair == null; count++) {
                DatagramSocket rtpSocket;
                try {
                    rtpSocket = new DatagramSocket(0, address);
                } catch (SocketException e) {
                    return null;
                }
                int port = rtpSocket.getLocalPort();
                // RTP takes an even port and RTCP the next one; port < 65535 keeps port + 1 valid.
                // Example: 50001 from the OS is closed and retried; 50000 leads to binding 50001,
                // and if that is busy 50000 is closed and the loop tries again.
                if (port % 2 == 0 && port < 65535) {
                    try {
                        socketPair = new DatagramSocket[]{rtpSocket, new DatagramSocket(port + 1, address)};
                    } catch (SocketException e) {
                        rtpSocket.close();
                    }
                } else {
                    rtpSocket.close();
                }
            }

            if (socketPair == null) {
                server.host.logger.invoke("RTSP: could not bind a UDP port pair");
                return null;
            }

            DatagramSocket rtpSocket = socketPair[0];
            DatagramSocket rtcpSocket = socketPair[1];
            track = new RtspTrack(trackName, rtpState, null, new UdpPorts(
                    rtpSocket, rtcpSocket, client.remoteAddress, transport.clientPorts.getFirst(), transport.clientPorts.getSecond()));
        } else {
            // Without channels from the client, track index n uses 2n for RTP and 2n + 1 for RTCP,
            // e.g. index 1 uses 2 and 3.
            track = new RtspTrack(trackName, rtpState, transport.interleaved != null ? transport.interleaved : new Pair<>(index << 1, (index << 1) + 1), null);
        }

        RtspTrack prev = index == 0 ? videoTrack : audioTrack;
        if (index == 0) {
            videoTrack = track;
        } else {
            audioTrack = track;
        }
        if (prev != null && prev.udpPorts != null) {
            prev.udpPorts.rtpSocket.close();
            prev.udpPorts.rtcpSocket.close();
        }
        return track;
    }

    public final void sendSenderReports() throws IOException {
        List<RtspTrack> senders = CollectionsKt.listOfNotNull(videoTrack, audioTrack);
        for (RtspTrack track : senders) {
            // Tracks that have sent no RTP are skipped, and each track reports at most once every
            // 5 s however often this runs.
            if (track.rtpState.packetCount == 0) {
                continue;
            }

            long nanoTime = System.nanoTime();
            if (track.lastSenderReport != null && nanoTime - track.lastSenderReport < 5000_000_000L) {
                continue;
            }
            track.lastSenderReport = nanoTime;

            // RTCP sender report followed by an SDES packet carrying the CNAME
            int ssrc = track.rtpState.ssrc;
            long millisNow = System.currentTimeMillis();
            RtpState rtpState = track.rtpState;
            // Elapsed microseconds times clockRate, plus half a million, divided by a million,
            // rounds to the nearest RTP tick before the base is added. Example: 2 s at 90000 Hz
            // gives (2,000,000 × 90000 + 500,000) / 1,000,000 = 180000.
            int rtpTimestamp = (int) ((((nanoTime - server.startNanos) / 1_000L * rtpState.clockRate + 500_000L) / 1_000_000L
                    + rtpState.timestampBase));
            long packetCount = rtpState.packetCount;
            long octetCount = rtpState.octetCount;
            byte[] cname = "android-ip-camera".getBytes(StandardCharsets.UTF_8);
            if (cname.length > 255) {
                cname = Arrays.copyOf(cname, 255);
            }
            int sdesSize = 10 + cname.length;
            // Always adds 1 to 4 bytes, reaching a multiple of 4 with at least one zero byte to
            // end the item list; the 17-byte name gives 27, padded to 28, while 28 would become
            // 32.
            sdesSize += 4 - (sdesSize % 4);
            int packetSize = sdesSize + 28;
            byte[] datagram = new byte[packetSize];
            // Version 2 with no report blocks, packet type 200 for a sender report, and length 6,
            // meaning 7 32-bit words, the 28 bytes before the SDES part.
            datagram[0] = (byte) 0b10000000;
            datagram[1] = (byte) 200;
            datagram[3] = (byte) 6;
            CryptoUtils.putIntBigEndian(4, ssrc, datagram);
            CryptoUtils.putIntBigEndian(8, (int) (millisNow / 1000L + 2208988800L), datagram); // From 1900
            // Fraction of a second in units of 2^-32 s; e.g. 500 ms gives (500 << 32) / 1000 =
            // 2^31.
            CryptoUtils.putIntBigEndian(12, (int) (((millisNow % 1000L) << 32) / 1000L), datagram);
            CryptoUtils.putIntBigEndian(16, rtpTimestamp, datagram);
            CryptoUtils.putIntBigEndian(20, (int) packetCount, datagram);
            CryptoUtils.putIntBigEndian(24, (int) octetCount, datagram);
            int sdes = 28;
            // Version 2 with one chunk and packet type 202; the length is the SDES size in words
            // minus one, e.g. 28 bytes gives 6.
            datagram[sdes] = (byte) 0b10000001;
            datagram[sdes + 1] = (byte) 202;
            int rtcpLen = (sdesSize / 4) - 1;
            datagram[sdes + 2] = (byte) (rtcpLen >> 8);
            datagram[sdes + 3] = (byte) rtcpLen;
            CryptoUtils.putIntBigEndian(sdes + 4, ssrc, datagram);
            // Item type 1 is CNAME, then its length byte (hence the 255 cap) and the name; the
            // untouched rest of the array is zero padding.
            datagram[sdes + 8] = 1;
            datagram[sdes + 9] = (byte) cname.length;
            System.arraycopy(cname, 0, datagram, sdes + 10, cname.length);
            sendPackets(track, CollectionsKt.listOf(datagram), true);
        }
    }

    /**
     * A UDP track sends each packet as a datagram to the client's RTP or RTCP port; an interleaved
     * track writes onto the RTSP connection; a track with neither sends nothing.
     */
    public final void sendPackets(RtspTrack track, List<byte[]> packets, boolean rtcp) throws IOException {
        if (track.udpPorts != null) {
            DatagramSocket socket;
            int port;
            if (rtcp) {
                socket = track.udpPorts.rtcpSocket;
                port = track.udpPorts.rtcpRemotePort;
            } else {
                socket = track.udpPorts.rtpSocket;
                port = track.udpPorts.rtpRemotePort;
            }
            for (byte[] packet : packets) {
                socket.send(new DatagramPacket(packet, packet.length, track.udpPorts.remoteAddress, port));
            }
        } else if (track.interleaved != null) {
            int channel = rtcp ? track.interleaved.getSecond() : track.interleaved.getFirst();
            // Holding writeLock keeps others synchronizing on it from writing between these bytes;
            // lastWriteNanos holds the start time only while writing, and finally resets it even
            // when a write throws.
            synchronized (client.writeLock) {
                client.lastWriteNanos = System.nanoTime();
                try {
                    for (byte[] packet : packets) {
                        client.output.write('$');
                        client.output.write(channel);
                        // Each packet is framed by '$', the channel and a 16-bit big-endian
                        // length; sendFrame's packets are at most 1412 bytes.
                        client.output.write(packet.length >> 8);
                        client.output.write(packet.length & 0xFF);
                        client.output.write(packet);
                    }
                    client.output.flush();
                } finally {
                    client.lastWriteNanos = Long.MIN_VALUE; // No write in progress
                }
            }
        }
    }

    public final void sendFrame(MediaFrame frame) throws IOException {
        RtspTrack track = !frame.audio ? videoTrack : audioTrack;
        if (track == null) {
            return;
        }

        List<byte[]> packets;
        if (!frame.audio) {
            // After the start or an overflow, video is discarded until a keyframe clears the flag;
            // audio is never held back.
            if (waitingForKeyFrame) {
                if (!frame.keyFrame) {
                    return;
                }
                waitingForKeyFrame = false;
            }
            packets = new ArrayList<>();
            byte[] data = frame.data;
            for (NalUnit nalUnit : NalUnitParser.parseElementsOrEmpty(data)) {
                int start = nalUnit.start;
                int end = nalUnit.end;
                int size = end - start;
                if (nalUnit.type != 0b00001001) { // Access Unit Delimiter doesn't count
                    // Fragmentation Units
                    if (size > 1400) {
                        // NAL units over 1400 bytes become FU-A packets: the indicator keeps the
                        // header's top three bits with type 28, the FU header holds start and end
                        // flags plus the original type, and the header byte itself isn't copied.
                        // Example: a 3000-byte unit leaves 2999 payload bytes, sent as 1398, 1398
                        // and 203.
                        byte header = data[start];
                        byte fuIndicator = (byte) ((header & 0b11100000) | 28);
                        int payloadStart = start + 1;
                        int fuEnd;
                        for (int fuStart = payloadStart; fuStart < end; fuStart = fuEnd) {
                            int fuSize = Math.min(1398, end - fuStart);
                            boolean first = fuStart == payloadStart;
                            fuEnd = fuStart + fuSize;
                            boolean last = fuEnd == end;
                            byte[] packet = new byte[2 + fuSize];
                            packet[0] = fuIndicator;
                            packet[1] = (byte) (
                                    (first ? 0b10000000 : 0) | (last ? 0b01000000 : 0) |
                                            (header & /*header type*/ 0b00011111));
                            System.arraycopy(data, fuStart, packet, 2, fuSize);
                            packets.add(packet);
                        }
                    } else {
                        packets.add(Arrays.copyOfRange(data, start, end));
                    }
                }
            }
        } else {
            byte[] data = frame.data;
            // Empty frames, and frames over 8191 bytes whose size can't fit 13 bits, produce no
            // packets and use no sequence numbers.
            if (data.length != 0 && data.length <= 8191) {
                // Each packet starts with a 16-bit AU headers length and one AU header holding the frame size
                packets = new ArrayList<>();
                for (int cursor = 0; cursor < data.length; ) {
                    // Frames over 1396 bytes span several packets, each repeating the header with
                    // the whole frame's size.
                    int packetDataSize = Math.min(1396, data.length - cursor);
                    byte[] packet = new byte[4 + packetDataSize];
                    packet[0] = (byte) 0b00000000;
                    // The length field says 16 bits; bytes 2-3 hold the 13-bit size then a 3-bit
                    // index of 0. Example: 1000 bytes gives 1000 >> 5 = 31 and (1000 & 31) << 3 =
                    // 64.
                    packet[1] = (byte) ((1 << 4) | 0);
                    packet[2] = (byte) (data.length >> 5);
                    packet[3] = (byte) ((data.length & 0b11111) << 3);
                    System.arraycopy(data, cursor, packet, 4, packet.length - 4);
                    cursor += packetDataSize;
                    packets.add(packet);
                }
            } else {
                packets = CollectionsKt.emptyList();
            }
        }

        if (!packets.isEmpty()) {
            RtpState state = track.rtpState;
            // All packets of the frame share one RTP timestamp, rounded the same way as in the
            // sender report so both share a timeline.
            int timestamp = (int) ((((frame.timestamp - server.startNanos) / 1_000L * state.clockRate + 500_000L) / 1_000_000L + state.timestampBase));
            List<byte[]> packetList = new ArrayList<>(packets.size());
            int index = 0;
            for (byte[] packet : packets) {
                RtpState rtpState = track.rtpState;
                // The marker bit is set on the last packet of a frame
                boolean isLastInFrame = index == CollectionsKt.getLastIndex(packets);
                byte[] packetData = new byte[packet.length + 12];
                packetData[0] = (byte) 0b10000000;
                packetData[1] = (byte) ((isLastInFrame ? 0b10000000 : 0) | (rtpState.payloadType & 0b01111111));
                int sequence = rtpState.sequence;
                packetData[2] = (byte) (sequence >> 8);
                packetData[3] = (byte) sequence;
                CryptoUtils.putIntBigEndian(4, timestamp, packetData);
                CryptoUtils.putIntBigEndian(8, rtpState.ssrc, packetData);
                System.arraycopy(packet, 0, packetData, 12, packet.length);
                // Sequence numbers wrap from 65535 to 0, and octetCount counts payload bytes
                // without the 12-byte header.
                rtpState.sequence = (rtpState.sequence + 1) & 0xFFFF;
                rtpState.packetCount++;
                rtpState.octetCount += packet.length;
                packetList.add(packetData);
                index++;
            }
            sendPackets(track, packetList, false);
        }
    }

    /**
     * Clearing active makes enqueue ignore later frames; only UDP tracks own sockets, so
     * interleaved tracks need nothing closed here.
     */
    public final void stop() {
        stopped = true;
        active = false;
        if (thread != null) {
            thread.interrupt();
        }
        queue.clear();
        if (videoTrack != null && videoTrack.udpPorts != null) {
            videoTrack.udpPorts.rtpSocket.close();
            videoTrack.udpPorts.rtcpSocket.close();
        }
        if (audioTrack != null && audioTrack.udpPorts != null) {
            audioTrack.udpPorts.rtpSocket.close();
            audioTrack.udpPorts.rtcpSocket.close();
        }
    }
}
