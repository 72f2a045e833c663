/*
 * Serves recordings over HTTP, parses RTSP-style requests and decodes hex, and which of these an
 * instance can do depends on its constructor, because each method casts the untyped fields owner
 * and store to the types it needs. The service/log constructor supplies a StreamingService and a
 * (String) -> Unit activity logger for handleRequest and serveFileRequest. The stream constructor
 * supplies a BufferedInputStream and a reusable line buffer for readRequest and readLine, and
 * variant 7 builds the table decodeHex reads. handleRequest routes /files, /files.json and
 * /files/… paths, handing the last kind to serveFileRequest. Listing, download and delete each
 * pick a storage back end in the same order: a document tree when
 * CameraRecordingUtils.recordingFolder returns one, MediaStore on Android Q and later, and the
 * local recordings directory otherwise.
 */
package unnamed

import android.content.ContentUris
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import com.github.sysaza.androidipcamera.StreamingService
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Holds no state beyond owner and store; calling a method on an instance built by a constructor
 * that stored other types there fails that method's `as` cast with ClassCastException.
 */
class RecordingServer {

    /**
     * Holds the service, the input stream, the encode table, a map or a Rect, depending on the
     * constructor; handleRequest and serveFileRequest read it as a StreamingService, readRequest
     * and readLine as a BufferedInputStream.
     */
    @JvmField
    var owner: Any? = null

    /**
     * decodeHex reads it as the 128-entry decode table, readLine as its line buffer and
     * serveFileRequest as the activity-log callback.
     */
    @JvmField
    var store: Any? = null

    /**
     * Builds paired values by variant: 7 prepares the tables decodeHex needs, 8 two empty
     * HashMaps, and any other value two empty Rects.
     */
    constructor(variant: Byte) {
        when (variant.toInt()) {
            7 -> {
                // Lower-case hex digits; the decode table also accepts upper case.
                this.owner = byteArrayOf(
                    0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
                    0x61, 0x62, 0x63, 0x64, 0x65, 0x66
                )
                // One slot per 7-bit character code; slots left at -1 mark characters with no
                // digit value, which decodeHex detects through a negative result.
                val decodeTable = ByteArray(128) { -1 }
                this.store = decodeTable
                val encodeTable = this.owner as ByteArray
                // Maps each encode byte back to its position, so the byte at index 10 of the
                // encode table decodes to 10.
                encodeTable.forEachIndexed { index, encodeTableByte ->
                    decodeTable[encodeTableByte.toInt()] = index.toByte()
                }
                decodeTable[65] = decodeTable[97]
                decodeTable[66] = decodeTable[98]
                decodeTable[67] = decodeTable[99]
                decodeTable[68] = decodeTable[100]
                decodeTable[69] = decodeTable[101]
                decodeTable[70] = decodeTable[102]
            }
            8 -> {
                this.owner = HashMap<Any, Any>()
                this.store = HashMap<Any, Any>()
            }
            else -> {
                this.owner = Rect()
                this.store = Rect()
            }
        }
    }

    /**
     * Used for serving recordings: service must be a StreamingService and activityLog a (String)
     * -> Unit, since the request handlers cast them that way.
     */
    constructor(service: Any, activityLog: Any) {
        owner = service
        store = activityLog
    }

    /**
     * Used for request parsing; 256 is only the buffer's starting capacity, and it grows up to the
     * line limit readLine enforces.
     */
    constructor(input: BufferedInputStream) {
        owner = input
        this.store = ByteArrayOutputStream(256)
    }

    /**
     * Stores view in store and owner in owner, the reverse of the argument order.
     */
    constructor(view: View, owner: Any) {
        store = view
        this.owner = owner
    }

    /**
     * Leaves both fields null, so any method called on such an instance fails its cast.
     */
    constructor()

