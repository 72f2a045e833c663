// Library-only kinds of unnamed.TaskRunnable (src/main/java/unnamed/TaskRunnable.java): R8-renamed
// AndroidX/CameraX lambdas and unidentified library types that no public API spells.
            case 1:
                /**
                 * Each case casts target to the type its kind expects, so a target of any other
                 * type throws ClassCastException here instead of running the wrong code.
                 */
                ActivityCompat.a((Activity) this.target);
                return;
            case 3:
                Camera2CameraControl.d((Camera2CameraControl) this.target);
                return;
            case 4:
                ((Camera2CameraControlImpl) this.target).updateSessionConfigSynchronous();
                return;
            case 10:
                Carousel.a((Carousel) this.target);
                return;
            case 11:
                ((StateToggle) this.target).setState(true);
                return;
            case 13:
                ComponentDialog.a((ComponentDialog) this.target);
                return;
            case 14:
                DefaultSurfaceProcessor.c((DefaultSurfaceProcessor) this.target);
                return;
            case 16:
                DeferrableSurfaces.b((CameraProviderFuture) this.target);
                return;
            case 17: {
                // The popup state is read once, so setExpanded and the stored flag both see the
                // same value even if the popup changes state right after.
                DropdownTracker tracker = (DropdownTracker) this.target;
                // Keeps the expanded state and the stored flag in step with the actual popup.
                boolean popupShowing = tracker.autoCompleteView.isPopupShowing();
                tracker.setExpanded(popupShowing);
                tracker.popupShowing = popupShowing;
                return;
            }
            case 18:
                DualSurfaceProcessor.d((DualSurfaceProcessor) this.target);
                return;
            case 19:
                DualSurfaceProcessorNode.a((DualSurfaceProcessorNode) this.target);
                return;
            case 20:
                FullyDrawnReporter.a((FullyDrawnReporter) this.target);
                return;
            case 22: {
                DeferredNotification notification = (DeferredNotification) this.target;
                DeliveryListener listener = notification.listener;
                // With no listener attached the notification is dropped without error; when one is
                // present, source and payload go with a fixed true as the third argument.
                if (listener != null) {
                    listener.deliver(notification.source, notification.payload, true);
                }
                return;
            }
            case 24:
                ((Preview) this.target).notifyReset();
                return;
            case 25:
                ProcessCameraProvider.b((ProcessCameraProvider) this.target);
                return;
            case 26:
                ProcessLifecycleOwner.a((ProcessLifecycleOwner) this.target);
                return;
            case 27:
                Recorder.j((Encoder) this.target);
                return;
