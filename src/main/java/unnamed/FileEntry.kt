package unnamed

import java.io.InputStream

/** One row of the /files.json listing. */
class FileEntry(
    val name: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
    val isDirectory: Boolean
)

/**
 * Orders a listing. Odd kinds (folders of the SAF, legacy and MediaStore storages) go by name;
 * even kinds (their files) newest first, then by name.
 */
class FileEntryComparator(private val kind: Int) : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int {
        if (kind % 2 == 0) {
            val byTime = b.lastModifiedMs.compareTo(a.lastModifiedMs)
            if (byTime != 0) return byTime
        }
        return a.name.compareTo(b.name, ignoreCase = true)
    }
}

/** A recording opened for download, with its size in bytes. */
class OpenedRecording(val stream: InputStream, val size: Long)