    /**
     * Decodes [length] hex characters of [data], starting at index 1.
     */
    fun decodeHex(length: Int, data: String): ByteArray? {
        val decodeTable = this.store as ByteArray
        // Precondition: length is non-negative and data holds at least length characters after
        // index 0; otherwise IndexOutOfBoundsException is thrown.
        if (length >= 0) {
            val available = data.length - length
            var pos = 1
            // Example: a 5-character data with length 4 gives available 1, so decoding reads
            // indexes 1 to 4 into 2 bytes.
            if (1 <= available) {
                // An odd length cannot be split into character pairs; Errors.raise is called and
                // null returned.
                if (length and 1 == 0) {
                    val count = length ushr 1
                    val out = ByteArray(count)
                    for (index in 0 until count) {
                        val next = pos + 1
                        // Characters are taken in pairs: the first supplies the high four bits,
                        // the second the low four.
                        val high = decodeTable[data[pos].code]
                        pos += 2
                        val value = (high.toInt() shl 4) or decodeTable[data[next].code].toInt()
                        // Any -1 table entry makes the combined value negative: a bad high digit
                        // gives -16 or lower before the OR, and a bad low digit ORs in all one
                        // bits, e.g. high 1 and low -1 give (1 shl 4) or -1 = -1.
                        if (value < 0) {
                            Errors.raise("invalid characters encountered in Hex string")
                            return null
                        }
                        out[index] = value.toByte()
                    }
                    return out
                }
                Errors.raise("a hexadecimal encoding must have an even number of characters")
                return null
            }
        }
        // Reached for a negative length or a string too short to hold length characters after
        // index 0.
        throw IndexOutOfBoundsException("invalid offset and/or length specified")
    }

