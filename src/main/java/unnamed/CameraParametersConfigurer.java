package unnamed;

import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Camera parameter setter chosen by kind: 0 adjusts zoom, any other kind adjusts focus mode on the
 * passed Parameters.
 */
public final class CameraParametersConfigurer implements Function1 {

   public final byte kind;
   public final float value;

   public CameraParametersConfigurer(float f, byte b) {
      this.kind = b;
      this.value = f;
   }

   @Override // kotlin.jvm.functions.Function1
   public final Object invoke(Object obj) {
      Object obj2;
      switch (this.kind) {
         case 0:
            // Zoom: pick the zoom index whose ratio is closest to the requested value
            Camera.Parameters parameters = (Camera.Parameters) obj;
            Object closestIndex = null;
            if (!parameters.isZoomSupported()) {
               return Unit.INSTANCE;
            }
            // Zoom ratios are in hundredths of 1x, so 2.5 becomes 250. The cast truncates, so
            // 1.239 becomes 123.
            int i = (int) (this.value * 100);
            List<Integer> zoomRatios = parameters.getZoomRatios();
            if (zoomRatios != null) {
               Iterator it = CollectionsKt.getIndices(zoomRatios).iterator();
               if (it.hasNext()) {
                  closestIndex = it.next();
                  if (it.hasNext()) {
                     int iAbs = Math.abs(((Number) zoomRatios.get(((Number) closestIndex).intValue())).intValue() - i);
                     do {
                        Object next = it.next();
                        int iAbs2 = Math.abs(((Number) zoomRatios.get(((Number) next).intValue())).intValue() - i);
                        // The strict comparison keeps the earlier index on a tie. With ratios 100,
                        // 200, 300 and a target of 250, index 1 is picked.
                        if (iAbs > iAbs2) {
                           closestIndex = next;
                           iAbs = iAbs2;
                        }
                     } while (it.hasNext());
                  }
               }
               Integer num = (Integer) closestIndex;
               // An empty ratio list leaves no candidate and resets zoom to index 0. A null list
               // leaves zoom unchanged.
               parameters.setZoom(num != null ? num.intValue() : 0);
            }
            return Unit.INSTANCE;
         default:
            // Focus: negative value means continuous focus, small values prefer infinity
            Camera.Parameters parameters2 = (Camera.Parameters) obj;
            List supportedFocusModes = parameters2.getSupportedFocusModes();
            float f = this.value;
            // Continuous video is tried before continuous picture. If neither is listed, the focus
            // mode is left as is.
            if (f < 0.0f) {
               Iterator it2 = CollectionsKt.listOf(new String[] { "continuous-video", "continuous-picture" }).iterator();
               while (true) {
                  if (!it2.hasNext()) {
                     obj2 = null;
                     break;
                  }
                  Object next2 = it2.next();
                  String str = (String) next2;
                  if (supportedFocusModes != null && supportedFocusModes.contains(str)) {
                     obj2 = next2;
                     break;
                  }
               }
               String str2 = (String) obj2;
               if (str2 != null) {
                  parameters2.setFocusMode(str2);
               }
            } else {
               // Values up to 0.05 prefer infinity. Otherwise fixed wins over infinity, and if
               // neither is supported nothing changes.
               String str3 = f <= 0.05f && supportedFocusModes != null && supportedFocusModes.contains("infinity") ? "infinity" : supportedFocusModes != null ? supportedFocusModes.contains("fixed") ? "fixed" : supportedFocusModes.contains("infinity") ? "infinity" : null : null;
               if (str3 != null) {
                  parameters2.setFocusMode(str3);
               }
            }
            return Unit.INSTANCE;
      }
   }
}
