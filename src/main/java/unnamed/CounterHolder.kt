package unnamed

import java.util.concurrent.atomic.AtomicInteger

/** The count of DispatchTask kind 10 actions queued and not yet finished. */
class CounterHolder(@JvmField val counter: AtomicInteger)
