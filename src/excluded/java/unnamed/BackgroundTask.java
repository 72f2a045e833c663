/*
 * Runs one background job chosen by taskType against target, as a Runnable. Most cases make one
 * call on the target. Six cases are loops that run until a flag on the target changes:
 * microphone-to-AAC encoding, draining an H.264 encoder, rendering camera frames with OpenGL to a
 * preview and an optional RTSP surface, answering ONVIF WS-Discovery probes, reading RTSP client
 * requests, and sending RTSP session responses. The loops share state with other code only through
 * the target's fields, and each releases what it opened in a finally block. Any throwable escaping
 * run() is rethrown unchanged through rethrow, checked exceptions included.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraDevice;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentDialog;
import androidx.activity.FullyDrawnReporter;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.impl.CameraStateRegistry;
import androidx.camera.core.impl.DeferrableSurfaces;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.Recorder;
import androidx.camera.video.internal.encoder.Encoder;
import androidx.constraintlayout.helper.widget.Carousel;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.ProcessLifecycleOwner;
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
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class BackgroundTask implements Runnable {
   /**
    * Selects the branch that run() takes. Values 0 to 28 have their own cases, and every other
    * value, negative bytes included, falls to the RTSP session sender.
    */
   public final byte taskType;
   /**
    * The object the chosen branch casts and works on. A target of the wrong type fails with a
    * ClassCastException, which run() rethrows.
    */
   public final Object target;

   public BackgroundTask(byte taskType, Object target) {
      this.taskType = taskType;
      this.target = target;
   }

   /**
    * Pulls encoded output from the target's codec until its running flag clears, joins split
    * frames, and hands each complete frame, after nalParser, to the frame callbacks. Every codec
    * call holds codecLock, so this can run alongside other code that uses the same lock.
    */
   private final void drainEncoder() {
      H264HardwareEncoder encoder = (H264HardwareEncoder)this.target;
      MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

      try {
         // Presentation time of the first piece of the frame being collected. It lives outside the
         // loop so a split frame reports the time of its first piece.
         long firstPtsUs = 0L;
         while(encoder.running) {
            int outIdx;
            synchronized(encoder.codecLock) {
               // Waits at most 10 ms, so a cleared running flag is seen quickly. Other negative
               // results, such as try-again, just loop.
               outIdx = encoder.codec.dequeueOutputBuffer(bufferInfo, 10_000L);
            }

            // MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
            if (outIdx == -2) {
               MediaFormat outputFormat;
               synchronized(encoder.codecLock) {
                  outputFormat = encoder.codec.getOutputFormat();
               }
               encoder.onOutputFormatChanged(outputFormat);
               continue;
            }

            if (outIdx >= 0) {
               encoder.lastOutputTimeMs = SystemClock.elapsedRealtime();
               ParsedFrame sample;
               try {
                  ByteBuffer outputBuffer;
                  synchronized(encoder.codecLock) {
                     outputBuffer = encoder.codec.getOutputBuffer(outIdx);
                  }

                  sample = null;
                  // Missing or zero-size buffers give no sample, but the finally below still
                  // releases them.
                  if (outputBuffer != null && bufferInfo.size > 0) {
                     outputBuffer.position(bufferInfo.offset);
                     outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                     byte[] au = new byte[bufferInfo.size];
                     outputBuffer.get(au);
                     // pendingFlags is cleared after each complete frame, so it is zero only when
                     // a new frame begins, and its first piece sets the timestamp.
                     int pendingFlags = encoder.pendingFlags;
                     if (pendingFlags == 0) {
                        firstPtsUs = bufferInfo.presentationTimeUs;
                     }

                     int flags = bufferInfo.flags;
                     // Flags from all pieces are ORed, so a key-frame bit on any piece marks the
                     // whole frame. For example, pieces with flags 9 and 0 give 9, and bit 1 is
                     // set.
                     encoder.pendingFlags = pendingFlags | flags;
                     // MediaCodec.BUFFER_FLAG_PARTIAL_FRAME: collect pieces until the frame is complete
                     boolean partialFrame = (flags & 8) != 0;
                     ByteArrayOutputStream pending = encoder.frameBuffer.buffer;
                     // A whole frame with nothing pending skips the copy. Otherwise pieces gather
                     // until one arrives without the partial flag, and the joined bytes become the
                     // access unit.
                     if (pending.size() != 0 || partialFrame) {
                        pending.write(au);
                        if (partialFrame) {
                           au = null;
                        } else {
                           au = pending.toByteArray();
                           pending.reset();
                        }
                     }

                     if (au != null) {
                        int frameFlags = encoder.pendingFlags;
                        encoder.pendingFlags = 0;
                        // MediaCodec.BUFFER_FLAG_KEY_FRAME
                        sample = encoder.nalParser.parse(au, (frameFlags & 1) != 0);
                     }
                  }
               } finally {
                  // Released in finally so the codec gets its buffer back even if copying or
                  // parsing throws.
                  synchronized(encoder.codecLock) {
                     encoder.codec.releaseOutputBuffer(outIdx, false);
                  }
               }

               if (sample != null) {
                  // The extra callback, when set, gets each frame before the main frameCallback,
                  // with the same payload, metadata and first-piece time.
                  EncodedFrameCallback extraCallback = encoder.extraFrameCallback;
                  if (extraCallback != null) {
                     extraCallback.invoke(sample.payload, sample.metadata, firstPtsUs);
                  }

                  encoder.frameCallback.invoke(sample.payload, sample.metadata, firstPtsUs);
               }
            }
         }
      } catch (Exception e) {
         // Errors after running is cleared count as shutdown and are neither logged nor flagged.
         if (encoder.running) {
            LogHelper.logWithPrefix("drain: ", e.getMessage(), "H264HardwareEncoder");
            encoder.failed = true;
         }
      }

   }

   private final void runOnvifDiscovery() {
      try {
         OnvifDiscovery discovery = (OnvifDiscovery)this.target;
         InetAddress group = InetAddress.getByName("239.255.255.250");

         while(discovery.running) {
            try {
               MulticastSocket socket = new MulticastSocket(3702);
               // The socket is stored at once so other code can close it; the finally block closes
               // and clears it before each rebind, also when a setup step below throws.
               discovery.socket = socket;
               // The 2 s receive timeout lets the inner loop recheck running when no datagrams
               // arrive.
               socket.setSoTimeout(2000);
               socket.setTimeToLive(4);
               discovery.joinMulticastGroup(socket, group);
               discovery.messageHandler.invoke("ONVIF WS-Discovery listening on udp/" + 3702);

               try {
                  // A failed announcement is ignored, so listening still starts.
                  discovery.sendMessage(discovery.buildHelloOrBye(false));
               } catch (Exception ignored) {
               }

               // One 64 KiB buffer serves every datagram. Each request is decoded to a string
               // before the next receive overwrites the buffer.
               byte[] buffer = new byte[65536];

               while(discovery.running) {
                  DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                  try {
                     socket.receive(packet);
                  } catch (SocketTimeoutException timeout) {
                     continue;
                  }

                  byte[] data = packet.getData();
                  int offset = packet.getOffset();
                  int length = packet.getLength();
                  Charset charset = Charsets.UTF_8;
                  String request = new String(data, offset, length, charset);
                  // A null reply means the request gets no answer. Otherwise the reply goes to the
                  // sender's socket address.
                  String reply = discovery.buildProbeMatch(request);
                  if (reply != null) {
                     byte[] replyBytes = reply.getBytes(charset);

                     try {
                        socket.send(new DatagramPacket(replyBytes, replyBytes.length, packet.getSocketAddress()));
                     } catch (Exception e) {
                        discovery.messageHandler.invoke("WS-Discovery reply failed: " + e.getMessage());
                     }
                  }
               }
            } catch (Exception e) {
               if (discovery.running) {
                  discovery.messageHandler.invoke("WS-Discovery error: " + e.getMessage() + "; retrying");

                  try {
                     // Waits 3 s before the outer loop binds a new socket, so repeated bind
                     // failures do not spin.
                     Thread.sleep(3000L);
                  } catch (InterruptedException ignored) {
                  }
               }
            } finally {
               try {
                  DatagramSocket openSocket = discovery.socket;
                  if (openSocket != null) {
                     openSocket.close();
                  }
               } catch (Exception ignored) {
               }

               discovery.socket = null;
            }
         }
      } catch (Throwable thrown) {
         // Anything that escapes here, such as a failed group lookup, is rethrown unchanged.
         throw rethrow(thrown);
      }
   }

   @Override
   public final void run() {
      try {
         switch (this.taskType) {
            // Case 0 records 44.1 kHz microphone audio and feeds it to a 64 kbit/s AAC encoder
            // until running clears. drainOutput collects the encoded data after each input.
            case 0: {
               MicAudioEncoder audio = (MicAudioEncoder)this.target;
               AudioRecord record = null;
               MediaCodec codec = null;

               try {
                  // 16 and 2 are AudioFormat's mono-input and 16-bit PCM values, so each sample is
                  // two bytes, which matches samples = read / 2 below.
                  int minBuf = AudioRecord.getMinBufferSize(44100, 16, 2);
                  if (minBuf <= 0) {
                     throw new IOException("Invalid AudioRecord buffer size: " + minBuf);
                  }

                  // Twice the minimum, but never under 8192 bytes. A minimum of 3528 gives 8192,
                  // and a minimum of 5000 gives 10000.
                  record = new AudioRecord(1, 44100, 16, 2, Math.max(minBuf << 1, 8192));
                  if (record.getState() != 1) {
                     throw new IOException("AudioRecord could not be initialized");
                  }

                  MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
                  format.setInteger("aac-profile", 2);
                  format.setInteger("bitrate", 64000);
                  format.setInteger("max-input-size", 8192);
                  codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
                  codec.configure(format, null, null, 1);
                  codec.start();
                  record.startRecording();

                  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(audio.context);
                  int audioBytes = 2048;
                  byte[] audioBuffer = new byte[audioBytes];
                  MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                  long largestTimestampUs = 0L;
                  long capturedFrames = 0L;

                  while(audio.running) {
                     int read = record.read(audioBuffer, 0, audioBytes);
                     if (read < 0) {
                        throw new IOException("AudioRecord.read failed: " + read);
                     }

                     if (read != 0) {
                        int samples = read / 2;
                        long nowNanos = System.nanoTime();
                        // Estimated capture time of the chunk's first sample: now minus the
                        // chunk's length. A 2048-byte read is 1024 samples, and 1024 × 10⁹ / 44100
                        // ≈ 23,219,954 ns, about 23.2 ms.
                        long startNanos = nowNanos - (long)samples * 1000000000L / 44100L;
                        // largestTimestampUs holds a base time in nanoseconds from
                        // System.nanoTime(). Adding the duration of all samples counted since that
                        // base gives where this chunk should start if capture is continuous.
                        long expectedStartNanos = largestTimestampUs + capturedFrames * 1000000000L / 44100L;
                        // restart the timeline on the first read or when capture drifts more than 100 ms
                        if (capturedFrames == 0L || Math.abs(expectedStartNanos - startNanos) > 100000000L) {
                           largestTimestampUs = startNanos;
                           capturedFrames = 0L;
                        }

                        // The timestamp comes from the sample count, not the clock, so read jitter
                        // under 100 ms does not reach the encoder. Dividing by 1000 turns
                        // nanoseconds into microseconds.
                        long presentationTimeUs = (largestTimestampUs + capturedFrames * 1000000000L / 44100L) / 1000L;
                        capturedFrames += (long)samples;
                        // The gain preference is read for every chunk, so a change applies at
                        // once. A missing or non-numeric value counts as 1.0, and exactly 1.0
                        // skips scaling.
                        String gainText = prefs.getString("audio_gain", "1.0");
                        Float parsedGain = gainText != null ? StringsKt.toFloatOrNull(gainText) : null;
                        float gain = parsedGain != null ? parsedGain : 1.0F;

                        if (gain != 1.0F) {
                           MicAudioEncoder.scaleSamples(audioBuffer, read, gain);
                        }

                        // If no input buffer frees within 10 ms, the chunk is not queued.
                        // capturedFrames has already advanced, so later timestamps still track
                        // real time.
                        int inputIdx = codec.dequeueInputBuffer(10_000L);
                        if (inputIdx >= 0) {
                           ByteBuffer inputBuffer = codec.getInputBuffer(inputIdx);
                           if (inputBuffer != null) {
                              inputBuffer.clear();
                              inputBuffer.put(audioBuffer, 0, read);
                              codec.queueInputBuffer(inputIdx, 0, read, presentationTimeUs, 0);
                           } else {
                              // Queuing zero bytes still returns the dequeued index to the codec.
                              codec.queueInputBuffer(inputIdx, 0, 0, presentationTimeUs, 0);
                           }
                        }

                        audio.drainOutput(codec, bufferInfo);
                     }
                  }
               } catch (SecurityException e) {
                  // Raised when the microphone permission is missing, and reported whether or not
                  // running is set.
                  audio.outputSink.invoke("Microphone audio unavailable: microphone permission not granted");
               } catch (Exception e) {
                  // Errors after running is cleared come from shutdown and are not reported.
                  if (audio.running) {
                     audio.outputSink.invoke("Microphone audio stopped: " + e.getMessage());
                  }
               } finally {
                  // Each stop and release has its own try, so a failure in one does not skip the
                  // rest. Stop comes before release for both objects.
                  if (record != null) {
                     try {
                        record.stop();
                     } catch (Exception ignored) {
                     }
                  }

                  if (record != null) {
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
                  }

                  if (codec != null) {
                     try {
                        codec.release();
                     } catch (Exception ignored) {
                     }
                  }
               }
               break;
            }
            // Cases 1, 3, 10, 13, 14, 16, 18, 19, 20, 25, 26 and 27 pass the target to a static
            // method of the named class. The other one-line cases call a single method on the
            // target.
            case 1:
               ActivityCompat.a((Activity)this.target);
               break;
            case 2:
               ((Action)this.target).invoke();
               break;
            case 3:
               Camera2CameraControl.d((Camera2CameraControl)this.target);
               break;
            case 4:
               ((Camera2CameraControlImpl)this.target).updateSessionConfigSynchronous();
               break;
            case 5:
               ((CameraDevice)this.target).close();
               break;
            case 6:
               ((ImageCapture.ScreenFlash)this.target).clear();
               break;
            // Case 7 is the camera GL thread. EGL comes first because creating the texture and
            // program needs a current context, and readyLatch opens only after inputSurface
            // exists.
            case 7: {
               CameraGlPipe pipe = (CameraGlPipe)this.target;

               try {
                  pipe.setupEgl();
                  pipe.oesTextureId = CameraGlPipe.createOesTexture();
                  pipe.glProgram = pipe.createProgram();
                  pipe.quadBuffer = pipe.createVertexBuffer();
                  // Resets the 4×4 texture matrix to its default before any frame is drawn.
                  System.arraycopy(CameraGlPipe.DEFAULT_TEX_MATRIX, 0, pipe.texMatrix, 0, 16);
                  Pair textureSize;
                  if (pipe.adjustTextureSize) {
                     textureSize = pipe.adjustedTextureSize();
                  } else {
                     textureSize = TuplesKt.to(pipe.width, pipe.height);
                  }

                  int texW = ((Number)textureSize.component1()).intValue();
                  int texH = ((Number)textureSize.component2()).intValue();
                  SurfaceTexture surfaceTexture = new SurfaceTexture(pipe.oesTextureId);
                  // Producers writing to inputSurface get buffers of the chosen size by default.
                  surfaceTexture.setDefaultBufferSize(texW, texH);
                  pipe.surfaceTexture = surfaceTexture;
                  pipe.getSurfaceTexture().setOnFrameAvailableListener(new FrameAvailableListener(pipe));
                  pipe.inputSurface = new Surface(pipe.getSurfaceTexture());
                  pipe.readyLatch.countDown();

                  while(pipe.running) {
                     // Queued work runs on this thread, which holds the EGL context, before each
                     // frame check.
                     pipe.runPendingTasks();
                     // compareAndSet consumes the signal. Several frames signalled between checks
                     // lead to one updateTexImage, which latches the newest image.
                     if (pipe.frameAvailable.compareAndSet(true, false)) {
                        pipe.getSurfaceTexture().updateTexImage();
                        pipe.lastFrameTimeMs = SystemClock.elapsedRealtime();
                        long timestamp = pipe.getSurfaceTexture().getTimestamp();
                        Long timestampNs = timestamp > 0L ? timestamp : null;
                        // A non-positive SurfaceTexture timestamp falls back to System.nanoTime(),
                        // so the limiters and outputs still get a time.
                        long presentationTimeNs = timestampNs != null ? timestampNs : System.nanoTime();
                        OutputTarget rtspOutput = pipe.secondaryOutput;
                        // Each output has its own limiter, so the preview and RTSP surfaces can
                        // take different rates from the same camera frames.
                        boolean previewActive = pipe.frameLimiter.shouldRender(presentationTimeNs);
                        boolean rtspActive = rtspOutput != null && ((FrameRateLimiter)rtspOutput.frameLimiter).shouldRender(presentationTimeNs);
                        if (previewActive) {
                           pipe.drawFrame(pipe.width, pipe.height);
                           EGLExt.eglPresentationTimeANDROID(pipe.eglDisplay, pipe.eglSurface, presentationTimeNs);
                           EGL14.eglSwapBuffers(pipe.eglDisplay, pipe.eglSurface);
                        }

                        if (rtspOutput != null && rtspActive) {
                           EGLSurface outputSurface = (EGLSurface)rtspOutput.eglSurface;
                           // The RTSP surface is current only for its draw and swap. The main
                           // surface is restored afterwards so the next preview draw lands on it.
                           EGL14.eglMakeCurrent(pipe.eglDisplay, outputSurface, outputSurface, pipe.eglContext);
                           pipe.drawFrame(rtspOutput.width, rtspOutput.height);
                           EGLExt.eglPresentationTimeANDROID(pipe.eglDisplay, (EGLSurface)rtspOutput.eglSurface, presentationTimeNs);
                           EGL14.eglSwapBuffers(pipe.eglDisplay, (EGLSurface)rtspOutput.eglSurface);
                           EGL14.eglMakeCurrent(pipe.eglDisplay, pipe.eglSurface, pipe.eglSurface, pipe.eglContext);
                        }
                     } else {
                        // Sleeps briefly when no frame is waiting, so the loop does not spin but
                        // still sees a new frame within about 2 ms.
                        Thread.sleep(2L);
                     }
                  }
               } catch (Exception e) {
                  Log.e("CameraGlPipe", "GL loop: " + e.getMessage());
                  // If setup failed before the latch opened, it is opened here so waiting threads
                  // do not block forever.
                  if (pipe.readyLatch.getCount() > 0L) {
                     pipe.readyLatch.countDown();
                  }
               } finally {
                  pipe.releaseSurfaces();
                  // A task still pending has its latch released, so the thread waiting on it
                  // returns after shutdown.
                  PendingGlTask pending = (PendingGlTask)pipe.pendingTask.getAndSet(null);
                  if (pending != null) {
                     pending.latch.countDown();
                  }

                  // EGL is released last, after the surfaces that depend on it.
                  pipe.releaseEgl();
               }
               break;
            }
            case 8:
               ((CameraStateRegistry.OnOpenAvailableListener)this.target).onOpenAvailable();
               break;
            case 9:
               ((CameraStateRegistry.OnConfigureAvailableListener)this.target).onConfigureAvailable();
               break;
            case 10:
               Carousel.a((Carousel)this.target);
               break;
            case 11:
               ((StateToggle)this.target).setActive(true);
               break;
            case 12:
               ((ComponentActivity)this.target).invalidateMenu();
               break;
            case 13:
               ComponentDialog.a((ComponentDialog)this.target);
               break;
            case 14:
               DefaultSurfaceProcessor.c((DefaultSurfaceProcessor)this.target);
               break;
            case 15:
               ((SurfaceOutput)this.target).close();
               break;
            case 16:
               DeferrableSurfaces.b((DeferredSurfaceFuture)this.target);
               break;
            case 17: {
               DropdownPopupDelegate delegate = (DropdownPopupDelegate)this.target;
               // Case 17 copies whether the dropdown is showing into both the icon state and
               // popupShown.
               boolean popupShowing = delegate.textView.isPopupShowing();
               delegate.setIconChecked(popupShowing);
               delegate.popupShown = popupShowing;
               break;
            }
            case 18:
               DualSurfaceProcessor.d((DualSurfaceProcessor)this.target);
               break;
            case 19:
               DualSurfaceProcessorNode.a((DualSurfaceProcessorNode)this.target);
               break;
            case 20:
               FullyDrawnReporter.a((FullyDrawnReporter)this.target);
               break;
            case 21:
               this.drainEncoder();
               break;
            case 22: {
               PendingNotification notification = (PendingNotification)this.target;
               NotificationListener listener = notification.listener;
               // Nothing is delivered when no listener is set.
               if (listener != null) {
                  listener.deliver(notification.subject, notification.payload, true);
               }
               break;
            }
            case 23:
               this.runOnvifDiscovery();
               break;
            case 24:
               ((Preview)this.target).notifyReset();
               break;
            case 25:
               ProcessCameraProvider.b((ProcessCameraProvider)this.target);
               break;
            case 26:
               ProcessLifecycleOwner.a((ProcessLifecycleOwner)this.target);
               break;
            case 27:
               Recorder.j((Encoder)this.target);
               break;
            case 28: {
               // Case 28 reads RTSP messages from one client socket until end of stream, a
               // rejected request, or closed being set. It always closes the handler afterwards.
               RtspClientHandler handler = (RtspClientHandler)this.target;
               Socket socket = handler.socket;

               try {
                  try {
                     // No-delay sends small RTSP replies at once, and keep-alive lets a dead peer
                     // be detected.
                     socket.setTcpNoDelay(true);
                     socket.setKeepAlive(true);
                     CounterHolder reader = new CounterHolder(new BufferedInputStream(socket.getInputStream()));

                     while(!handler.closed.get()) {
                        // The timeout is set before every read, so a changed getTimeout value
                        // applies from the next message.
                        socket.setSoTimeout(handler.getTimeout());
                        Base64Utils message = reader.readMessage();
                        // A null message means end of stream. Non-request messages are skipped,
                        // and a request ends the loop only when handleRequest returns false.
                        if (message == null || message instanceof RequestMessage && !handler.handleRequest(((RequestMessage)message).content)) {
                           break;
                        }
                     }
                  } catch (RtspParseException e) {
                     RtspClientHandler.sendResponse(handler, null, "400 Bad Request", null, 12);
                  } catch (SocketTimeoutException e) {
                     RtspServerHost clockSource = handler.server.clockSource;
                     String text = "RTSP client " + handler.remoteHost + " timed out";
                     clockSource.messageSink.invoke(text);
                  }
               } catch (IOException e) {
                  // connection lost; the handler is closed below
               } finally {
                  handler.close();
               }
               break;
            }
            default: {
               // The default case sends queued responses for an RTSP session and flushes pending
               // data while it plays, until stopped is set.
               RtspSession session = (RtspSession)this.target;

               try {
                  while(!session.stopped) {
                     // The 500 ms poll limits how long an idle queue delays noticing a stop.
                     OutboundMessage response = (OutboundMessage)session.queue.poll(500L, TimeUnit.MILLISECONDS);
                     if (session.stopped) {
                        return;
                     }

                     // A response taken while not playing is dropped, because poll has already
                     // removed it from the queue.
                     if (response != null && session.playing) {
                        session.write(response);
                     }

                     if (session.playing) {
                        // Runs on every pass, including empty polls, so pending data is flushed at
                        // least every 500 ms while playing.
                        session.flushPending();
                     }
                  }
               } catch (InterruptedException e) {
               } catch (IOException e) {
                  // An IOException after stop is ignored. Otherwise it is reported and the whole
                  // client connection is closed.
                  if (!session.stopped) {
                     RtspServerHost clockSource = session.server.clockSource;
                     clockSource.messageSink.invoke("RTSP client " + session.client.remoteHost + " disconnected: " + e.getMessage());
                     session.client.close();
                  }
               }
               break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Erasure makes this cast unchecked, so the original throwable, checked or not, is thrown as
      // is. Callers write throw rethrow(...) only to satisfy the compiler, since this never
      // returns.
      throw (T)thrown;
   }
}
