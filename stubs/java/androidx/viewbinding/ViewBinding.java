// Stand-in for androidx.viewbinding (served only from Google's repository, which this build
// cannot reach): the members the generated binding uses.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
