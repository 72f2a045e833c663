/*
 * Value record of a path, size and modified time, compared by value.
 */
package unnamed

data class StoredFile(
    val path: String,
    val sizeBytes: Long,
    val modifiedMs: Long
)
