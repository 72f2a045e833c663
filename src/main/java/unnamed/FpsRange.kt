package unnamed

typealias FpsRange = android.util.Range<Int>
