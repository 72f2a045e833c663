// The kinds of unnamed.TaskRunnable (src/main/java/unnamed/TaskRunnable.java) whose jobs are not
// joined yet: the GL loop (7) and WS-Discovery (23); they go back into its switch with their
// jobs.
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
            case 23:
                runDiscovery();
                return;

    /**
     * Answers WS-Discovery probes on the standard multicast group and port, reopening the socket
     * after any error until running is cleared.
     */
    private void runDiscovery() {
        OnvifDiscoveryServer onvifDiscoveryServer = (OnvifDiscoveryServer) this.target;
        InetAddress byName;
        try {
            byName = InetAddress.getByName("239.255.255.250");
        } catch (UnknownHostException e) {
            // A literal IP address needs no lookup, so this branch is not expected to run.
            throw sneakyThrow(e);
        }
        while (onvifDiscoveryServer.running) {
            try {
                MulticastSocket multicastSocket = new MulticastSocket(3702);
                // The 2 s receive timeout lets the loop recheck running.
                multicastSocket.setSoTimeout(2000);
                // Multicast hops are limited to 4.
                multicastSocket.setTimeToLive(4);
                onvifDiscoveryServer.joinMulticastGroup(multicastSocket, byName);
                onvifDiscoveryServer.socket = multicastSocket;
                onvifDiscoveryServer.onLog.invoke("ONVIF WS-Discovery listening on udp/3702");
                try {
                    // A failed announcement is ignored; probes are still answered.
                    onvifDiscoveryServer.sendMulticast(onvifDiscoveryServer.buildHelloOrByeMessage(false));
                } catch (Exception ignored) {
                }
                // 65,536 bytes hold any UDP datagram.
                byte[] bArr = new byte[65536];
                while (onvifDiscoveryServer.running) {
                    // A fresh packet on each pass, because receive shrinks a packet's length to
                    // the last datagram's size.
                    DatagramPacket datagramPacket = new DatagramPacket(bArr, 65536);
                    try {
                        multicastSocket.receive(datagramPacket);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    byte[] data = datagramPacket.getData();
                    Charset charset = Charsets.UTF_8;
                    String buildProbeMatches = onvifDiscoveryServer.buildProbeMatches(
                            new String(data, datagramPacket.getOffset(), datagramPacket.getLength(), charset));
                    // Null means no reply is sent for this message.
                    if (buildProbeMatches != null) {
                        byte[] bytes = buildProbeMatches.getBytes(charset);
                        try {
                            // The reply goes by unicast to the sender's address.
                            multicastSocket.send(new DatagramPacket(bytes, bytes.length, datagramPacket.getSocketAddress()));
                        } catch (Exception e) {
                            onvifDiscoveryServer.onLog.invoke("WS-Discovery reply failed: " + e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Errors caused by stopping end the loop quietly; otherwise it waits 3 s before
                // reopening.
                if (onvifDiscoveryServer.running) {
                    onvifDiscoveryServer.onLog.invoke("WS-Discovery error: " + e.getMessage() + "; retrying");
                    try {
                        Thread.sleep(3000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } finally {
                // The socket is closed and cleared on every pass, whether it ends normally or by
                // error.
                try {
                    DatagramSocket datagramSocket = onvifDiscoveryServer.socket;
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                } catch (Exception ignored) {
                }
                onvifDiscoveryServer.socket = null;
            }
        }
    }

