package unnamed

enum class DeleteResult { DELETED, NOT_FOUND, FAILED }

data class StorageUsage(val totalBytes: Long, val availableBytes: Long)

/** A recording in MediaStore: its row id and size. */
data class MediaEntry(val id: Long, val size: Long)

/** Recordings are the MP4 files the recorder writes. */
fun isRecordingFile(name: String): Boolean = name.endsWith(".mp4", ignoreCase = true)
