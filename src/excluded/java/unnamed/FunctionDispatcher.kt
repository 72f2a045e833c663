/*
 * Adapts a one-argument function call to one of thirteen static helpers, chosen by the kind byte
 * fixed at construction. Each call passes the stored target and the incoming argument to the
 * helper for that kind, first casting both to the types that helper takes.
 */
package unnamed

import java.lang.reflect.Method
import java.util.ArrayList
import java.util.concurrent.CompletableFuture

import kotlin.collections.AbstractCollection
import kotlin.collections.AbstractMap
import kotlin.internal.jdk8.JDK8PlatformImplementations
import kotlin.io.TextStreamsKt
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlin.sequences.`SequencesKt___SequencesKt$minus$2`
import kotlin.sequences.`SequencesKt___SequencesKt$minus$3`
import kotlin.sequences.`SequencesKt___SequencesKt$minus$4`
import kotlin.text.`MatcherMatchResult$groups$1`

import kotlinx.coroutines.channels.BroadcastKt
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.FutureKt
import kotlinx.coroutines.internal.ExceptionsConstructorKt

class FunctionDispatcher(
    private val kind: Byte,
    private val target: Any
) : (Any?) -> Any? {
    /**
     * The byte is widened to Int, so kinds 0 to 11 pick their own branch and every other value,
     * negative ones included, falls to the TypeReference branch. A target or argument of the wrong
     * type throws ClassCastException at its cast.
     */
    override fun invoke(arg: Any?): Any? = when (kind.toInt()) {
        0 -> AbstractCollection.a(target as AbstractCollection<*>, arg)
        1 -> AbstractMap.a(target as AbstractMap<*, *>, arg as Map.Entry<*, *>)
        2 -> BroadcastKt.a(target as ReceiveChannel<*>, arg as Throwable)
        3 -> ExceptionsConstructorKt.e(target as Function1<*, *>, arg as Throwable)
        4 -> ExceptionsConstructorKt.d(target as Method, arg as Throwable)
        5 -> FutureKt.a(target as CompletableFuture<*>, arg as Throwable)
        // Neither value is cast here, so any pair reaches this helper unchecked.
        6 -> JDK8PlatformImplementations.a(target, arg)
        7 -> `MatcherMatchResult$groups$1`.b(target as `MatcherMatchResult$groups$1`, arg as Int)
        8 -> `SequencesKt___SequencesKt$minus$2`.a(target as Array<*>, arg)
        9 -> `SequencesKt___SequencesKt$minus$3`.a(target as Collection<*>, arg)
        10 -> `SequencesKt___SequencesKt$minus$4`.a(target as List<*>, arg)
        11 -> TextStreamsKt.a(target as ArrayList<*>, arg as String)
        else -> TypeReference.a(target as TypeReference, arg as KTypeProjection)
    }
}
