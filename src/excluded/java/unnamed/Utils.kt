package unnamed

import android.content.res.TypedArray
import android.graphics.Canvas
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

fun openAndRun(
    text: String,
): TextValue {
    return TextValue(text).resolve()
}

fun putUgEntry(
    code: Int,
    label: String,
    map: HashMap<String, Any?>,
    key: String,
) {
    // Overwrites any existing entry for key.
    map[key] = LabeledValue(code, label)
}