    /**
     * Handles the recordings page (GET /files), the directory listing JSON
     * (GET /files.json) and requests for single entries under /files/.
     * Returns false when the path is not one of these.
     */
    @Throws(IOException::class, JSONException::class)
    fun handleRequest(
        method: String, path: String, target: String, headers: ArrayList<String>,
        writer: PrintWriter, stream: OutputStream
    ): Boolean {
        // Requires the service/log constructor; the cast runs before the path check, so even
        // unrelated paths need a StreamingService owner.
        val service = owner as StreamingService
        val isFilesPage = path == "/files"
        // Returning false lets the caller try other handlers; every accepted path writes a
        // response and yields true.
        if (!(isFilesPage || path == "/files.json" || path.startsWith("/files/"))) return false
        if (path == "/files") {
            if (method != "GET") {
                writer.print("HTTP/1.1 405 Method Not Allowed\r\nAllow: GET\r\nConnection: close\r\n\r\n")
                writer.flush()
                return true
            }
            // Falls back to a small inline page if the files.html asset cannot be opened or read.
            val html = try {
                service.assets.open("files.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (e: Exception) {
                "<!DOCTYPE html><html><body><h1>Recordings</h1><p>Error loading interface.</p></body></html>"
            }

            // Content-Length must count UTF-8 bytes, not characters, so it is taken from the
            // encoded array.
            val bytes = html.toByteArray(Charsets.UTF_8)
            writer.print("HTTP/1.1 200 OK\r\n")
            writer.print("Content-Type: text/html; charset=utf-8\r\n")
            writer.print("Content-Length: ${bytes.size}\r\n")
            writer.print("Cache-Control: no-store\r\n")
            writer.print("Connection: close\r\n\r\n")
            // Header text is flushed through writer before the body goes to stream, so buffered
            // headers are not emitted after the body.
            writer.flush()
            stream.write(bytes)
            stream.flush()
            return true
        }
        if (path == "/files.json") {
            if (method != "GET") {
                writer.print("HTTP/1.1 405 Method Not Allowed\r\nAllow: GET\r\nConnection: close\r\n\r\n")
                writer.flush()
                return true
            }
            // A target that Uri cannot parse is treated like a missing dir parameter and passed on
            // as null.
            val dirParam = try {
                Uri.parse(target).getQueryParameter("dir")
            } catch (e: Exception) {
                null
            }
            // A null result from normalizeRelativePath is answered with 400 invalid_path; a
            // non-null result is later echoed back as path.
            val raw = CameraRecordingUtils.normalizeRelativePath(dirParam) ?: run {
                writer.print("HTTP/1.1 400 Bad Request\r\nContent-Type: application/json\r\nConnection: close\r\n\r\n")
                writer.print("{\"error\":\"invalid_path\"}")
                writer.flush()
                return true
            }
            val jsonArr = JSONArray()
            // The already normalized value is normalized again; if that returns null the listing
            // is empty rather than an error.
            val rel = CameraRecordingUtils.normalizeRelativePath(raw)
            val items: List<FileEntry> = when {
                rel == null -> emptyList()
                // Document tree back end: subfolders and files come from findFolder's result, and
                // a folder that is missing or fails to list gives an empty listing.
                CameraRecordingUtils.recordingFolder(service) != null -> {
                    val root = CameraRecordingUtils.findFolder(service, rel)
                    if (root == null) emptyList() else
                        try {
                            val arr = root.listFiles()
                            val dirs = arr.filter { it.isDirectory }
                                .mapNotNull { d ->
                                    val n = d.name
                                    // Entries with null or blank names are dropped; a failing
                                    // lastModified or length call for one entry falls back to 0.
                                    if (n.isNullOrBlank()) null else FileEntry(
                                        n, 0L,
                                        try { d.lastModified() } catch (e: Exception) { 0L },
                                        true
                                    )
                                }
                                .sortedWith(FileEntryComparator(1))
                            val files = arr.filter { it.isFile }
                                .mapNotNull { f ->
                                    val n = f.name
                                    if (n.isNullOrBlank()) null else FileEntry(
                                        n,
                                        try { f.length() } catch (e: Exception) { 0L },
                                        try { f.lastModified() } catch (e: Exception) { 0L },
                                        false
                                    )
                                }
                                .sortedWith(FileEntryComparator(2))
                            // Folders come before files, and each group is sorted by its own
                            // FileEntryComparator selector.
                            dirs + files
                        } catch (e: Exception) { emptyList() }
                }
                // Back end on Q and later: folders are not queried directly but inferred from the
                // RELATIVE_PATH of recordings below the requested path.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    val root = "Movies/AndroidIPCamera".trimEnd(*charArrayOf('/'))
                    // An empty rel lists the root itself; rel "trips" gives fullPath
                    // Movies/AndroidIPCamera/trips.
                    val fullPath = if (rel.isEmpty()) root else "$root/$rel"
                    val folderMap = LinkedHashMap<String, Long>()
                    val fileList = ArrayList<FileEntry>()
                    try {
                        // The LIKE pattern only filters by prefix, so it also matches sibling
                        // folders sharing that prefix; rows still marked IS_PENDING are excluded,
                        // and exact matching happens in the loop.
                        service.contentResolver.query(
                            CameraRecordingUtils.checkRecordingsUri(),
                            arrayOf(
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.MediaColumns.DATE_MODIFIED,
                                MediaStore.MediaColumns.RELATIVE_PATH
                            ),
                            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.IS_PENDING}=0",
                            arrayOf("$root%"), null
                        )?.use { cur ->
                            val nIdx = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                            val sIdx = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                            val dIdx = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                            val pIdx = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                            while (cur.moveToNext()) {
                                // Rows without a relative path or name are skipped; the trailing
                                // slash is trimmed so paths compare exactly.
                                val relPath = cur.getString(pIdx)?.trimEnd(*charArrayOf('/')) ?: continue
                                // Keeps only rows in fullPath or a folder under it, dropping
                                // siblings such as a folder named trips2 that the LIKE prefix let
                                // through.
                                if (relPath != fullPath && !relPath.startsWith("$fullPath/")) continue
                                val name = cur.getString(nIdx) ?: continue
                                // DATE_MODIFIED is in seconds, while the JSON reports
                                // milliseconds.
                                val lm = cur.getLong(dIdx) * 1000L
                                if (relPath == fullPath) {
                                    fileList.add(FileEntry(name, cur.getLong(sIdx), lm, false))
                                } else {
                                    // A deeper row contributes only the first segment below
                                    // fullPath: Movies/AndroidIPCamera/trips/day1/clips with
                                    // fullPath …/trips yields day1.
                                    val direct = relPath.removePrefix("$fullPath/").substringBefore('/')
                                    if (direct.isNotEmpty()) {
                                        // A folder's time is the newest modification of any
                                        // recording beneath it, so folders holding no recordings
                                        // never appear.
                                        folderMap[direct] = maxOf(folderMap[direct]
                                            ?: 0L, lm)
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failed query is logged, and whatever was collected before the failure
                        // is still returned.
                        Log.w("RecordingsHelper", "list($rel) failed: ${e.message}")
                    }
                    val dirs = folderMap.map { (n, lm) -> FileEntry(n, 0L, lm, true) }
                        .sortedWith(FileEntryComparator(5))
                    dirs + fileList.sortedWith(FileEntryComparator(6))
                }
                else -> {
                    // Local back end: the recordings directory or rel resolved under it; a null
                    // from listFiles or an exception gives an empty listing.
                    val arr = try {
                        val dir = if (rel.isEmpty()) CameraRecordingUtils.getLocalRecordingsDir()
                            else File(CameraRecordingUtils.getLocalRecordingsDir(), rel)
                        dir.listFiles()
                    } catch (e: Exception) { null }
                    if (arr == null) emptyList() else {
                        val dirs = arr.filter { it.isDirectory }
                            .map { FileEntry(it.name, 0L, it.lastModified(), true) }
                            .sortedWith(FileEntryComparator(3))
                        val files = arr.filter { it.isFile }
                            .map { FileEntry(it.name, it.length(), it.lastModified(), false) }
                            .sortedWith(FileEntryComparator(4))
                        dirs + files
                    }
                }
            }
            // Each entry becomes an object with name, isDirectory, sizeBytes (0 for folders) and
            // lastModifiedMs.
            for (it in items) {
                jsonArr.put(JSONObject().apply {
                    put("name", it.name); put("isDirectory", it.isDirectory)
                    put("sizeBytes", it.sizeBytes); put("lastModifiedMs", it.lastModifiedMs)
                })
            }
            // The folder label is the document tree's name when a tree URI saved in preferences
            // resolves to one, and the fixed folder text otherwise.
            val uriStr = PreferenceManager.getDefaultSharedPreferences(service).getString("recording_storage_uri", null)
            val treeUri = if (!uriStr.isNullOrBlank()) try { Uri.parse(uriStr) } catch (e: Exception) { null } else null
            val displayFolder = if (treeUri != null) try {
                DocumentFile.fromTreeUri(service, treeUri)?.name
            } catch (e: Exception) { null } ?: "Movies/AndroidIPCamera" else "Movies/AndroidIPCamera"
            val resp = JSONObject().apply {
                put("folder", displayFolder); put("path", raw); put("entries", jsonArr)
            }
            // No Content-Length is sent; the body ends when the connection closes.
            writer.print("HTTP/1.1 200 OK\r\n")
            writer.print("Content-Type: application/json\r\n")
            writer.print("Cache-Control: no-store\r\n")
            writer.print("Connection: close\r\n\r\n")
            writer.print(resp.toString())
            writer.flush()
            return true
        }
        // Any other /files/ path is a single-entry request, which also requires store to hold the
        // activity-log callback.
        serveFileRequest(method, path, headers, writer, stream)
        return true
    }

    /**
     * Returns null when the stream ends before a request line, InterleavedFrameSkipped after
     * discarding one binary frame, or RequestReceived with the parsed request; malformed input
     * raises RequestParseException, and a stream ending inside a frame payload, the headers or the
     * body raises EOFException.
     */
    @Throws(IOException::class)
    fun readRequest(): ReadResult? {
        // Requires the stream constructor.
        val input = owner as BufferedInputStream
        // Blank lines before the request line are skipped; a '$' starts an interleaved
        // binary frame, which is consumed and reported on its own.
        var c: Int
        do {
            c = input.read()
            if (c < 0) return null
            if (c == '$'.code) {
                // The frame header is a channel byte and a two-byte big-endian length; hi 0x01 and
                // lo 0x2C give 300 payload bytes to discard.
                val channel = input.read()
                val hi = input.read()
                val lo = input.read()
                // A stream ending inside the four-byte header returns null like a clean close,
                // while one ending inside the payload throws.
                if (channel < 0 || hi < 0 || lo < 0) return null
                var remaining = (hi shl 8) or lo
                while (remaining > 0) {
                    if (input.read() < 0) throw EOFException(
                        "Connection closed inside interleaved frame"
                    )
                    remaining--
                }
                // Only one frame is consumed per call; the caller calls again for the next
                // message.
                return InterleavedFrameSkipped()
            }
        } while (c == '\n'.code || c == '\r'.code)
        // The first non-blank byte has already been read, so it is passed in as the line's first
        // byte.
        val requestLine = readLine(c) ?: return null
        val parts = requestLine.trim().split(*charArrayOf(' ')).filter { it.isNotEmpty() }
        // Requires exactly three tokens with the third starting with RTSP/; runs of spaces between
        // tokens are tolerated because empty tokens are filtered out.
        if (parts.size != 3 || !parts[2].startsWith("RTSP/")) {
            throw RequestParseException("Malformed request line")
        }
        // Insertion-ordered; names are lower-cased with Locale.US so lookups such as
        // content-length ignore case, and a repeated name keeps its first position but only its
        // last value.
        val headers = LinkedHashMap<String, String>()
        var lastName: String? = null
        while (true) {
            val line = readLine() ?: throw EOFException(
                "Connection closed inside request headers"
            )
            if (line.isEmpty()) break
            // A line starting with space or tab continues the previous header and is appended
            // after one space; a continuation before any header is malformed.
            if (line[0] == ' ' || line[0] == '\t') {
                val prev = lastName ?: throw RequestParseException("Malformed header")
                headers[prev] = headers[prev] + " " + line.trim()
                continue
            }
            // Checked before adding, so there are at most 64 entries; once 64 exist, even a
            // repeated name is rejected.
            if (headers.size >= 64) throw RequestParseException("Too many headers")
            val colon = line.indexOf(':')
            // No colon, or a colon at index 0, means there is no header name.
            if (colon <= 0) throw RequestParseException("Malformed header")
            val name = line.substring(0, colon).trim().lowercase(Locale.US)
            lastName = name
            headers[name] = line.substring(colon + 1).trim()
        }
        // A missing Content-Length means no body; a value that is present but not an Int is
        // rejected instead of being read as 0.
        val contentLength = headers["content-length"]?.toIntOrNull()
            ?: if (headers.containsKey("content-length")) {
                throw RequestParseException("Invalid Content-Length")
            } else 0
        // Bodies are limited to 64 KiB.
        if (contentLength < 0 || contentLength >= 64 * 1024 + 1) {
            throw RequestParseException("Request body too large")
        }
        // Accepted sizes are 0 through 65536; read may return fewer bytes than asked, so the loop
        // advances offset until all contentLength bytes are in.
        val body = ByteArray(contentLength)
        var offset = 0
        while (offset < contentLength) {
            val n = input.read(body, offset, contentLength - offset)
            if (n < 0) throw EOFException("Connection closed inside request body")
            offset += n
        }
        // The method is upper-cased, while the URI and version tokens are kept as sent.
        return RequestReceived(
            HttpRequest(
                parts[0].uppercase(Locale.US), parts[1], parts[2],
                headers, body
            )
        )
    }

    /**
     * Reads one line (up to '\n', without a trailing '\r') as ISO-8859-1, starting
     * with [firstByte] if it is not negative.
     */
    @Throws(IOException::class)
    fun readLine(firstByte: Int = -1): String? {
        // Requires the stream constructor; store is a shared buffer reset on every call, and each
        // returned String is built from a copy of its bytes.
        val input = owner as BufferedInputStream
        val buffer = store as ByteArrayOutputStream
        buffer.reset()

        // firstByte lets readRequest pass in the byte it consumed while skipping blank lines; -1
        // means start with a fresh read.
        var c = if (firstByte >= 0) firstByte else input.read()
        while (c >= 0) {
            if (c == '\n'.code) {
                val bytes = buffer.toByteArray()
                // Only one trailing CR is dropped; a bare CRLF returns an empty string, which ends
                // the header block in readRequest.
                val contentLength = if (bytes.isNotEmpty() && bytes.last().toInt() == '\r'.code) {
                    bytes.size - 1
                } else bytes.size
                // ISO-8859-1 maps each byte to exactly one char, so any byte sequence decodes
                // without loss.
                return String(bytes, 0, contentLength, StandardCharsets.ISO_8859_1)
            }
            // The limit counts bytes stored before the newline, CR included; once 8192 bytes are
            // stored, any further non-newline byte fails.
            if (buffer.size() >= MAX_LINE_LENGTH) throw RequestParseException("Line too long")
            buffer.write(c)
            c = input.read()
        }
        return null // Stream ended before a line break.
    }

    /**
     * Serves GET and HEAD of a single recording under /files/ (with byte ranges) and
     * DELETE of a recording or folder there; other methods get 405.
     */
    fun serveFileRequest(
        method: String,
        path: String,
        headers: ArrayList<String>,
        writer: PrintWriter,
        stream: OutputStream
    ) {
        // Requires the service/log constructor: store is the activity-log callback and owner the
        // StreamingService.
        @Suppress("UNCHECKED_CAST")
        val writeActivity = this.store as (String) -> Unit
        val service = this.owner as StreamingService
        // Uri.decode turns percent escapes back into characters before validation; a decoding
        // failure becomes null and leads to 400.
        val displayName = try {
            Uri.decode(path.removePrefix("/files/"))
        } catch (e: Exception) {
            null
        }
        val normalizedPath = CameraRecordingUtils.normalizeRelativePath(displayName)
        // Null or empty means the path did not normalize; a bare /files/ also ends here.
        if (normalizedPath.isNullOrEmpty()) {
            writer.print(
                "HTTP/1.1 400 Bad Request\r\n" +
                    "Content-Type: text/plain\r\n" +
                    "Connection: close\r\n" +
                    "\r\n" +
                    "Invalid file name\r\n"
            )
            writer.flush()
            return
        }
        // The last path segment becomes the file name offered in Content-Disposition.
        val fileName = normalizedPath.substringAfterLast('/')

        // DELETE /files/<path> removes a recording file or a folder with its contents.
        if (method == "DELETE") {
            // normalizedPath is normalized once more; a null or empty result there is reported as
            // NOT_FOUND.
            val target = CameraRecordingUtils.normalizeRelativePath(normalizedPath)
            val deleteResult = if (target.isNullOrEmpty()) {
                DeleteResult.NOT_FOUND
            } else if (CameraRecordingUtils.recordingFolder(service) != null) {
                try {
                    val f = CameraRecordingUtils.findFile(service, target)
                    when {
                        f == null -> DeleteResult.NOT_FOUND
                        CameraRecordingUtils.deleteRecursively(f) -> DeleteResult.DELETED
                        else -> DeleteResult.FAILED
                    }
                } catch (e: Exception) {
                    DeleteResult.FAILED
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // A matching media entry is treated as a single file and deleted by its id.
                val item = CameraRecordingUtils.findMediaEntry(service, target)
                if (item != null) {
                    val u =
                        ContentUris.withAppendedId(CameraRecordingUtils.checkRecordingsUri(), item.id)
                    val deleted = try {
                        service.contentResolver.delete(u, null, null) > 0
                    } catch (e: Exception) {
                        Log.w("RecordingsHelper", "delete($target) failed: ${e.message}")
                        false
                    }
                    if (deleted) DeleteResult.DELETED else DeleteResult.FAILED
                } else {
                    // Not a file -- maybe it's a folder. Scan MediaStore for all files whose
                    // RELATIVE_PATH starts with Movies/AndroidIPCamera/<folder>/ and delete them.
                    val root = "Movies/AndroidIPCamera"
                    // Target trips gives fullPath Movies/AndroidIPCamera/trips; the loop again
                    // rejects LIKE matches from sibling folders with the same prefix.
                    val fullPath = "${root.trimEnd(*charArrayOf('/'))}/$target"
                    val uris = mutableListOf<Long>()
                    try {
                        service.contentResolver.query(
                            CameraRecordingUtils.checkRecordingsUri(),
                            arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH),
                            "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND " +
                                "${MediaStore.MediaColumns.IS_PENDING}=0",
                            arrayOf("$fullPath%"), null
                        )?.use { cur ->
                            val idIdx = cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                            val pIdx = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                            while (cur.moveToNext()) {
                                val relPath = cur.getString(pIdx)?.trimEnd(*charArrayOf('/')) ?: continue
                                if (relPath == fullPath || relPath.startsWith("$fullPath/")) {
                                    uris.add(cur.getLong(idIdx))
                                }
                            }
                        }
                        // No matching rows means no such folder, so the result is NOT_FOUND.
                        if (uris.isEmpty()) DeleteResult.NOT_FOUND else {
                            var anyFailed = false
                            // Every id is attempted even after a failure; a single failure makes
                            // the result FAILED although the other items may already be gone.
                            for (id in uris) {
                                val u = ContentUris.withAppendedId(CameraRecordingUtils.checkRecordingsUri(), id)
                                val deleted = try {
                                    service.contentResolver.delete(u, null, null) > 0
                                } catch (e: Exception) {
                                    Log.w("RecordingsHelper", "delete folder($target) item $id failed: ${e.message}")
                                    false
                                }
                                if (!deleted) anyFailed = true
                            }
                            if (anyFailed) DeleteResult.FAILED else DeleteResult.DELETED
                        }
                    } catch (e: Exception) {
                        Log.w("RecordingsHelper", "delete folder($target) query failed: ${e.message}")
                        DeleteResult.FAILED
                    }
                }
            } else {
                try {
                    // Local back end: a file is deleted directly and a folder with
                    // deleteRecursively; a path that is neither gives NOT_FOUND.
                    val f = File(CameraRecordingUtils.getLocalRecordingsDir(), target)
                    when {
                        f.isFile -> if (f.delete()) DeleteResult.DELETED else DeleteResult.FAILED
                        f.isDirectory -> if (f.deleteRecursively()) DeleteResult.DELETED else DeleteResult.FAILED
                        else -> DeleteResult.NOT_FOUND
                    }
                } catch (e: Exception) {
                    DeleteResult.FAILED
                }
            }
            val deleteStatus = when (deleteResult) {
                DeleteResult.DELETED -> "200 OK"
                DeleteResult.FAILED -> "500 Internal Server Error"
                DeleteResult.NOT_FOUND -> "404 Not Found"
            }
            val deleteBody = when (deleteResult) {
                DeleteResult.DELETED -> "{\"deleted\":true}"
                DeleteResult.FAILED -> "{\"error\":\"delete_failed\"}"
                DeleteResult.NOT_FOUND -> "{\"error\":\"not_found\"}"
            }
            // Each outcome is recorded through the activity callback before the response is
            // written.
            writeActivity("DELETE /files/$normalizedPath -> $deleteStatus")
            writer.print("HTTP/1.1 $deleteStatus\r\n")
            writer.print(
                "Content-Type: application/json\r\n" +
                    "Connection: close\r\n" +
                    "\r\n"
            )
            writer.print(deleteBody)
            writer.flush()
            return
        }

        // Only GET and HEAD go on to open the recording; the 405 still lists DELETE because it was
        // handled above.
        if (method != "GET" && method != "HEAD") {
            writer.print(
                "HTTP/1.1 405 Method Not Allowed\r\n" +
                    "Allow: GET, HEAD, DELETE\r\n" +
                    "Connection: close\r\n" +
                    "\r\n"
            )
            writer.flush()
            return
        }

        val target = CameraRecordingUtils.normalizeRelativePath(normalizedPath)
        // Each back end yields the opened stream with its size, or null when nothing is found or
        // opening fails, and every null becomes 404.
        val recording: OpenedRecording? = if (target.isNullOrEmpty()) {
            null
        } else if (CameraRecordingUtils.recordingFolder(service) != null) {
            try {
                // Folders are excluded, so a path naming a folder is answered as not found.
                val document = CameraRecordingUtils.findFile(service, target)?.takeIf { it.isFile }
                if (document == null) null else {
                    val input = service.contentResolver.openInputStream(document.uri)
                    if (input == null) null else {
                        var reported = 0L
                        try {
                            reported = document.length()
                        } catch (e: Exception) {
                        }
                        // If the document reports no positive length, available() on the opened
                        // stream is used as the size; otherwise length is queried a second time.
                        val size = if (reported <= 0L) {
                            input.available().toLong()
                        } else {
                            try { document.length() } catch (e: Exception) { 0L }
                        }
                        OpenedRecording(input, size)
                    }
                }
            } catch (e: Exception) {
                null
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val item = CameraRecordingUtils.findMediaEntry(service, target)
            if (item == null) null else {
                val uri = ContentUris.withAppendedId(CameraRecordingUtils.checkRecordingsUri(), item.id)
                try {
                    val input = service.contentResolver.openInputStream(uri)
                    if (input == null) null else {
                        // A non-positive MediaStore size also falls back to available() on the
                        // opened stream.
                        OpenedRecording(input, if (item.size <= 0L) input.available().toLong() else item.size)
                    }
                } catch (e: Exception) {
                    Log.w("RecordingsHelper", "open($target) failed: ${e.message}")
                    null
                }
            }
        } else {
            try {
                // Only regular files are served; anything else under that path gives 404.
                val file = File(CameraRecordingUtils.getLocalRecordingsDir(), target).takeIf { it.isFile }
                if (file != null) OpenedRecording(FileInputStream(file), file.length()) else null
            } catch (e: Exception) {
                null
            }
        }

        if (recording == null) {
            writer.print(
                "HTTP/1.1 404 Not Found\r\n" +
                    "Content-Type: text/plain\r\n" +
                    "Connection: close\r\n" +
                    "\r\n" +
                    "Not Found\r\n"
            )
            writer.flush()
            return
        }

        try {
            // The raw Range value, or null when the header is absent, is interpreted against the
            // total size by CryptoUtils.parseRangeHeader.
            val rangeHeader = parseRangeHeader(headers)
            when (val range = CryptoUtils.parseRangeHeader(rangeHeader, recording.size)) {
                is RangeUnsatisfiable -> {
                    // An unsatisfiable range gets 416 with the total size and no body; the stream
                    // is still closed in finally.
                    writer.print("HTTP/1.1 416 Range Not Satisfiable\r\n")
                    writer.print("Content-Range: bytes */${recording.size}\r\n")
                    writer.print("Accept-Ranges: bytes\r\n")
                    writer.print("Content-Length: 0\r\n")
                    writer.print("Connection: close\r\n")
                    writer.print("\r\n")
                    writer.flush()
                }
                else -> {
                    // Any result other than PartialRange, including one for a missing header,
                    // serves the whole file.
                    val partial = range as? PartialRange
                    // bytes=100-199 on a 1000-byte recording gives offset 100, length 100 and
                    // Content-Range bytes 100-199/1000; without a range, offset is 0 and length
                    // 1000.
                    val offset = partial?.range?.start ?: 0L
                    val length = partial?.range
                        ?.let { it.endInclusive - it.start + 1 }
                        ?: recording.size

                    // .mp4 recordings are shown inline as video/mp4; anything else is
                    // offered as a download.
                    val isMp4 = normalizedPath.endsWith(".mp4", ignoreCase = true)
                    val disposition = if (isMp4) "inline" else "attachment"
                    val contentType = if (isMp4) "video/mp4" else "application/octet-stream"
                    if (partial != null) {
                        writer.print("HTTP/1.1 206 Partial Content\r\n")
                        writer.print("Content-Range: bytes ${offset}-${partial.range.endInclusive}/${recording.size}\r\n")
                    } else {
                        writer.print("HTTP/1.1 200 OK\r\n")
                    }
                    writer.print("Content-Type: $contentType\r\n")
                    writer.print("X-Content-Type-Options: nosniff\r\n")
                    writer.print("Accept-Ranges: bytes\r\n")
                    writer.print("Content-Length: $length\r\n")
                    // Double quotes are removed from the name so it cannot close the quoted
                    // filename parameter early.
                    writer.print("Content-Disposition: $disposition; filename=\"${fileName.replace("\"", "")}\"\r\n")
                    writer.print("Connection: close\r\n")
                    writer.print("\r\n")
                    writer.flush()
                    // HEAD receives the same headers, including Content-Length, but no body.
                    if (method != "HEAD") {
                        recording.stream.use { input ->
                            var remaining = offset
                            if (remaining > 0L) {
                                val probe = ByteArray(16384)
                                while (remaining > 0L) {
                                    // skip may return 0 before the end, so a bounded read into
                                    // probe is used to advance; only read returning -1 counts as
                                    // end of stream.
                                    val skipped = input.skip(remaining)
                                    if (skipped > 0L) {
                                        remaining -= skipped
                                        continue
                                    }
                                    val read = input.read(probe, 0, minOf(16384L, remaining).toInt())
                                    if (read == -1) throw IOException(
                                        "Recording ended before the requested range"
                                    )
                                    remaining -= read.toLong()
                                }
                            }
                            var remainingBody = length
                            val buffer = ByteArray(16384)
                            // Copies exactly length bytes in chunks of up to 16384, so a range
                            // stops at its end; a stream that ends early aborts with IOException
                            // after the headers promised more.
                            while (remainingBody > 0L) {
                                val read = input.read(
                                    buffer, 0,
                                    minOf(16384L, remainingBody).toInt()
                                )
                                if (read == -1) throw IOException(
                                    "Recording ended before the requested range"
                                )
                                stream.write(buffer, 0, read)
                                remainingBody -= read.toLong()
                            }
                        }
                        stream.flush()
                    }
                }
            }
        } catch (e: IOException) {
            // A failed transfer is only logged; the response has already been started.
            writeActivity("File download aborted ($normalizedPath): ${e.message}")
        } finally {
            try {
                // Runs on every path, including 416 and HEAD where use never ran; any exception
                // from closing an already closed stream is swallowed.
                recording.stream.close()
            } catch (e: Exception) {
            }
        }
    }

    companion object {
        /** Longest request or header line accepted, in bytes. */
        private const val MAX_LINE_LENGTH = 8 * 1024

        /** Returns the raw Range header value, e.g. "bytes=0-1023", if any. */
        @JvmStatic
        fun parseRangeHeader(headers: ArrayList<String>): String? {
            // Headers here are raw Name: value lines; the name is trimmed and compared ignoring
            // case, and the first Range line wins.
            for (line in headers) {
                val index = line.indexOf(':')
                // Lines without a colon or with a colon at index 0 are skipped.
                if (index <= 0) continue
                if (line.substring(0, index).trim().equals("Range", ignoreCase = true)) {
                    return line.substring(index + 1).trim()
                }
            }
            // Null means no Range header, and the range parser receives it as-is.
            return null
        }
    }
}
