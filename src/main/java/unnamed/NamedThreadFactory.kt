package unnamed

import java.util.concurrent.ThreadFactory

/** Names the threads of an executor by kind: 3 the night still captures, 4 the night metering analysis. */
class NamedThreadFactory(private val kind: Byte) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, if (kind.toInt() == 3) "NightCapture" else "NightAnalysis").apply { isDaemon = true }
}
