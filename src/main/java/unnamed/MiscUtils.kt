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
    // A null argument passes none of these type checks and ends in IllegalArgumentException.
    if (closeable is AutoCloseable) {
        closeable.close()
        return
    }
    if (closeable is ExecutorService) {
        // The common pool is shared, so it is never shut down here.
        if (closeable !== ForkJoinPool.commonPool()) {
            var terminated = closeable.isTerminated
            if (!terminated) {
                closeable.shutdown()
                // Waits until the executor terminates. The first interrupt escalates to
                // shutdownNow and later ones are absorbed. The interrupt flag is restored
                // afterwards so callers still see it.
                var interrupted = false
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

fun concat(s: String, s1: String?): String {
    return StringBuilder(s).append(s1).toString()
}

/**
 * Converts a one-based value to a zero-based index; zero is rejected.
 */
fun toZeroBasedIndex(i: Int): Int {
    // Zero throws NullPointerException. Other values shift down by one: 1 gives 0, 5 gives 4, -1
    // gives -2.
    if (i == 0) {
        throw NullPointerException()
    }
    return i - 1
}

/**
 * For example, f=5, f1=2, f2=3, f3=1 gives (5 - 2) * 3 + 1 = 10.
 */
fun scaledOffset(f: Float, f1: Float, f2: Float, f3: Float): Float {
    return (f - f1) * f2 + f3
}

fun sum(i: Int, i1: Int, i2: Int, i3: Int): Int {
    return i + i1 + i2 + i3
}

fun hashStep(s: String, i: Int, i1: Int): Int {
    return (s.hashCode() + i) * i1
}

/**
 * The sum is done in signed Int and the bits are reinterpreted, so it wraps modulo 2^32. For
 * example, 0u with delta -1 gives 4294967295u.
 */
fun addToUInt(value: UInt, delta: Int): UInt {
    return (value.toInt() + delta).toUInt()
}

fun rangeEndPlus(range: IntRange, i: Int): Int {
    return range.endInclusive + i
}

/**
 * The config goes into combination, but combination1 is what gets added to the list. A fresh
 * combination is returned for the caller to fill next.
 */
fun addConfigAndNext(
    type: SurfaceConfig.ConfigType,
    size: SurfaceConfig.ConfigSize,
    combination: SurfaceCombination,
    list: ArrayList<SurfaceCombination>,
    combination1: SurfaceCombination
): SurfaceCombination {
    combination.addSurfaceConfig(SurfaceConfig.create(type, size))
    list.add(combination1)
    return SurfaceCombination()
}

fun addAndNext(list: ArrayList<SurfaceCombination>, combination: SurfaceCombination): SurfaceCombination {
    list.add(combination)
    return SurfaceCombination()
}

fun appendInt(i: Int, s: String): String {
    return StringBuilder(s).append(i).toString()
}

fun appendCanonicalName(c: Class<*>, builder: StringBuilder): String {
    builder.append(c.canonicalName)
    return builder.toString()
}

fun concatIntBetween(s: String, i: Int, s1: String?): String {
    return StringBuilder(s).append(i).append(s1).toString()
}

fun concatFragment(s: String, fragment: Fragment?, s1: String?): String {
    return StringBuilder(s).append(fragment).append(s1).toString()
}

/**
 * A null operand renders as "null", so (null, "a") gives "nulla".
 */
fun joinStrings(s: String?, s1: String?): String {
    return s + s1
}

fun concat3(s: String, s1: String?, s2: String?): String {
    return StringBuilder(s).append(s1).append(s2).toString()
}

fun appendWithChar(builder: StringBuilder, s: String?, c: Char): String {
    builder.append(s)
    builder.append(c)
    return builder.toString()
}

/**
 * The Int is appended before the string, the reverse of the parameter order. For example, s="x"
 * and i=3 append "3x".
 */
fun appendIntThen(builder: StringBuilder, s: String?, i: Int): String {
    builder.append(i)
    builder.append(s)
    return builder.toString()
}

fun appendTwo(builder: StringBuilder, s: String?, s1: String?): String {
    builder.append(s)
    builder.append(s1)
    return builder.toString()
}

fun startBuilder(s: String, s1: String?): StringBuilder {
    return StringBuilder(s).append(s1)
}

fun startBuilderWithTwo(s: String, s1: String?, s2: String?): StringBuilder {
    return StringBuilder(s).append(s1).append(s2)
}

/**
 * Any list already stored under the key is replaced, not merged.
 */
fun <K, V> putNewListLinked(map: LinkedHashMap<K, in ArrayList<V>>, key: K): ArrayList<V> {
    val list = ArrayList<V>()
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
 * Restores the canvas to save count i1 inside the marked finally region.
 */
fun restoreCanvasFinally(i: Int, canvas: Canvas, i1: Int, i2: Int) {
    InlineMarker.finallyStart(i)
    canvas.restoreToCount(i1)
    InlineMarker.finallyEnd(i2)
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
