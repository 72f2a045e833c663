// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Keeps the state of owner.runSteps across suspensions, including the step iterator, current
 * state, index and resumed result.
 */
internal class OwnerContinuation(
    private val owner: Sequencer,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var iterator: Iterator<*>? = null
    var stepState: PipelineState? = null
    var index: Int = 0
    var result: Result<Any?>? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // The result is stored before re-entering, so runSteps reads it from here.
        this.result = result
        // The sign bit tells the owner that it is being resumed rather than called afresh.
        label = label or Int.MIN_VALUE
        return owner.runSteps(this)
    }
}
