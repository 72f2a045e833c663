// Library-only kinds of unnamed.FrameHandler (src/main/java/unnamed/FrameHandler.kt): R8-renamed
// kotlinx.coroutines and kotlin.sequences lambdas that the app never reaches and that no public API
// spells.
package unnamed

import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlin.sequences.`SequencesKt___SequencesKt$minus$1`
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.future.FutureKt

            0x00 -> FutureKt.d(first as CompletableFuture<Any?>, second as Deferred<Any?>, value as Throwable?)
            0x01 -> HandlerContext.a(first as HandlerContext, second as DispatchTask, value as Throwable?)
            0x02 -> `SequencesKt___SequencesKt$minus$1`.a(first as Ref.BooleanRef, second, value)
