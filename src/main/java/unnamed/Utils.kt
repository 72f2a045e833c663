/*
 * Small top-level helpers compiled into a JVM class named Utils. They cover string concatenation
 * through StringBuilder, Int and UInt arithmetic, map and iterator helpers, restoring a canvas and
 * closing resources. None of them keeps state.
 */
@file:JvmName("Utils")

package unnamed

import android.content.res.TypedArray
import android.graphics.Canvas
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

// The arguments are only checked for null.
fun checkAllNotNull(
    first: CharSequence,
    second: CharSequence,
    third: CharSequence,
) {
}

/**
 * Calls ErrorLog.report() only when value is non-null; null does nothing.
 */
fun throwIfNotNull(
    value: Any?,
) {
    if (value != null) {
        ErrorLog.report()
    }
}

/**
 * A null other is appended as the text null, so "a".concat(null) gives "anull".
 */
fun String.concat(
    other: String?,
): String {
    return StringBuilder(this).append(other).toString()
}

/**
 * Returns value minus one, so 5 gives 4 and -1 gives -2; zero throws NullPointerException.
 */
fun decrementChecked(
    value: Int,
): Int {
    if (value == 0) {
        throw NullPointerException()
    }
    return value - 1
}

fun lerpScaled(
    value: Float,
    offset: Float,
    factor: Float,
    base: Float,
): Float {
    // The value is shifted by offset, scaled, then moved by base: (3, 1, 2, 10) gives (3 - 1) * 2
    // + 10 = 14.
    return (value - offset) * factor + base
}

fun hashCombine(
    value: Int,
    baseHash: Int,
    multiplier: Int,
): Int {
    // An Int's hashCode is the Int itself, so (5, 7, 31) gives (7 + 5) * 31 = 372; large inputs
    // wrap on overflow.
    return (baseHash + value.hashCode()) * multiplier
}

fun sumOfFour(
    first: Int,
    second: Int,
    third: Int,
    fourth: Int,
): Int {
    // Int addition wraps on overflow, so Int.MAX_VALUE, 1, 0, 0 gives Int.MIN_VALUE.
    return first + second + third + fourth
}

fun plusUInt(
    uInt: UInt?,
    other: Int,
): UInt {
    // A null uInt throws NullPointerException. toUInt reinterprets the bits, so a negative other
    // subtracts through wraparound: 5u with -1 gives 5u + 4294967295u = 4u.
    return uInt!! + other.toUInt()
}

fun endInclusivePlus(
    range: IntRange,
    offset: Int,
): Int {
    // Uses the last bound as written, so 1..10 with 2 gives 12; an empty range such as 5..1 still
    // has 1, which gives 3.
    return range.endInclusive + offset
}

fun appendIntTo(
    value: Int,
    prefix: String,
): String {
    // The prefix comes first, whatever the parameter order: (7, "id") gives "id7".
    return StringBuilder(prefix).append(value).toString()
}

fun appendClassName(
    clazz: Class<*>,
    builder: StringBuilder,
): String {
    // Changes the caller's builder and returns its whole content. canonicalName is null for
    // anonymous and local classes, and is then appended as the text null.
    return builder.append(clazz.canonicalName).toString()
}

fun buildWithIntAndChar(
    prefix: String,
    i: Int,
    suffix: Char,
): String {
    // ("v", 2, 'x') gives "v2x".
    return StringBuilder(prefix).append(i).append(suffix).toString()
}

fun concatPair(
    first: String?,
    other: String?,
): String {
    // Null operands become the text null: (null, "x") gives "nullx".
    return first + other
}

fun concatThree(
    first: String,
    middle: String?,
    extra: String?,
): String {
    // Each null argument is appended as the text null.
    return StringBuilder(first).append(middle).append(extra).toString()
}

fun concatFive(
    first: String,
    middle1: String?,
    middle2: String?,
    middle3: String?,
    suffix: String?,
): String {
    return StringBuilder(first)
        .append(middle1).append(middle2).append(middle3).append(suffix).toString()
}

