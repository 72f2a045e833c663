// The kinds of unnamed.TaskRunnable (src/main/java/unnamed/TaskRunnable.java) whose jobs are not
// joined yet: the GL loop (7) and the H.264 encoder drain (21); they go back into its switch
// with their jobs.
            case 7: {
                // GL render loop: copies camera frames to the display surface and the optional encoder surface
                StreamingSession session = (StreamingSession) this.target;
                try {
                    // GL calls need a current context on this thread, so EGL is set up before the
                    // texture and program are created.
                    session.setupEgl();
                    session.oesTextureId = StreamingSession.createOesTexture();
                    session.program = session.createProgram();
                    System.arraycopy(StreamingSession.INITIAL_TRANSFORM, 0, session.texMatrix, 0, 16);
                    Pair pair;
                    // The explicit buffer size is preferred; otherwise the output width and height
                    // are used.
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
                    session.getSurfaceTexture().setOnFrameAvailableListener(new FrameListener(session));
                    session.inputSurface = new Surface(session.getSurfaceTexture());
                    // Waiters are released only after inputSurface is set, so they always find a
                    // usable surface.
                    session.readyLatch.countDown();
                    while (session.running) {
                        session.runPendingActions();
                        // Clearing the flag consumes it. Several frame callbacks that arrive
                        // before this point collapse into one updateTexImage, which latches the
                        // newest frame.
                        if (session.frameAvailable.compareAndSet(true, false)) {
                            session.getSurfaceTexture().updateTexImage();
                            long timestamp = session.getSurfaceTexture().getTimestamp();
                            // A zero or negative texture timestamp falls back to the monotonic
                            // clock.
                            long frameTimeNanos = timestamp > 0L ? timestamp : System.nanoTime();
                            EncoderTarget encoderTarget = session.secondaryTarget;
                            // Each output has its own pacer, so the display and the encoder can
                            // drop different frames.
                            boolean renderPrimary = session.framePacer.shouldRender(frameTimeNanos);
                            boolean renderSecondary = encoderTarget != null
                                    && ((FramePacer) encoderTarget.pacer).shouldRender(frameTimeNanos);
                            if (renderPrimary) {
                                session.drawFrame(session.width, session.height);
                                EGLExt.eglPresentationTimeANDROID(session.eglDisplay, session.eglSurface, frameTimeNanos);
                                EGL14.eglSwapBuffers(session.eglDisplay, session.eglSurface);
                            }
                            if (encoderTarget != null && renderSecondary) {
                                EGLDisplay display = session.eglDisplay;
                                EGLSurface encoderSurface = (EGLSurface) encoderTarget.eglSurface;
                                // Draws to the encoder surface, then makes the display surface
                                // current again, so the next primary draw lands on the display.
                                EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, session.eglContext);
                                session.drawFrame(encoderTarget.width, encoderTarget.height);
                                EGLExt.eglPresentationTimeANDROID(session.eglDisplay,
                                        (EGLSurface) encoderTarget.eglSurface, frameTimeNanos);
                                EGL14.eglSwapBuffers(session.eglDisplay, (EGLSurface) encoderTarget.eglSurface);
                                EGLDisplay restoreDisplay = session.eglDisplay;
                                EGLSurface displaySurface = session.eglSurface;
                                EGL14.eglMakeCurrent(restoreDisplay, displaySurface, displaySurface, session.eglContext);
                            }
                            continue;
                        }
                        // With no new frame, the loop polls every 2 ms, which also bounds the
                        // delay for pending actions.
                        Thread.sleep(2L);
                    }
                } catch (Exception e) {
                    Log.e("CameraGlPipe", "GL loop: " + e.getMessage());
                    if (session.readyLatch.getCount() > 0L) {
                        // A failure during setup still releases waiters, so they never block
                        // forever.
                        session.readyLatch.countDown();
                    }
                } finally {
                    session.releaseTextures();
                    // getAndSet hands a pending request out exactly once, and its latch is opened
                    // so the caller never waits on a dead loop.
                    PendingRequest pending = (PendingRequest) session.pendingRequest.getAndSet(null);
                    if (pending != null) {
                        pending.latch.countDown();
                    }
                    // EGL is torn down last, after the textures that depend on its context.
                    session.releaseEgl();
                }
                return;
            }
            case 21:
                drainEncoder();
                return;

    /**
     * Pulls encoded output from the codec, joins partial-frame pieces into whole frames, and
     * passes each frame to the callbacks. Any exception ends the loop.
     */
    private void drainEncoder() {
        PipelineState pipelineState = (PipelineState) this.target;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        try {
            long frameTimeUs = 0L;
            while (pipelineState.running) {
                int outputIndex;
                // Every codec call in this loop holds codecLock.
                synchronized (pipelineState.codecLock) {
                    // The 10 ms wait lets the loop recheck running.
                    outputIndex = pipelineState.codec.dequeueOutputBuffer(bufferInfo, 10000L);
                }
                // INFO_OUTPUT_FORMAT_CHANGED
                if (outputIndex == -2) {
                    MediaFormat outputFormat;
                    synchronized (pipelineState.codecLock) {
                        outputFormat = pipelineState.codec.getOutputFormat();
                    }
                    pipelineState.onFormatChanged(outputFormat);
                    continue;
                }
                if (outputIndex >= 0) {
                    HttpRequest2 build;
                    try {
                        ByteBuffer outputBuffer;
                        synchronized (pipelineState.codecLock) {
                            outputBuffer = pipelineState.codec.getOutputBuffer(outputIndex);
                        }
                        build = null;
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            ((Buffer) outputBuffer).position(bufferInfo.offset);
                            ((Buffer) outputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                            // Copies exactly the valid region, bufferInfo.offset to offset + size;
                            // empty buffers are skipped entirely.
                            byte[] bArr = new byte[bufferInfo.size];
                            outputBuffer.get(bArr);
                            int pendingFlags = pipelineState.pendingFlags;
                            // No flags pending means this buffer starts a new frame, so its
                            // timestamp becomes the frame's time.
                            if (pendingFlags == 0) {
                                frameTimeUs = bufferInfo.presentationTimeUs;
                            }
                            int flags = bufferInfo.flags;
                            // Flags are merged across pieces, so a key-frame flag (1) on any piece
                            // marks the whole frame.
                            pipelineState.pendingFlags = pendingFlags | flags;
                            // BUFFER_FLAG_PARTIAL_FRAME: keep collecting until the frame is complete
                            boolean z = (flags & 8) != 0;
                            ByteArrayOutputStream byteArrayOutputStream = pipelineState.assembler.buffer;
                            // A non-empty assembler holds earlier pieces of this frame. For
                            // example, pieces of 1000 (partial), 1000 (partial) and 500 bytes
                            // produce one 2500-byte frame on the third buffer.
                            if (byteArrayOutputStream.size() != 0 || z) {
                                byteArrayOutputStream.write(bArr);
                                if (z) {
                                    bArr = null;
                                } else {
                                    bArr = byteArrayOutputStream.toByteArray();
                                    byteArrayOutputStream.reset();
                                }
                            }
                            if (bArr != null) {
                                int i2 = pipelineState.pendingFlags;
                                // Flags are cleared so the next frame starts fresh.
                                pipelineState.pendingFlags = 0;
                                FramePacketizer packetizer = pipelineState.packetizer;
                                build = packetizer.build(bArr, (i2 & 1) != 0);
                            }
                        }
                    } finally {
                        // The output buffer is always returned to the codec, even when copying or
                        // packetizing throws.
                        synchronized (pipelineState.codecLock) {
                            pipelineState.codec.releaseOutputBuffer(outputIndex, false);
                        }
                    }
                    // Callbacks run after the buffer is released and outside the lock, the
                    // secondary one first.
                    if (build != null) {
                        FrameCallback secondaryCallback = pipelineState.secondaryCallback;
                        if (secondaryCallback != null) {
                            secondaryCallback.invoke(build.bytes, build.keyframe, frameTimeUs);
                        }
                        pipelineState.onFrame.invoke(build.bytes, build.keyframe, frameTimeUs);
                    }
                }
            }
        } catch (Exception e) {
            // Errors caused by stopping are expected and not logged.
            if (pipelineState.running) {
                LogUtils.warn(e, new StringBuilder("drain: "), "H264HardwareEncoder");
            }
        }
    }


