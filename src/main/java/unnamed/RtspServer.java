/*
 * Runs the RTSP side of streaming. Start and stop flip running under one lock and raise a
 * generation number, so threads from an earlier start can tell they are stale. Each video stream
 * has a StreamState in which notifyListeners keeps the latest SPS and PPS pair, and
 * notifyListeners hands stamped frames to active streamers of that stream. Failed attempts are
 * counted per client IP and lead to a timed block, and updateAudioCapture runs one audio capture
 * thread only while an active streamer has an audio track.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;

import com.github.sysaza.androidipcamera.StreamingService;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

/**
 * RTSP server state: client sessions, per-stream parameter sets, blocking of clients after
 * repeated failed attempts, and audio capture while an audio track is active.
 */
public class RtspServer {
    /**
     * Guards running, generation and serverSocket so that start, stop and isCurrentGeneration see
     * them change together.
     */
    public final Object lock = new Object();
    public final RtspServerHost host;
    public final int port;
    public final HttpRequest2 limiter;
    public final SecureRandom random;
    public final long startNanos;
    public final LazyClock clock;
    public final LinkedHashMap streamStates;
    /**
     * Volatile because notifyListeners reads it without taking lock.
     */
    public volatile boolean running;
    /**
     * Incremented by each stop; a task holding an older value gets false from isCurrentGeneration.
     */
    public int generation;
    public ServerSocket serverSocket;
    /**
     * Kept apart from lock, so audio teardown, which can wait up to a second on a join, never
     * holds the server lock.
     */
    public final Object audioLock;
    public AacAudioCapture audioSource;

    /**
     * Matches a URL ending in trackID= and digits with an optional trailing slash, for example
     * "/live/trackID=1/", and captures the digits.
     */
    public static final Regex trackIdPattern = new Regex("trackID=(\\d+)/?$");

    public final KeyFrameRequester keyFrameRequester;

    public final CopyOnWriteArrayList sessions;

    /**
     * Maps each IP to its FailedAttempts; in this class an entry is read and changed only while
     * synchronized on that entry.
     */
    public final ConcurrentHashMap attemptsByIp;

    public boolean isCurrentGeneration(int gen) {
        synchronized (lock) {
            return running && gen == generation;
        }
    }

    public boolean isBlocked(String ip) {
        FailedAttempts entry = (FailedAttempts) attemptsByIp.get(ip);
        if (entry == null) return false;
        synchronized (entry) {
            long now = System.currentTimeMillis();
            // The block holds until blockedUntilMillis; after that, a last failure more than ten
            // minutes old clears the count, so a quiet IP starts again from zero.
            if (now < entry.blockedUntilMillis) return true;
            if (now - entry.lastFailureMillis > 600000L) entry.failures = 0;
            return false;
        }
    }

    public void notifyListeners(byte[] nalu, boolean isParams, long timestamp, VideoStream stream) {
        if (!running) return;
        // getValue throws for a missing key, but the constructor adds every VideoStream value, so
        // each stream has a state.
        StreamState state = (StreamState) MapsKt.getValue(streamStates, stream);
        state.lastUpdateNanos = System.nanoTime();
        // Only the first SPS (type 7) and first PPS (type 8) are copied, without start codes, and
        // the stored pair is replaced only when both are found; a buffer holding just an SPS
        // leaves the earlier pair in place.
        if (isParams) {
            byte[] sps = null;
            byte[] pps = null;
            for (NalUnit el : NalUnitParser.parseElementsOrEmpty(nalu)) {
                if (el.type == 7 && sps == null) sps = ArraysKt.copyOfRange(nalu, el.start, el.end);
                if (el.type == 8 && pps == null) pps = ArraysKt.copyOfRange(nalu, el.start, el.end);
            }
            if (sps != null && pps != null) state.parameterSets = TuplesKt.to(sps, pps);
        }
        // Matching streamers are collected first, so the frame is built only when at least one
        // needs it, and that single frame object goes to all of them.
        ArrayList listeners = new ArrayList();
        for (RtspClient session : (CopyOnWriteArrayList<RtspClient>) sessions) {
            RtspStreamer streamer = session.streamer;
            if (streamer != null && streamer.stream == stream && streamer.active) {
                // Streamers without a videoTrack are skipped.
                if (streamer.videoTrack != null) listeners.add(streamer);
            }
        }
        if (!listeners.isEmpty()) {
            MediaFrame frame = new MediaFrame(0, nalu, isParams, state.timeline.toMediaTime(timestamp));
            Iterator iter = listeners.iterator();
            while (iter.hasNext()) {
                ((RtspStreamer) iter.next()).enqueue(frame);
            }
        }
    }

