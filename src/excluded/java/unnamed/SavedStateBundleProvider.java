/*
 * Supplies the saved-state bundle for one target, picking the source by kind.
 */
package unnamed;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.SavedStateHandle;
import androidx.savedstate.SavedStateRegistry;

public final class SavedStateBundleProvider implements SavedStateRegistry.SavedStateProvider {

   public final byte kind;
   public final Object target;

   public SavedStateBundleProvider(byte b, Object obj) {
      this.kind = b;
      this.target = obj;
   }

   @Override // androidx.savedstate.SavedStateRegistry.SavedStateProvider
   public final Bundle saveState() {
      Bundle bundle;
      switch (this.kind) {
         // Kind 0 expects a ComponentActivity target and passes it to the static b method. Any
         // other kind expects a SavedStateHandle and calls its static a method. A mismatched
         // target throws ClassCastException on save.
         case 0:
            ComponentActivity componentActivity = (ComponentActivity) this.target;
            bundle = ComponentActivity.b(componentActivity);
            break;
         default:
            bundle = SavedStateHandle.a((SavedStateHandle) this.target);
            break;
      }
      return bundle;
   }
}
