// The kinds of unnamed.TaskRunnable (src/main/java/unnamed/TaskRunnable.java) whose jobs are not
// joined yet: the GL loop (7); it goes back into its switch with its job.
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

