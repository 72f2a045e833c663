/*
 * Runs one of several background jobs on the current thread, picked by a one-byte kind code,
 * against an untyped target that each case casts to the type it expects. The looping cases each
 * repeat while the target's running flag is set (the RTSP case while its closed flag is clear) and
 * release their own resources in finally blocks. They cover AAC microphone capture, a GL loop that
 * draws camera frames to a display surface and an optional encoder surface, draining an H.264
 * encoder into whole frames, a multicast discovery responder, a relay frame sender and an RTSP
 * connection handler. The other cases make a single call on the target. Every kind code without
 * its own case, such as 1, 3 or 4, falls through to the RTSP handler.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import androidx.activity.ComponentActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.impl.CameraStateRegistry;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run; the caller must pair each kind with a target of the matching
     * type, or the cast in that branch throws ClassCastException.
     */
    public final byte kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Captures microphone PCM and feeds it to an AAC encoder until the source stops
                AacAudioCapture source = (AacAudioCapture) this.target;
                AudioRecord record = null;
                MediaCodec codec = null;
                try {
                    // 44.1 kHz, mono, 16-bit PCM
                    int minBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    // getMinBufferSize reports unsupported parameters with a zero or negative
                    // value, so the job stops before a recorder is built.
                    if (minBufferSize <= 0) {
                        throw new IOException("Invalid AudioRecord buffer size: " + minBufferSize);
                    }
                    // The buffer is twice the minimum but at least 8192 bytes: a minimum of 3584
                    // gives max(7168, 8192) = 8192, while 7104 gives 14208.
                    record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize << 1, 8192));
                    // A recorder that failed to open cannot record.
                    if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IOException("AudioRecord could not be initialized");
                    }
                    // The encoder format is AAC-LC, mono, at 64 kbit/s, and its 8192-byte maximum
                    // input covers the 2048-byte reads queued below.
                    MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
                    codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    codec.start();
                    record.startRecording();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(source.service);
                    // A 2048-byte read holds 1024 mono 16-bit samples, about 23.2 ms at 44.1 kHz.
                    byte[] pcm = new byte[2048];
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    long baseNanos = 0L;
                    long samplesSinceBase = 0L;
                    // The loop ends only when running is cleared or an exception leaves it; a
                    // zero-byte read just loops again.
                    while (source.running) {
                        int read = record.read(pcm, 0, 2048);
                        if (read < 0) {
                            throw new IOException("AudioRecord.read failed: " + read);
                        }
                        if (read != 0) {
                            // Each 16-bit sample takes two bytes, so 2048 bytes give 1024 samples.
                            long samples = read / 2;
                            long nanoTime = System.nanoTime();
                            // Dates the chunk's first sample by backing the current time off by
                            // the chunk's length: for 1024 samples that is 1024 * 1e9 / 44100 =
                            // 23,219,954 ns.
                            long captureStart = nanoTime - samples * 1000000000L / 44100L;
                            // The start time this chunk would have if the stream had run without
                            // gaps since baseNanos.
                            long expectedStart = baseNanos + samplesSinceBase * 1000000000L / 44100L;
                            // Re-anchor the timeline when it drifts more than 100 ms from the clock
                            if (samplesSinceBase == 0L || Math.abs(expectedStart - captureStart) > 100000000L) {
                                // Once anchored, timestamps advance by sample count alone, so
                                // jitter under 100 ms in read timing does not move them.
                                baseNanos = captureStart;
                                samplesSinceBase = 0L;
                            }
                            // Multiplying before dividing keeps sub-second precision: after 44,100
                            // samples the time is baseNanos plus exactly 1 s, then converted to
                            // microseconds. The product fits in a long for about 9.2e9 samples,
                            // roughly 58 hours at this rate.
                            long presentationTimeUs = (baseNanos + 1000000000L * samplesSinceBase / 44100L) / 1000L;
                            // Samples are counted only after the timestamp is taken, so the
                            // timestamp marks the chunk's first sample.
                            samplesSinceBase = samples + samplesSinceBase;
                            // The gain preference is read again for each chunk, so a change
                            // applies from the next read; a missing or unparsable value gives
                            // unity gain.
                            String gainText = preferences.getString("audio_gain", "1.0");
                            Float parsedGain;
                            float gain;
                            if (gainText != null && (parsedGain = StringsKt.toFloatOrNull(gainText)) != null) {
                                gain = parsedGain;
                            } else {
                                gain = 1.0F;
                            }
                            // At unity gain no scaling call is made; applyGain receives the buffer
                            // and the count of valid bytes, and its return value is not used.
                            if (gain != 1.0F) {
                                AacAudioCapture.applyGain(pcm, read, gain);
                            }
                            // Waits up to 10 ms for an input slot; when none comes, the chunk is
                            // not queued, but its samples are already counted, so later timestamps
                            // keep their place on the timeline.
                            int inputIndex = codec.dequeueInputBuffer(10000L);
                            if (inputIndex >= 0) {
                                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                                if (inputBuffer != null) {
                                    ((Buffer) inputBuffer).clear();
                                    inputBuffer.put(pcm, 0, read);
                                    codec.queueInputBuffer(inputIndex, 0, read, presentationTimeUs, 0);
                                } else {
                                    // Without a buffer, an empty input is still queued so that the
                                    // dequeued index goes back to the codec.
                                    codec.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0);
                                }
                            }
                            // drainOutput runs once for each non-empty read, whether or not this
                            // chunk was queued.
                            source.drainOutput(codec, info);
                        }
                    }
                } catch (SecurityException e) {
                    // Recording without microphone permission ends here; this message is logged
                    // even after running has been cleared.
                    source.logListener.invoke("RTSP audio unavailable: microphone permission not granted");
                } catch (Exception e) {
                    // Other failures are logged only while running is still set.
                    if (source.running) {
                        source.logListener.invoke("RTSP audio stopped: " + e.getMessage());
                    }
                } finally {
                    // Stop and release each have their own try, so a failure in one still lets the
                    // other steps run.
                    if (record != null) {
                        try {
                            record.stop();
                        } catch (Exception ignored) {
                        }
                        try {
                            record.release();
                        } catch (Exception ignored) {
                        }
                    }
                    if (codec != null) {
                        try {
                            codec.stop();
                        } catch (Exception ignored) {
                        }
                        try {
                            codec.release();
                        } catch (Exception ignored) {
                        }
                    }
                }
                return;
            }
            case 2:
                ((CameraCaptureTask) this.target).invoke();
                return;
            case 5:
                ((CameraDevice) this.target).close();
                return;
            case 6:
                ((ImageCapture.ScreenFlash) this.target).clear();
                return;
            case 7: {
                // GL render loop: copies camera frames to the display surface and the optional encoder surface
                CameraGlPipe session = (CameraGlPipe) this.target;
                try {
                    // The texture and program are made after setupEgl, on this same thread, which
                    // makes every later GL call of the loop.
                    session.setupEgl();
                    session.oesTextureId = CameraGlPipe.createOesTexture();
                    session.program = session.createProgram();
                    // Seeds the 16-element texture matrix from INITIAL_TRANSFORM before any frame
                    // arrives.
                    System.arraycopy(CameraGlPipe.INITIAL_TRANSFORM, 0, session.texMatrix, 0, 16);
                    Pair pair;
                    // Camera buffers take bufferSize() when hasBufferSize is set, and otherwise
                    // the output width and height.
                    if (session.hasBufferSize) {
                        pair = session.bufferSize();
                    } else {
                        pair = TuplesKt.to(session.width, session.height);
                    }
                    int bufferWidth = ((Number) pair.component1()).intValue();
                    int bufferHeight = ((Number) pair.component2()).intValue();
                    SurfaceTexture surfaceTexture = new SurfaceTexture(session.oesTextureId);
                    surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight);
                    session.surfaceTexture = surfaceTexture;
                    // The listener is attached before inputSurface is created and published, so
                    // frames sent to that surface are reported to it.
                    session.getSurfaceTexture().setOnFrameAvailableListener(new FrameAvailableListener(session));
                    session.inputSurface = new Surface(session.getSurfaceTexture());
                    // Releases threads waiting for inputSurface; the catch block also counts down
                    // on failure, so a waiter is not left blocked.
                    session.readyLatch.countDown();
                    while (session.running) {
                        session.runPendingActions();
                        // compareAndSet takes the flag atomically, so several frames signalled
                        // since the last check lead to a single updateTexImage call.
                        if (session.frameAvailable.compareAndSet(true, false)) {
                            session.getSurfaceTexture().updateTexImage();
                            long timestamp = session.getSurfaceTexture().getTimestamp();
                            // A zero timestamp falls back to the monotonic clock, so pacing and
                            // presentation time still advance.
                            long frameTimeNanos = timestamp > 0L ? timestamp : System.nanoTime();
                            // secondaryTarget is read once per frame, so both checks below see the
                            // same target even if another thread changes it.
                            EncoderTarget encoderTarget = session.secondaryTarget;
                            // Each output has its own pacer, so the display and the encoder can
                            // take different subsets of the same camera frames.
                            boolean renderPrimary = session.framePacer.shouldRender(frameTimeNanos);
                            boolean renderSecondary = encoderTarget != null
                                    && ((FramePacer) encoderTarget.pacer).shouldRender(frameTimeNanos);
                            if (renderPrimary) {
                                session.drawFrame(session.width, session.height);
                                EGLExt.eglPresentationTimeANDROID(session.eglDisplay, session.eglSurface, frameTimeNanos);
                                // The presentation time is set on the surface before the swap that
                                // submits the frame.
                                EGL14.eglSwapBuffers(session.eglDisplay, session.eglSurface);
                            }
                            if (encoderTarget != null && renderSecondary) {
                                EGLSurface encoderSurface = (EGLSurface) encoderTarget.eglSurface;
                                // The encoder surface is current only for its own draw; the
                                // display surface is then made current again for the next display
                                // draw.
                                EGL14.eglMakeCurrent(session.eglDisplay, encoderSurface, encoderSurface, session.eglContext);
                                session.drawFrame(encoderTarget.width, encoderTarget.height);
                                EGLExt.eglPresentationTimeANDROID(session.eglDisplay,
                                        (EGLSurface) encoderTarget.eglSurface, frameTimeNanos);
                                EGL14.eglSwapBuffers(session.eglDisplay, (EGLSurface) encoderTarget.eglSurface);
                                EGLSurface displaySurface = session.eglSurface;
                                EGL14.eglMakeCurrent(session.eglDisplay, displaySurface, displaySurface, session.eglContext);
                            }
                            // After a frame the loop checks again at once; only a pass with no new
                            // frame sleeps 2 ms.
                            continue;
                        }
                        Thread.sleep(2L);
                    }
                } catch (Exception e) {
                    // Any error ends the loop; if setup failed before the latch was counted down,
                    // it is counted down here.
                    Log.e("CameraGlPipe", "GL loop: " + e.getMessage());
                    if (session.readyLatch.getCount() > 0L) {
                        session.readyLatch.countDown();
                    }
                } finally {
                    // Cleanup releases the textures, takes any pending request and counts down its
                    // latch so its caller wakes, and tears down EGL last.
                    session.releaseTextures();
                    PendingRequest pending = session.pendingRequest.getAndSet(null);
                    if (pending != null) {
                        pending.latch.countDown();
                    }
                    session.releaseEgl();
                }
                return;
            }
            case 8:
                ((CameraStateRegistry.OnOpenAvailableListener) this.target).onOpenAvailable();
                return;
            case 9:
                ((CameraStateRegistry.OnConfigureAvailableListener) this.target).onConfigureAvailable();
                return;
            case 12:
                ((ComponentActivity) this.target).invalidateMenu();
                return;
            case 15:
                ((SurfaceOutput) this.target).close();
                return;
            case 21:
                drainEncoder();
                return;
            case 23:
                runDiscovery();
                return;
            case 28: {
                // Sends queued frames over the relay connection as binary frames
                RelayClient client = (RelayClient) this.target;
                while (client.running) {
                    byte[] frame;
                    try {
                        // The 500 ms poll timeout lets an idle loop check running at least twice a
                        // second; an interrupt ends the thread.
                        frame = client.frameQueue.poll(500L, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (frame != null) {
                        try {
                            // webSocket is read again for each frame; with no socket, the frame is
                            // dropped.
                            RelayWebSocket relaySocket = client.webSocket;
                            if (relaySocket != null) {
                                relaySocket.sendFrame(frame, 2);
                            }
                        } catch (Exception e) {
                            // A send failure closes the socket, but the loop keeps taking frames
                            // while running is set.
                            RelayWebSocket relaySocket = client.webSocket;
                            if (relaySocket != null) {
                                relaySocket.close();
                            }
                        }
                    }
                }
                return;
            }
            default: {
                // Serves one RTSP client connection until it closes, fails or times out
                RtspClient client = (RtspClient) this.target;
                Socket socket = client.socket;
                try {
                    boolean timedOut = false;
                    try {
                        try {
                            // Disables Nagle batching so small responses go out at once, and turns
                            // on keep-alive probes for the idle connection.
                            socket.setTcpNoDelay(true);
                            socket.setKeepAlive(true);
                            RecordingServer reader = new RecordingServer(new BufferedInputStream(socket.getInputStream()));
                            while (!client.closed.get()) {
                                // The read timeout is fetched from the client before every
                                // request, so it can differ from one request to the next.
                                socket.setSoTimeout(client.readTimeoutMillis());
                                ReadResult message = reader.readRequest();
                                // A null result ends the session, as does a request that
                                // handleRequest answers with false; any other result type is
                                // skipped and reading goes on.
                                if (message == null || message instanceof RequestReceived
                                        && !client.handleRequest(((RequestReceived) message).getRequest())) {
                                    break;
                                }
                            }
                        } catch (RequestParseException e) {
                            // A malformed request gets one 400 response, then the connection is
                            // closed in finally.
                            RtspClient.sendResponse(client, null, "400 Bad Request", null);
                        } catch (SocketTimeoutException e) {
                            // Only a timeout is logged; other I/O errors end the session without a
                            // message.
                            timedOut = true;
                        }
                    } catch (IOException e) {
                    }
                    if (timedOut) {
                        client.server.host.logger.invoke("RTSP client " + client.remoteAddress + " timed out");
                    }
                } finally {
                    // close runs on every exit path, including an exception thrown by
                    // sendResponse.
                    client.close();
                }
                return;
            }
        }
    }

    /**
     * Pulls encoded output until running is cleared, joins partial buffers into whole frames, and
     * hands each frame to the secondary callback and then onFrame. Every codec call takes
     * codecLock and drops it afterwards, so other code locking on it can reach the codec between
     * calls.
     */
    private void drainEncoder() {
        H264HardwareEncoder encoder = (H264HardwareEncoder) this.target;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try {
            // Holds the timestamp of the first buffer of the frame being built, and is kept across
            // iterations, so a frame split over several buffers carries its first piece's time.
            long frameTimeUs = 0L;
            while (encoder.running) {
                int outputIndex;
                synchronized (encoder.codecLock) {
                    // Waits up to 10 ms; negative results other than a format change match no
                    // branch and the loop goes on.
                    outputIndex = encoder.codec.dequeueOutputBuffer(bufferInfo, 10000L);
                }
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat;
                    synchronized (encoder.codecLock) {
                        outputFormat = encoder.codec.getOutputFormat();
                    }
                    encoder.onFormatChanged(outputFormat);
                    continue;
                }
                if (outputIndex >= 0) {
                    HttpRequest2 encoded;
                    try {
                        ByteBuffer outputBuffer;
                        synchronized (encoder.codecLock) {
                            outputBuffer = encoder.codec.getOutputBuffer(outputIndex);
                        }
                        encoded = null;
                        // A missing or empty buffer skips assembly but still reaches the finally,
                        // so its index is released.
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            // Copies out only the valid range between offset and offset + size, so
                            // the bytes stay usable after the buffer is released below.
                            byte[] chunk = new byte[bufferInfo.size];
                            outputBuffer.get(chunk);
                            int pendingFlags = encoder.pendingFlags;
                            // pendingFlags of zero means no frame is in progress, so this buffer
                            // starts a new frame and sets its timestamp.
                            if (pendingFlags == 0) {
                                frameTimeUs = bufferInfo.presentationTimeUs;
                            }
                            int flags = bufferInfo.flags;
                            // Flags from every piece are ORed together, so a key-frame flag on any
                            // piece marks the whole frame.
                            encoder.pendingFlags = pendingFlags | flags;
                            // BUFFER_FLAG_PARTIAL_FRAME: keep collecting until the frame is complete
                            boolean partialFrame = (flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) != 0;
                            ByteArrayOutputStream pieces = encoder.assembler.buffer;
                            // With pieces A (partial) and B (final), A is stored and nothing is
                            // sent; then B is appended and A+B is sent, emptying the assembler. A
                            // single unsplit buffer never touches it.
                            if (pieces.size() != 0 || partialFrame) {
                                pieces.write(chunk);
                                if (partialFrame) {
                                    chunk = null;
                                } else {
                                    chunk = pieces.toByteArray();
                                    pieces.reset();
                                }
                            }
                            if (chunk != null) {
                                int frameFlags = encoder.pendingFlags;
                                // Clearing the flags makes the next buffer start a new frame with
                                // a fresh timestamp.
                                encoder.pendingFlags = 0;
                                encoded = encoder.packetizer.build(chunk, (frameFlags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                            }
                        }
                    } finally {
                        synchronized (encoder.codecLock) {
                            // The release runs even if the copy or build throws, and passes false,
                            // so nothing is rendered to a surface.
                            encoder.codec.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                    // Callbacks run after the buffer is released and outside codecLock.
                    if (encoded != null) {
                        FrameCallback secondaryCallback = encoder.secondaryCallback;
                        if (secondaryCallback != null) {
                            secondaryCallback.invoke(encoded.bytes, encoded.keyframe, frameTimeUs);
                        }
                        encoder.onFrame.invoke(encoded.bytes, encoded.keyframe, frameTimeUs);
                        // encodedFrames counts only whole frames handed to the callbacks, not
                        // codec buffers.
                        encoder.encodedFrames++;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends draining; it is logged only while running is still set.
            if (encoder.running) {
                LogUtils.warn(e, new StringBuilder("drain: "), "H264HardwareEncoder");
            }
        }
    }

    /**
     * Answers discovery probes received on a multicast socket with unicast replies to their
     * senders, and rebuilds the socket after any failure until running is cleared.
     */
    private void runDiscovery() {
        OnvifDiscoveryServer onvifDiscoveryServer = (OnvifDiscoveryServer) this.target;
        InetAddress multicastGroup;
        try {
            multicastGroup = InetAddress.getByName("239.255.255.250");
        } catch (UnknownHostException e) {
            // sneakyThrow always throws, so nothing is returned; the throw statement just ends
            // this path.
            throw sneakyThrow(e);
        }
        // Each pass opens a new socket; a failure anywhere in the pass ends it, waits 3 s if still
        // running, and tries again.
        while (onvifDiscoveryServer.running) {
            try {
                MulticastSocket multicastSocket = new MulticastSocket(OnvifDiscoveryServer.MULTICAST_PORT);
                // Stored at once, so the finally block closes it also when a setup step throws.
                onvifDiscoveryServer.multicastSocket = multicastSocket;
                // The 2 s receive timeout lets the inner loop check running while no datagrams
                // arrive.
                multicastSocket.setSoTimeout(2000);
                // A time-to-live of 4 limits how many router hops a multicast datagram sent from
                // this socket can cross.
                multicastSocket.setTimeToLive(4);
                onvifDiscoveryServer.joinMulticastGroup(multicastSocket, multicastGroup);
                onvifDiscoveryServer.messageHandler.invoke("ONVIF WS-Discovery listening on udp/3702");
                try {
                    // Sends the message built with false once at startup; if that send fails,
                    // listening still goes on.
                    onvifDiscoveryServer.sendMulticast(onvifDiscoveryServer.buildHelloOrByeMessage(false));
                } catch (Exception ignored) {
                }
                // The buffer is reused for every packet, and its 65,536 bytes hold any UDP
                // payload.
                byte[] buffer = new byte[65536];
                while (onvifDiscoveryServer.running) {
                    // A new packet each time restores the full length, since receive shrinks a
                    // packet's length to the last datagram's size.
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, 65536);
                    try {
                        multicastSocket.receive(datagramPacket);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    byte[] data = datagramPacket.getData();
                    Charset charset = Charsets.UTF_8;
                    // Only the received bytes, from offset for length, are decoded as UTF-8; a
                    // null reply leaves the message unanswered.
                    String reply = onvifDiscoveryServer.buildProbeMatches(
                            new String(data, datagramPacket.getOffset(), datagramPacket.getLength(), charset));
                    if (reply != null) {
                        byte[] bytes = reply.getBytes(charset);
                        try {
                            // The reply goes to the address of the packet's sender; a failed send
                            // is logged and listening goes on.
                            multicastSocket.send(new DatagramPacket(bytes, bytes.length, datagramPacket.getSocketAddress()));
                        } catch (Exception e) {
                            onvifDiscoveryServer.messageHandler.invoke("WS-Discovery reply failed: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Errors after running has been cleared end the loop with no log and no delay.
                if (onvifDiscoveryServer.running) {
                    onvifDiscoveryServer.messageHandler.invoke("WS-Discovery error: " + e.getMessage() + "; retrying");
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } finally {
                // The socket is closed and the field cleared after every pass, success or failure,
                // before a retry opens a new one.
                try {
                    DatagramSocket datagramSocket = onvifDiscoveryServer.multicastSocket;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                } catch (Exception ignored) {
                }
                onvifDiscoveryServer.multicastSocket = null;
            }
        }
    }

    /**
     * Nothing checks that the target's type matches kind; a mismatch shows only when run casts it.
     */
    public TaskRunnable(byte kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable is rethrown unchanged, whatever its type.
        throw (T) thrown;
    }
}
