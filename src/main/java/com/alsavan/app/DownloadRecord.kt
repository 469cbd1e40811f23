/*
 * Holds one download's identity and its changing progress as Compose snapshot state, so UI that
 * reads fileName, totalBytes, status and the others recomposes when they change. Derived getters
 * give the .part path, whether the status has left RUNNING and PAUSED, and a 0..1 progress
 * fraction. Internal fields carry the request headers, the validators and the atomic control
 * flags.
 */
package com.alsavan.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Only id, url and createdAt are in the constructor, so equals, hashCode and copy ignore every
 * state-backed field; a copy starts again with the default status, bytes and names.
 */
data class DownloadRecord(
    val id: Long,
    val url: String,
    val createdAt: Long = System.currentTimeMillis()
) {
    private var fileNameState by mutableStateOf("")
    var fileName: String
        get() = fileNameState
        set(value) { fileNameState = value }

    private var mimeTypeState by mutableStateOf("")
    var mimeType: String
        get() = mimeTypeState
        set(value) { mimeTypeState = value }

    private var filePathState by mutableStateOf("")
    var filePath: String
        get() = filePathState
        set(value) { filePathState = value }

    /**
     * Starts at -1, and progress treats any value not above zero as unknown, reporting 0 unless
     * the status is DONE.
     */
    private var totalBytesState by mutableLongStateOf(-1L)
    var totalBytes: Long
        get() = totalBytesState
        set(value) { totalBytesState = value }

    private var downloadedBytesState by mutableLongStateOf(0L)
    var downloadedBytes: Long
        get() = downloadedBytesState
        set(value) { downloadedBytesState = value }

    private var statusState by mutableStateOf(DownloadStatus.RUNNING)
    var status: DownloadStatus
        get() = statusState
        set(value) { statusState = value }

    private var errorTextState by mutableStateOf<String?>(null)
    var errorText: String?
        get() = errorTextState
        set(value) { errorTextState = value }

    private var resumeSupportedState by mutableStateOf(true)
    var resumeSupported: Boolean
        get() = resumeSupportedState
        set(value) { resumeSupportedState = value }

    private var resumeBlockedReasonState by mutableStateOf<String?>(null)
    var resumeBlockedReason: String?
        get() = resumeBlockedReasonState
        set(value) { resumeBlockedReasonState = value }

    private var seenState by mutableStateOf(true)
    var seen: Boolean
        get() = seenState
        set(value) { seenState = value }

    /**
     * The temporary file path is filePath with .part appended, e.g. /d/a.zip gives /d/a.zip.part.
     */
    val partFile: File get() = File(filePath + ".part")
    /**
     * Every status except RUNNING and PAUSED counts as finished.
     */
    val isFinished: Boolean get() = status != DownloadStatus.RUNNING && status != DownloadStatus.PAUSED
    val progress: Float
        get() = when {
            status == DownloadStatus.DONE -> 1f
            // For example, 512 of 1024 bytes gives 0.5, and 1100 of 1000 is capped at 1.
            totalBytes > 0L -> (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
            else -> 0f
        }

    internal var etag: String? = null
    internal var lastModified: String? = null
    internal var requestUa: String = ""
    internal var requestCookie: String? = null
    internal var requestReferer: String? = null
    /**
     * Atomic, so one thread can set these flags and another can read them without locking.
     */
    internal val cancelRequested = AtomicBoolean(false)
    internal val pauseRequested = AtomicBoolean(false)
    internal val deleteRequested = AtomicBoolean(false)
    internal val activeConnection = AtomicReference<HttpURLConnection?>(null)
    internal val workerActive = AtomicBoolean(false)
}