fun appendIntAndString(
    sb: StringBuilder,
    str: String?,
    num: Int,
): String {
    // The number goes before the string: a builder holding "x" with ("y", 3) gives "x3y", and the
    // builder itself is changed.
    return sb.append(num).append(str).toString()
}

fun appendTwoStrings(
    sb: StringBuilder,
    str: String?,
    str2: String?,
): String {
    // Changes the caller's builder and returns its whole content.
    return sb.append(str).append(str2).toString()
}

// The arguments are only checked for null.
fun newBuilderWithBlock(
    first: CharSequence,
    second: CharSequence,
    third: CharSequence,
    fourth: CharSequence,
    block: Function2<*, *, *>,
): StringBuilder {
    return StringBuilder()
}

fun newBuilderWithSuffix(
    first: CharSequence,
    second: CharSequence,
    third: CharSequence,
    block: Function2<*, *, *>,
    suffix: CharSequence?,
): StringBuilder {
    // Only suffix is appended; a null suffix gives a builder holding the text null.
    return StringBuilder().append(suffix)
}

fun buildMixed(
    first: String,
    middle1: Int,
    middle2: Int,
    middle3: String?,
    middle4: String?,
): StringBuilder {
    // The order is first, middle1, middle3, middle2, middle4, so ("a", 1, 2, "b", "c") gives
    // "a1b2c".
    return StringBuilder(first).append(middle1).append(middle3).append(middle2).append(middle4)
}

fun buildThree(
    first: String,
    middle1: String?,
    middle2: String?,
): StringBuilder {
    return StringBuilder(first).append(middle1).append(middle2)
}

fun buildFive(
    first: String,
    middle1: String?,
    middle2: String?,
    middle3: String?,
    suffix: String?,
): StringBuilder {
    return StringBuilder(first)
        .append(middle1).append(middle2).append(middle3).append(suffix)
}

fun putNewListLinked(
    map: LinkedHashMap<Any?, Any?>,
    key: Any?,
): ArrayList<Any?> {
    // Puts a new empty list under key, replacing any earlier value, and returns that same list, so
    // entries added to it later show in the map. Replacing a value in a LinkedHashMap keeps the
    // key's place in insertion order.
    return ArrayList<Any?>().also {
        map[key] = it
    }
}

fun putNewList(
    map: MutableMap<Any?, Any?>,
    key: Any?,
): ArrayList<Any?> {
    // Works the same as putNewListLinked for any MutableMap; iteration order is whatever that map
    // keeps.
    return ArrayList<Any?>().also {
        map[key] = it
    }
}

fun iteratorOf(iterable: Iterable<*>, function: Function1<*, *>): Iterator<*> {
    return iterable.iterator()
}

fun invokeWithSum(first: Int, second: Int, block: (Int) -> Any?) {
    // The block runs once with the sum, so (2, 3) passes 5; overflow wraps.
    block(first + second)
}

// The depth arguments are not used.
fun restoreCanvas(startDepth: Int, canvas: Canvas, saveCount: Int, endDepth: Int) {
    canvas.restoreToCount(saveCount)
}

/**
 * Exceptions thrown by close() reach the caller.
 */
fun closeQuietly(closeable: AutoCloseable) {
    if (closeable is AutoCloseable) {
        closeable.close()
    } else if (closeable is ExecutorService) {
        val service: ExecutorService = closeable
        if (service !== ForkJoinPool.commonPool()) {
            var terminated = service.isTerminated
            if (!terminated) {
                service.shutdown()
                var interrupted = false
                while (!terminated) {
                    try {
                        terminated = service.awaitTermination(1L, TimeUnit.DAYS)
                    } catch (e: InterruptedException) {
                        if (!interrupted) {
                            service.shutdownNow()
                            interrupted = true
                        }
                    }
                }

                // re-interrupt self
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    } else if (closeable is TypedArray) {
        closeable.recycle()
    } else if (closeable is MediaMetadataRetriever) {
        closeable.release()
    } else if (closeable is MediaDrm) {
        closeable.release()
    } else {
        throw IllegalArgumentException()
    }
}
