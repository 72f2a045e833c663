/*
 * Continuation that holds the state of a suspended SessionTracker.process call in iterator,
 * current, index and label. On resume, invokeSuspend stores the result, sets the sign bit of label
 * and calls process again with itself.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class IteratorContinuation(
    @JvmField val owner: SessionTracker,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    @JvmField
    var iterator: Iterator<*>? = null

    @JvmField
    var current: ContinuationState? = null

    @JvmField
    var index: Int = 0

    // result passed to invokeSuspend
    @JvmField
    var result: Any? = null

    // state-machine label; the sign bit marks a resumed call
    @JvmField
    var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        label = label or
            Int.MIN_VALUE
        return owner.process(
            this
        )
    }
}
