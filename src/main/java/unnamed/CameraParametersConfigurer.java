/*
 * Applies one camera setting to a Camera.Parameters object when invoked. Kind 0 selects the
 * supported zoom step nearest the requested ratio, and any other kind picks a focus mode from the
 * value. Settings are changed in place, and every path returns Unit.
 */
package unnamed;

import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class CameraParametersConfigurer implements Function1 {

   public final byte kind;
   public final float value;

   public CameraParametersConfigurer(float value, byte kind) {
      this.kind = kind;
      this.value = value;
   }

   @Override // kotlin.jvm.functions.Function1
   public final Object invoke(Object obj) {
      Object match;
      switch (this.kind) {
         case 0:
            // Zoom: pick the zoom index whose ratio is closest to the requested value
            Camera.Parameters parameters = (Camera.Parameters) obj;
            Object closestIndex = null;
            if (!parameters.isZoomSupported()) {
               return Unit.INSTANCE;
            }
            // Zoom ratios are in hundredths, so the value is scaled and truncated, e.g. 2.5 gives
            // 250 and 1.999 gives 199.
            int targetRatio = (int) (this.value * 100);
            List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios != null) {
               // A linear scan finds the smallest absolute difference, and the strict comparison
               // keeps the earlier index on ties. For example, ratios 100, 150, 200, 300 with
               // target 250 pick index 2.
               Iterator it = CollectionsKt.getIndices(zoomRatios).iterator();
               if (it.hasNext()) {
                  closestIndex = it.next();
                  if (it.hasNext()) {
                     int bestDiff = Math.abs(((Number) zoomRatios.get(((Number) closestIndex).intValue())).intValue() - targetRatio);
                     do {
                        Object next = it.next();
                        int diff = Math.abs(((Number) zoomRatios.get(((Number) next).intValue())).intValue() - targetRatio);
                        if (bestDiff > diff) {
                           closestIndex = next;
                           bestDiff = diff;
                        }
                     } while (it.hasNext());
                  }
               }
               Integer num = (Integer) closestIndex;
               // An empty ratio list leaves no candidate and falls back to index 0.
               parameters.setZoom(num != null ? num.intValue() : 0);
            }
            return Unit.INSTANCE;
         default:
            // Focus: negative value means continuous focus, small values prefer infinity
            Camera.Parameters parameters2 = (Camera.Parameters) obj;
            List supportedFocusModes = parameters2.getSupportedFocusModes();
            float f = this.value;
            // A negative value asks for the first supported continuous mode, video before picture;
            // if neither is listed, the focus mode is left unchanged.
            if (f < 0.0f) {
               Iterator it = CollectionsKt.listOf(new String[] { Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE }).iterator();
               while (true) {
                  if (!it.hasNext()) {
                     match = null;
                     break;
                  }
                  Object next = it.next();
                  String mode = (String) next;
                  if (supportedFocusModes != null && supportedFocusModes.contains(mode)) {
                     match = next;
                     break;
                  }
               }
               String focusMode = (String) match;
               if (focusMode != null) {
                  parameters2.setFocusMode(focusMode);
               }
            } else {
               // Otherwise infinity wins when the value is at most 0.05, then fixed, then
               // infinity. For example, with fixed and infinity both supported, 0.03 gives
               // infinity and 0.5 gives fixed. A null mode list sets nothing.
               String focusMode = f <= 0.05f && supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY) ? Camera.Parameters.FOCUS_MODE_INFINITY : supportedFocusModes != null ? supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED) ? Camera.Parameters.FOCUS_MODE_FIXED : supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY) ? Camera.Parameters.FOCUS_MODE_INFINITY : null : null;
               if (focusMode != null) {
                  parameters2.setFocusMode(focusMode);
               }
            }
            return Unit.INSTANCE;
      }
   }
}