    public void recordFailedAttempt(String ip) {
        Object current = attemptsByIp.get(ip);
        if (current == null) {
            FailedAttempts created = new FailedAttempts();
            current = created;
            created.failures = 0;
            created.lastFailureMillis = 0L;
            created.blockedUntilMillis = 0L;
            // If another thread stored an entry first, putIfAbsent returns it and that entry is
            // used, so concurrent callers share one counter.
            Object existing = attemptsByIp.putIfAbsent(ip, created);
            if (existing != null) current = existing;
        }
        FailedAttempts entry = (FailedAttempts) current;
        synchronized (entry) {
            long now = System.currentTimeMillis();
            if (now - entry.lastFailureMillis > 600000L) entry.failures = 0;
            // The cap keeps failures below Integer.MAX_VALUE, so the increment cannot overflow.
            if (entry.failures < 2147483646) entry.failures = entry.failures + 1;
            entry.lastFailureMillis = now;
            // Example: the fifth failure inside ten minutes sets the block end to now plus 900000
            // ms, fifteen minutes; a sixth failure while blocked moves the end again and logs
            // again.
            if (entry.failures >= 5) {
                entry.blockedUntilMillis = now + 900000L;
                host.logger.invoke("SECURITY: IP " + ip + " blocked from RTSP for 15 minutes due to too many failed attempts");
            }
        }
    }

    /** Sets waitingForKeyFrame on every SUB-stream streamer. */
    public void markSubscribersReady() {
        for (RtspClient session : (CopyOnWriteArrayList<RtspClient>) sessions) {
            RtspStreamer streamer = session.streamer;
            if (streamer == null) continue;
            if (streamer.stream == VideoStream.SUB) streamer.waitingForKeyFrame = true;
        }
    }

    /**
     * Starts the listener on the RTSP port and the watch for stalled clients, both tagged with
     * the current generation; does nothing while running.
     */
    public void start() {
        int token;
        synchronized (lock) {
            if (running) return;
            running = true;
            // The generation is read under the same lock as running, so both threads carry the
            // token that belongs to this start.
            token = generation;
        }
        Thread listener = new Thread(new RtspServerTask(this, token, (byte) 0), "RtspServer");
        listener.setDaemon(true);
        listener.start();
        Thread watch = new Thread(new RtspServerTask(this, token, (byte) 1), "RtspStallWatch");
        watch.setDaemon(true);
        watch.start();
    }

    public void stop() {
        ServerSocket socket;
        synchronized (lock) {
            if (!running) return;
            running = false;
            // Raising generation before the lock is released makes every task from the previous
            // start stale, even if start is called again at once.
            generation = generation + 1;
            socket = serverSocket;
            serverSocket = null;
        }
        // The socket is closed outside the lock, and an IOException from close is ignored, so the
        // sessions below are still closed.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // intentionally swallowed
        }
        Iterator iter = sessions.iterator();
        while (iter.hasNext()) {
            ((RtspClient) iter.next()).close();
        }
    }

    public void updateAudioCapture() {
        synchronized (audioLock) {
            boolean needsAudio = false;
            if (running) {
                if (!sessions.isEmpty()) {
                    Iterator iter = sessions.iterator();
                    while (iter.hasNext()) {
                        RtspStreamer streamer = ((RtspClient) iter.next()).streamer;
                        if (streamer != null && streamer.active) {
                            // Audio is needed when any active streamer has an audioTrack.
                            if (streamer.audioTrack != null) {
                                needsAudio = true;
                                break;
                            }
                        }
                    }
                }
            }
            AacAudioCapture source = audioSource;
            if (needsAudio) {
                if (source == null) {
                    StreamingService context = host.context;
                    RelayCallback callback = new RelayCallback((byte) 1, this);
                    // Without permission audioSource stays null, and the next call checks again.
                    boolean canCapture = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    source = canCapture ? new AacAudioCapture(context, host.logger, callback) : null;
                    if (source != null) {
                        // running is set before the thread starts, and Thread.start makes that
                        // write visible to the new thread.
                        source.running = true;
                        Thread captureThread = new Thread(new TaskRunnable((byte) 0, source), "RtspAudio");
                        captureThread.setDaemon(true);
                        captureThread.start();
                        source.thread = captureThread;
                    }
                    audioSource = source;
                }
            } else if (source != null) {
                // audioSource is cleared first, then the capture is told to stop, and the join
                // waits at most 1000 ms before source.thread is dropped.
                audioSource = null;
                source.running = false;
                Thread thread = source.thread;
                if (thread != null) {
                    try {
                        thread.join(1000L);
                    } catch (InterruptedException e) {
                        // intentionally swallowed
                    }
                }
                source.thread = null;
            }
        }
    }

    public RtspServer(RtspServerHost host, int port, KeyFrameRequester keyFrameRequester) {
        this.host = host;
        this.port = port;
        this.keyFrameRequester = keyFrameRequester;
        sessions = new CopyOnWriteArrayList<>();
        attemptsByIp = new ConcurrentHashMap<>();
        limiter = new HttpRequest2();
        random = new SecureRandom();
        startNanos = System.nanoTime();
        clock = new LazyClock(new BootClockReference(host));
        audioLock = new Object();
        VideoStream[] streams = VideoStream.values();
        // One state per VideoStream, in enum order, with capacity at least 16.
        LinkedHashMap map = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(streams.length), 16));
        int i = 0;
        int length = streams.length;
        while (i < length) {
            VideoStream stream = streams[i];
            map.put(stream, new StreamState(this));
            i = i + 1;
        }
        streamStates = map;
    }
}
