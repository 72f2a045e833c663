/*
 * Four small helpers: a null check that sends non-null values to Failures.fail(), a normalized
 * StringValue factory, a noImpl() call followed by a new KotlinNothingValueException, and a map
 * put. The file-level suppression lets the file reference members that are not normally visible to
 * it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.content.res.TypedArray
import android.graphics.Canvas
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import androidx.camera.core.impl.SurfaceCombination
import androidx.camera.core.impl.SurfaceConfig
import androidx.fragment.app.Fragment
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.InlineMarker
import kotlinx.coroutines.flow.noImpl

/**
 * Null returns quietly. Any other value reaches Failures.fail().
 */
fun failIfNotNull(value: Any?) {
    if (value == null) {
        return
    }
    Failures.fail()
}

fun normalizedValue(s: String): StringValue {
    return StringValue(s).normalized()
}

fun noImplFailure(): KotlinNothingValueException {
    noImpl()
    return KotlinNothingValueException()
}

/**
 * s1 is the key, while i and s build the value. An existing entry under the same key is replaced.
 */
fun putEntry(i: Int, s: String, map: HashMap<String, CodeEntry>, s1: String) {
    map.put(s1, CodeEntry(i, s))
}
