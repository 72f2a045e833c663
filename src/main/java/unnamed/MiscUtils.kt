/*
 * Top-level helpers, published to Java under the MiscUtils class name: a close helper that
 * switches on the argument's type, small arithmetic and index helpers, string builders that append
 * nullable values, map helpers and builders for camera surface combinations. The functions share
 * no state; each works only on its arguments and the objects passed in.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmName("MiscUtils")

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

/**
 * Closes or releases the given resource according to its type.
 */
fun closeCompat(closeable: AutoCloseable?) {
    // The parameter is typed AutoCloseable?, so every non-null argument takes this branch; a null
    // argument matches none of the branches below and ends at the IllegalArgumentException.
    if (closeable is AutoCloseable) {
        closeable.close()
        return
    }
    if (closeable is ExecutorService) {
        // The shared common pool is left running; any other executor is shut down and waited on.
        if (closeable !== ForkJoinPool.commonPool()) {
            var terminated = closeable.isTerminated
            if (!terminated) {
                closeable.shutdown()
                var interrupted = false
                // Waits in one-day slices until termination; the first interrupt escalates to
                // shutdownNow, and later interrupts just keep the wait going.
                while (!terminated) {
                    try {
                        terminated = closeable.awaitTermination(1L, TimeUnit.DAYS)
                    } catch (e: InterruptedException) {
                        if (!interrupted) {
                            closeable.shutdownNow()
                            interrupted = true
                        }
                    }
                }
                // The catch swallowed the interrupt, so the thread's interrupt flag is set again
                // for callers.
                if (interrupted) {
                    Thread.currentThread().interrupt()
                }
            }
        }
        return
    }
    if (closeable is TypedArray) {
        closeable.recycle()
        return
    }
    if (closeable is MediaMetadataRetriever) {
        closeable.release()
        return
    }
    if (closeable !is MediaDrm) {
        throw IllegalArgumentException()
    }
    closeable.release()
}

fun concat(prefix: String, value: String?): String {
    return StringBuilder(prefix).append(value).toString()
}

/**
 * Converts a one-based value to a zero-based index; zero is rejected.
 */
fun toZeroBasedIndex(i: Int): Int {
    if (i == 0) {
        throw NullPointerException()
    }
    // For example, 1 gives 0 and 5 gives 4; negative inputs pass through, so -1 gives -2.
    return i - 1
}

/**
 * For example, value=5, offset=2, scale=3, base=1 gives (5 - 2) * 3 + 1 = 10.
 */
fun scaledOffset(value: Float, offset: Float, scale: Float, base: Float): Float {
    return (value - offset) * scale + base
}

fun sum(first: Int, second: Int, third: Int, fourth: Int): Int {
    return first + second + third + fourth
}

fun hashStep(value: String, hash: Int, multiplier: Int): Int {
    // For example, a string with hashCode 10, hash=2 and multiplier=31 gives (10 + 2) * 31 = 372.
    return (value.hashCode() + hash) * multiplier
}

fun addToUInt(value: UInt, delta: Int): UInt {
    // The math runs on the Int bit pattern, so results wrap modulo 2^32; for example value=0u and
    // delta=-1 give 4294967295u.
    return (value.toInt() + delta).toUInt()
}

fun rangeEndPlus(range: IntRange, offset: Int): Int {
    // Uses the range's last bound as written, even for an empty range: 5..1 with offset 2 gives 3.
    return range.endInclusive + offset
}

fun addConfigAndNext(
    type: SurfaceConfig.ConfigType,
    size: SurfaceConfig.ConfigSize,
    combination: SurfaceCombination,
    list: ArrayList<SurfaceCombination>,
    combination1: SurfaceCombination
): SurfaceCombination {
    // The new config goes into combination, while combination1 is what gets appended to list; the
    // returned empty combination is for the caller to fill next.
    combination.addSurfaceConfig(SurfaceConfig.create(type, size))
    list.add(combination1)
    return SurfaceCombination()
}

fun addAndNext(list: ArrayList<SurfaceCombination>, combination: SurfaceCombination): SurfaceCombination {
    list.add(combination)
    return SurfaceCombination()
}

fun appendInt(value: Int, prefix: String): String {
    return StringBuilder(prefix).append(value).toString()
}

fun appendCanonicalName(clazz: Class<*>, builder: StringBuilder): String {
    // canonicalName is null for local and anonymous classes, and the builder then appends the text
    // null.
    builder.append(clazz.canonicalName)
    return builder.toString()
}

fun concatIntBetween(prefix: String, value: Int, suffix: String?): String {
    return StringBuilder(prefix).append(value).append(suffix).toString()
}

fun concatFragment(prefix: String, fragment: Fragment?, suffix: String?): String {
    return StringBuilder(prefix).append(fragment).append(suffix).toString()
}

fun joinStrings(first: String?, second: String?): String {
    // A null operand is rendered as the text null, so two nulls give nullnull.
    return first + second
}

fun concat3(prefix: String, first: String?, second: String?): String {
    return StringBuilder(prefix).append(first).append(second).toString()
}

fun appendWithChar(builder: StringBuilder, value: String?, suffix: Char): String {
    builder.append(value)
    builder.append(suffix)
    return builder.toString()
}

/**
 * The Int is appended before the string, the reverse of the parameter order. For example, text="x"
 * and number=3 append "3x".
 */
fun appendIntThen(builder: StringBuilder, text: String?, number: Int): String {
    builder.append(number)
    builder.append(text)
    return builder.toString()
}

fun appendTwo(builder: StringBuilder, first: String?, second: String?): String {
    builder.append(first)
    builder.append(second)
    return builder.toString()
}

fun startBuilder(prefix: String, value: String?): StringBuilder {
    return StringBuilder(prefix).append(value)
}

fun startBuilderWithTwo(prefix: String, first: String?, second: String?): StringBuilder {
    return StringBuilder(prefix).append(first).append(second)
}

fun <K, V> putNewListLinked(map: LinkedHashMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
    val list = ArrayList<V>()
    // Any list already stored under key is replaced; the returned list is the stored instance, so
    // adding to it fills the map entry.
    map.put(key, list)
    return list
}

fun <K, V> putNewList(map: MutableMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
    val list = ArrayList<V>()
    map.put(key, list)
    return list
}

fun <T> iteratorChecked(iterable: Iterable<T>, function: Function1<*, *>): Iterator<T> {
    return iterable.iterator()
}

/**
 * Restores the canvas to saveCount inside the marked finally region.
 */
fun restoreCanvasFinally(startDepth: Int, canvas: Canvas, saveCount: Int, endDepth: Int) {
    InlineMarker.finallyStart(startDepth)
    canvas.restoreToCount(saveCount)
    InlineMarker.finallyEnd(endDepth)
}

fun addConfigPair(
    type: SurfaceConfig.ConfigType,
    size: SurfaceConfig.ConfigSize,
    combination: SurfaceCombination,
    type1: SurfaceConfig.ConfigType,
    size1: SurfaceConfig.ConfigSize
) {
    combination.addSurfaceConfig(SurfaceConfig.create(type, size))
    combination.addSurfaceConfig(SurfaceConfig.create(type1, size1))
}
