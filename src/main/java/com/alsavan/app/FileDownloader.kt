/*
 * Downloads HTTP(S) files on a two-thread pool into the app's download directory. It keeps a
 * Compose-observable list of records and a JSON index, so finished and paused downloads come back
 * after a restart. enqueue, resume and restart mark a record RUNNING and call startWorker. The
 * worker runs download, which gets a connection from openAttempt, streams it into the .part file
 * and hands that file to finalizeFile. The control methods only set the record's pause, cancel or
 * delete flags and disconnect its connection; the worker turns those flags into state changes and
 * DownloadEvent emissions, and persists the index on every exit.
 */
package com.alsavan.app

import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import androidx.compose.runtime.mutableStateListOf
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used only by restore, to rebuild a paused entry's partial-file path from its final path when the
 * entry has no "part" field.
 */
private const val PART_SUFFIX = ".part"

/**
 * 下载管理器。
 *
 *  - “暂停 / 继续”是主状态机；取消和删除是显式终止动作。
 *  - 传输出错时 .part 有内容就保留并转暂停，没有内容才判失败。
 *  - 断点续传校验：Content-Range 起点、总长度、ETag / Last-Modified 任一不符 → 删 .part 从头重下。
 *  - 416 时 .part 已达总长度 → 直接标完成。
 *  - 完成后按前 16 字节魔数嗅探 MIME，后缀缺失或无法识别时按嗅探结果修正。
 *  - Started / Paused / Failed / Completed / Canceled 通过 [events] SharedFlow emit。
 */
class FileDownloader(private val context: Context) {

    /**
     * A snapshot state list, so adding or removing records triggers recomposition; records exposes
     * it read-only. enqueue inserts at index 0, so the list runs newest first.
     */
    private val _records = mutableStateListOf<DownloadRecord>()
    val records: List<DownloadRecord> get() = _records

    /** 历史下载索引 → 断点记忆。 */
    private val indexFile = File(context.filesDir, "downloads.json")

    /**
     * Ids exist only for this process. jsonOf never stores them and restore hands out fresh ones
     * in index order, so the same download can get a different id after a restart.
     */
    private val nextId = AtomicLong(1)

    /**
     * At most MAX_PARALLEL (2) transfers run at once. Further startWorker calls wait in the
     * executor queue while their records already show RUNNING. Daemon threads don't keep the
     * process alive.
     */
    private val exec = Executors.newFixedThreadPool(MAX_PARALLEL) { r ->
        Thread(r, "aub-download").apply { isDaemon = true }
    }

    // 事件广播；缓冲满时丢弃最旧的事件。
    private val _events = MutableSharedFlow<DownloadEvent>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * With replay 0, collectors only see events emitted after they subscribe. Because overflow
     * drops the oldest entry, tryEmit always succeeds, which is why its result is ignored
     * everywhere.
     */
    val events: SharedFlow<DownloadEvent> = _events.asSharedFlow()

    /** 统计标记：运行中、已暂停待继续、已完成未查看。 */
    val badgeCount: Int
        get() = _records.count {
            // Example: one RUNNING, two PAUSED and one unseen DONE record give 4. FAILED and
            // CANCELED records never count.
            it.status == DownloadStatus.RUNNING ||
                it.status == DownloadStatus.PAUSED ||
                (it.status == DownloadStatus.DONE && !it.seen)
        }
    /**
     * Only records already DONE are marked. A download that completes later sets seen = false (in
     * download and in the 416 path) and raises the badge again.
     */
    fun markAllSeen() { _records.forEach { if (it.status == DownloadStatus.DONE) it.seen = true } }

    /**
     * Resolved once, on first use, and created if it doesn't exist yet.
     */
    private val downloadDir: File by lazy {
        // 优先用 app 外部 downloads 目录；找不到就退回 app 的 files 目录。
        val preferred = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: File(context.filesDir, "downloads")
        if (!preferred.exists()) preferred.mkdirs()
        preferred
    }

    init {
        // Runs during construction, so records already holds the restored entries before any
        // caller reads it. It reads only local files; no network access happens here.
        restore()
    }

    // ── 对外 API ───────────────────────────────────────────────
    fun enqueue(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long,
        fallbackUa: String,
        referer: String?,
        cookie: String?,
    ): Boolean {
        val scheme = url.substringBefore(':', "").lowercase(Locale.US)
        if (scheme != "http" && scheme != "https") return false
        val raw = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // guessFileName builds a name from Content-Disposition, the URL and the MIME type. A blank
        // result becomes a timestamped name. withExtension adds an extension only when the name
        // has none. uniqueName then steps around names already on disk, for example "a.pdf"
        // becomes "a (1).pdf".
        val fileName = uniqueName(downloadDir, (raw.ifBlank { "aub-download-${System.currentTimeMillis()}" }).withExtension(mimeType))
        // A null or blank page UA falls back to fallbackUa, so requestUa is always non-null when
        // download takes it as a String.
        val ua = userAgent?.takeIf { it.isNotBlank() } ?: fallbackUa
        val record = DownloadRecord(
            id = nextId.getAndIncrement(),
            url = url,
        ).also { r ->
            r.fileName = fileName
            // Stored lowercase and without parameters. Generic types become "", which leaves room
            // for the response's Content-Type or finalizeFile's sniffing to fill it in.
            r.mimeType = normalizedMime(mimeType).orEmpty()
            r.filePath = File(downloadDir, fileName).absolutePath
            // -1 marks an unknown length; download replaces it once the response's Content-Length
            // is known.
            r.totalBytes = if (contentLength > 0) contentLength else -1L
            r.requestUa = ua
            r.requestReferer = referer
            r.requestCookie = cookie
        }
        // Newest first. persist relies on this order, so its take() limits keep the most recent
        // records.
        _records.add(0, record)
        _events.tryEmit(DownloadEvent.Started(record))
        startWorker(record)
        return true
    }

    fun pause(id: Long) {
        val record = _records.firstOrNull { it.id == id } ?: return
        // Only a RUNNING record can pause. The status changes at once, before the worker notices,
        // so the UI reacts even while the thread is blocked in a read.
        if (record.status != DownloadStatus.RUNNING) return
        record.pauseRequested.set(true)
        record.status = DownloadStatus.PAUSED
        // Disconnecting breaks a read that is stuck in input.read. The resulting IOException lands
        // in download's general catch, which sees pauseRequested and calls markPaused.
        runCatching { record.activeConnection.get()?.disconnect() }
        // Writes the PAUSED state now; the worker writes the index again when it exits.
        persist()
    }

    fun resume(id: Long): Boolean {
        val record = _records.firstOrNull { it.id == id }
        if (record == null) {
            Log.w(TAG, "继续失败：任务不存在 id=$id")
            return false
        }
        if (record.status != DownloadStatus.PAUSED) {
            Log.w(TAG, "继续失败：状态是 ${record.status}，不是 PAUSED")
            return false
        }
        // False after a 200 reply to a Range request, after a 401/403 or 416 on resume, or when
        // restored that way. Such a record can only be restarted.
        if (!record.resumeSupported) {
            Log.w(TAG, "继续失败：${record.resumeBlockedReason ?: "服务端不支持续传"}")
            return false
        }
        // workerActive is cleared only in startWorker's finally. Refusing here keeps a second
        // thread from writing the same .part while the first is still unwinding.
        if (record.workerActive.get()) {
            Log.w(TAG, "继续失败：上一条下载线程还没退出")
            return false
        }
        // .part 可能还没产出，重置 offset 让用户看到 0%。
        if (!record.partFile.exists()) {
            record.downloadedBytes = 0L
        }
        // These flags must be cleared before starting, because download checks pauseRequested and
        // deleteRequested before it connects and would otherwise stop at once.
        record.pauseRequested.set(false)
        record.deleteRequested.set(false)
        record.errorText = null
        record.status = DownloadStatus.RUNNING
        _events.tryEmit(DownloadEvent.Started(record))
        startWorker(record)
        return true
    }

    /** 无法续传的暂停任务 → 砍掉 .part 从头下。 */
    fun restart(id: Long) {
        val record = _records.firstOrNull { it.id == id } ?: return
        // Accepts only a PAUSED record whose resume is blocked and whose worker has exited; any
        // other case returns silently.
        if (record.resumeSupported || record.status != DownloadStatus.PAUSED || record.workerActive.get()) return
        record.partFile.delete()
        record.downloadedBytes = 0L
        // Set back to true so that, if this fresh download is paused later, resume can again send
        // a Range request.
        record.resumeSupported = true
        record.resumeBlockedReason = null
        record.pauseRequested.set(false)
        record.deleteRequested.set(false)
        record.cancelRequested.set(false)
        record.errorText = null
        record.status = DownloadStatus.RUNNING
        _events.tryEmit(DownloadEvent.Started(record))
        startWorker(record)
    }

    fun cancel(id: Long) {
        val record = _records.firstOrNull { it.id == id } ?: return
        // Records already counted as finished are left as they are.
        if (record.isFinished) return
        if (record.status == DownloadStatus.PAUSED && !record.workerActive.get()) {
            // 暂停挂着且 worker 已退出时，可以立刻落地取消，不用等线程。
            markCanceled(record)
            persist()
            return
        }
        // Otherwise only the flag is set; the copy loop checks it before each read and calls
        // markCanceled. Nothing is disconnected here, so a read that is already blocked waits for
        // data or for the read timeout.
        record.cancelRequested.set(true)
    }

    fun delete(id: Long) {
        val record = _records.firstOrNull { it.id == id } ?: return
        // Captured before the flag is set. If a worker is still running, its finally block purges
        // the files instead, once the thread has stopped writing.
        val alreadyThreadless = !record.workerActive.get()
        record.deleteRequested.set(true)
        record.pauseRequested.set(false)
        record.cancelRequested.set(false)
        runCatching { record.activeConnection.get()?.disconnect() }
        val index = _records.indexOfFirst { it.id == id }
        // Removed from the list right away, whatever its state. A running worker then returns
        // quietly because deleteRequested is set.
        if (index >= 0) _records.removeAt(index)
        // An unfinished download ends here, so the prompt drops its running or paused pill.
        if (!record.isFinished) _events.tryEmit(DownloadEvent.Canceled(record))
        if (alreadyThreadless) {
            // Removes both the .part and the final file, so deleting a DONE record also deletes
            // the downloaded file.
            purgeRecordFiles(record)
        }
        persist()
    }

    fun clearRecords() {
        // Walks backwards so removeAt doesn't shift entries that haven't been visited yet.
        for (i in _records.size - 1 downTo 0) {
            if (_records[i].isFinished) _records.removeAt(i)
        }
        persist()
    }

    fun clearFinished() = clearRecords()

    /**
     * Unlike delete, this doesn't purge per record. It clears the list and then removes every
     * regular file directly in downloadDir, whether or not a record owns it; subdirectories are
     * left alone.
     */
    fun deleteAll() {
        _records.forEach {
            if (!it.isFinished) {
                it.deleteRequested.set(true)
                it.pauseRequested.set(false)
                runCatching { it.activeConnection.get()?.disconnect() }
                // Only unfinished records emit Canceled. Their workers see deleteRequested, return
                // without a state change, and purge their own files in startWorker's finally.
                _events.tryEmit(DownloadEvent.Canceled(it))
            }
        }
        _records.clear()
        runCatching {
            downloadDir.listFiles()?.forEach { f -> if (f.isFile) f.delete() }
        }.onFailure { Log.w(TAG, "清理下载目录失败", it) }
        persist()
    }

    // ── 持久化 ─────────────────────────────────────────────
    // 从索引恢复：PAUSED 记录要求 .part 还在，其余记录要求正式文件还在。
    private fun restore() {
        if (!indexFile.exists()) return
        runCatching {
            // opt* calls don't throw, so a malformed entry is skipped by the continues below. A
            // parse error in the array itself aborts the restore and is only logged.
            val arr = JSONArray(indexFile.readText())
            val now = System.currentTimeMillis()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries without a path are dropped.
                val path = o.optString("path").takeIf { it.isNotEmpty() } ?: continue
                val status = o.optString("status")
                // Anything not PAUSED is treated as a finished download, which matches persist
                // writing only DONE and PAUSED entries.
                val isPaused = status == DownloadStatus.PAUSED.name
                if (isPaused) {
                    // PAUSED：.part 还在且非空才恢复
                    val partPath = o.optString("part").ifEmpty { "$path$PART_SUFFIX" }
                    val part = File(partPath)
                    if (!part.exists() || part.length() == 0L) continue
                    // Uses the stored time first, then the .part's modification time, then now
                    // minus one second per index position. For example, entry 3 with neither time
                    // gets now − 3000 ms, so the original order is kept.
                    val createdAt = o.optLong("createdAt", 0L)
                        .takeIf { it > 0L }
                        ?: part.lastModified().takeIf { it > 0L }
                        ?: (now - i * 1000L)
                    val record = DownloadRecord(
                        id = nextId.getAndIncrement(),
                        url = o.optString("url"),
                        createdAt = createdAt,
                    ).also { r ->
                        r.fileName = o.optString("name").ifEmpty { File(path).name }
                        r.mimeType = o.optString("mime")
                        r.filePath = path
                        // Taken from the .part's actual length on disk rather than from the stored
                        // "offset", so progress matches the file that the next Range request will
                        // extend.
                        r.downloadedBytes = part.length()
                        r.totalBytes = o.optLong("total", -1L)
                        r.etag = o.optString("etag").takeIf { it.isNotEmpty() }
                        r.lastModified = o.optString("lastModified").takeIf { it.isNotEmpty() }
                        // jsonOf stores no cookie, so no requestCookie is restored here for the
                        // resumed request.
                        r.requestUa = o.optString("ua")
                        r.requestReferer = o.optString("referer").takeIf { it.isNotEmpty() }
                        // A missing "resume" field counts as true. A false value means the record
                        // can only be restarted.
                        r.resumeSupported = o.optBoolean("resume", true)
                        r.resumeBlockedReason = if (!r.resumeSupported) "需要重新下载" else null
                        r.status = DownloadStatus.PAUSED
                        r.seen = true
                    }
                    _records.add(record)
                } else {
                    // 终态（DONE 的历史下载）：仅当文件还存在才展示。
                    val f = File(path)
                    // Missing or empty files are skipped, so files removed outside the app drop
                    // out of the history.
                    if (!f.exists() || f.length() == 0L) continue
                    val created = o.optLong("createdAt", 0L)
                        .takeIf { it > 0L }
                        ?: f.lastModified().takeIf { it > 0L }
                        ?: (now - i * 1000L)
                    // The length on disk serves as both the downloaded and the total byte count.
                    val flen = f.length()
                    val record = DownloadRecord(
                        id = nextId.getAndIncrement(),
                        url = o.optString("url"),
                        createdAt = created,
                    ).also { r ->
                        r.fileName = o.optString("name").ifEmpty { f.name }
                        r.mimeType = o.optString("mime")
                        r.filePath = path
                        r.downloadedBytes = flen
                        r.totalBytes = flen
                        r.status = DownloadStatus.DONE
                    }
                    _records.add(record)
                }
            }
        }.onFailure { Log.w(TAG, "下载索引损坏，已忽略", it) }
    }

    /**
     * Rebuilds the whole index from the current list on each call. Only DONE and PAUSED records
     * are written, so RUNNING, FAILED and CANCELED records don't come back after a restart.
     */
    private fun persist() {
        runCatching {
            val arr = JSONArray()
            // DONE 记录只保留最近 [MAX_HISTORY] 条。
            val finished = _records.filter { it.status == DownloadStatus.DONE }
            // The list runs newest first, so this keeps the 50 most recent DONE entries. Older
            // entries leave the index, but their files stay on disk.
            for (r in finished.take(MAX_HISTORY)) arr.put(jsonOf(r, includeResume = false))
            // PAUSED（含中断后保留 .part 的）只保留最近 [MAX_UNFINISHED] 条。
            val paused = _records.filter { it.status == DownloadStatus.PAUSED }
            for (r in paused.take(MAX_UNFINISHED)) arr.put(jsonOf(r, includeResume = true))
            indexFile.writeText(arr.toString())
        }.onFailure { Log.w(TAG, "写下载索引失败", it) }
    }

    private fun jsonOf(r: DownloadRecord, includeResume: Boolean) = JSONObject().apply {
        put("status", r.status.name)
        put("url", r.url)
        put("name", r.fileName)
        put("mime", r.mimeType)
        put("path", r.filePath)
        put("offset", r.downloadedBytes)
        put("total", r.totalBytes)
        put("createdAt", r.createdAt)
        // Resume data is written only for PAUSED entries; restore needs just the name, path and
        // times for DONE entries.
        if (includeResume) {
            put("part", r.partFile.absolutePath)
            put("etag", r.etag ?: "")
            put("lastModified", r.lastModified ?: "")
            put("ua", r.requestUa)
            put("referer", r.requestReferer ?: "")
            put("resume", r.resumeSupported)
        }
    }

    // ── 下载主流程 ───────────────────────────────────
    private fun startWorker(record: DownloadRecord) {
        // Set before queueing, not when the thread starts. That way resume, restart, cancel and
        // delete treat a queued record as having a live worker.
        record.workerActive.set(true)
        exec.execute {
            try {
                download(record, record.requestUa, record.requestReferer, record.requestCookie)
            } catch (e: Exception) {
                Log.e(TAG, "下载线程异常：${record.fileName}", e)
                // A deleted record is never marked FAILED, and fail itself leaves CANCELED records
                // alone.
                if (!record.deleteRequested.get()) fail(record, e.message)
            } finally {
                record.workerActive.set(false)
                record.activeConnection.set(null)
                // Runs after download has closed its streams, so the files are removed only once
                // nothing writes to them. filePath already reflects any rename done by
                // finalizeFile.
                if (record.deleteRequested.get()) purgeRecordFiles(record)
            }
        }
    }

    private fun download(record: DownloadRecord, ua: String, referer: String?, cookie: String?) {
        val outFile = File(record.filePath)
        val partFile = record.partFile
        var conn: HttpURLConnection? = null
        try {
            // These checks catch a delete or pause that arrived while the task waited in the
            // executor queue.
            if (record.deleteRequested.get()) return
            if (record.pauseRequested.get()) throw PausedException()
            // 打开 GET 连接（含续传校验）
            val attempt = openAttempt(record, ua, referer, cookie, partFile) ?: return
            conn = attempt.conn
            record.activeConnection.set(conn)
            // Checked again because connecting and following redirects can take up to the connect
            // and read timeouts.
            if (record.deleteRequested.get()) return
            if (record.pauseRequested.get()) throw PausedException()
            // 记录总长度
            val len = conn.contentLengthLong
            // For a 206 reply, Content-Length is only the remaining bytes, so the offset is added
            // back. Example: 4,000 bytes on disk plus 6,000 remaining gives a total of 10,000.
            if (len > 0) record.totalBytes = attempt.offset + len
            // Kept as validators for the next resume's verifyPartial check.
            conn.getHeaderField("ETag")?.let { record.etag = it }
            conn.getHeaderField("Last-Modified")?.let { record.lastModified = it }
            // 网络返回 MIME 优先
            normalizedMime(conn.contentType)?.let { record.mimeType = it }

            val buf = ByteArray(BUFFER_SIZE)
            // Counts from the resume offset, so progress shows the position in the whole file
            // rather than the bytes of this session.
            var written = attempt.offset
            var lastReport = 0L
            // FileOutputStream appends only when offset > 0. openAttempt has already deleted any
            // stale .part before returning offset 0, so a fresh download truncates.
            conn.inputStream.use { input ->
                BufferedOutputStream(FileOutputStream(partFile, attempt.offset > 0), BUFFER_SIZE).use { out ->
                    while (true) {
                        // Cancel is checked before pause, so when both flags are set the download
                        // is canceled.
                        if (record.cancelRequested.get()) throw CancelledException()
                        if (record.pauseRequested.get()) throw PausedException()
                        // A deleted record returns without any status change or further event;
                        // delete already took it off the list and the prompt, and the worker's
                        // finally removes its files.
                        if (record.deleteRequested.get()) return
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        val now = SystemClock.elapsedRealtime()
                        // Limits progress updates to one every 120 ms. The first chunk reports at
                        // once because lastReport starts at 0.
                        if (now - lastReport >= PROGRESS_INTERVAL_MS) { record.downloadedBytes = written; lastReport = now }
                    }
                }
            }
            // Exact final count, since the throttled updates above can lag behind.
            record.downloadedBytes = written
            // Only resumed transfers with a known total are checked. The IOException goes to the
            // general catch below, which keeps the non-empty .part and pauses the record with an
            // error text.
            if (attempt.offset > 0 && record.totalBytes > 0 && written < record.totalBytes) {
                throw IOException("续传不完整：$written / ${record.totalBytes}")
            }
            if (record.deleteRequested.get()) return
            // Runs after use has closed the output stream, so the rename or copy sees the complete
            // file.
            finalizeFile(record, partFile, outFile)
            record.status = DownloadStatus.DONE
            record.errorText = null
            record.resumeBlockedReason = null
            // seen = false makes this completion count in badgeCount until markAllSeen is called.
            record.seen = false
            _events.tryEmit(DownloadEvent.Completed(record))
            Log.i(TAG, "下载完成：${record.fileName}（$written 字节）")
        } catch (e: CancelledException) {
            markCanceled(record)
        } catch (e: PausedException) {
            markPaused(record)
        } catch (e: Exception) {
            // 出错时 .part 有内容就保留并转暂停，没有才判失败；删除中的任务交给 worker 收尾。
            when {
                // Deletion: no state change and no event; startWorker's finally removes the files.
                record.deleteRequested.get() -> Unit
                record.cancelRequested.get() -> markCanceled(record)
                record.pauseRequested.get() -> markPaused(record)
                else -> {
                    val length = if (partFile.exists()) partFile.length() else 0L
                    // Example: a connection dropped after 2 MB leaves a 2 MB .part, so the record
                    // becomes PAUSED with the error text and can be resumed. With an empty or
                    // missing .part, it becomes FAILED instead.
                    if (length > 0) {
                        record.downloadedBytes = length
                        record.status = DownloadStatus.PAUSED
                        record.errorText = e.message ?: e.javaClass.simpleName
                        _events.tryEmit(DownloadEvent.Paused(record))
                        Log.w(TAG, "下载中断，已保留 $length 字节：${record.url}", e)
                    } else {
                        fail(record, e.message ?: e.javaClass.simpleName)
                        partFile.delete()
                        Log.w(TAG, "下载失败：${record.url}", e)
                    }
                }
            }
        } finally {
            // Runs on every exit, including the early returns, so the connection is closed and the
            // index reflects the final state.
            runCatching { conn?.disconnect() }
            persist()
        }
    }

    // 打开 GET 连接：新的文件从头下，续传校验失败时把 .part 整个删掉。
    private fun openAttempt(
        record: DownloadRecord, ua: String, referer: String?, cookie: String?, part: File,
    ): Attempt? {
        // The resume point is the .part's length on disk, not record.downloadedBytes.
        var offset = if (part.exists()) part.length() else 0L
        // 不支持续传时丢弃旧 .part，从头下。
        if (offset > 0 && !record.resumeSupported) {
            part.delete()
            offset = 0L
        }
        // Published at once, so the UI shows the resume point before the response arrives.
        record.downloadedBytes = offset
        if (offset == 0L) {
            val c = openFollowingRedirects(record.url, ua, referer, cookie, null)
            val code = c.responseCode
            // A non-2xx code, including a 3xx left after the redirect limit, becomes an
            // IOException. download's catch then pauses the record if the .part has content, or
            // fails it otherwise.
            if (code !in 200..299) { c.disconnect(); throw IOException("HTTP $code") }
            return Attempt(c, 0L)
        }
        val c = openFollowingRedirects(record.url, ua, referer, cookie, offset)
        return when (val code = c.responseCode) {
            HttpURLConnection.HTTP_PARTIAL -> {
                val mismatch = verifyPartial(record, c, offset)
                if (mismatch != null) {
                    c.disconnect()
                    // 任何一项不匹配 → 直接砍 .part 从头下。
                    part.delete()
                    record.downloadedBytes = 0L
                    record.resumeBlockedReason = mismatch
                    Log.w(TAG, "续传校验失败（$mismatch），从头重下：${record.fileName}")
                    // The .part has just been deleted, so this call takes the offset-0 branch
                    // above; the recursion goes at most one level deep.
                    openAttempt(record, ua, referer, cookie, part)
                } else {
                    Attempt(c, offset)
                }
            }
            HttpURLConnection.HTTP_OK -> {
                // 服务端忽略 Range → 不支持续传，从头下。
                record.resumeSupported = false
                record.resumeBlockedReason = "服务端不支持续传（HTTP 200）"
                record.downloadedBytes = 0L
                part.delete()
                Log.w(TAG, "服务端忽略 Range，从头下载：${record.fileName}")
                Attempt(c, 0L)
            }
            HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                // 401/403：续传被拒 → 切断本次并转暂停，用户可手动重下。
                c.disconnect()
                record.resumeSupported = false
                record.resumeBlockedReason = "需要重新下载（HTTP $code）"
                // Like every other pause, this ends the prompt's running pill and offers Resume.
                markPaused(record)
                persist()
                Log.w(TAG, "续传被拒（HTTP $code），需重新下载：${record.fileName}")
                null
            }
            416 -> {
                // 416 = Range Not Satisfiable：本地 .part 可能已经完整，长度够就直接标完成。
                c.disconnect()
                val partLen = if (part.exists()) part.length() else 0L
                val wantTotal = record.totalBytes
                record.resumeBlockedReason = "HTTP 416"
                // Example: with totalBytes 10,000, a 10,000-byte .part completes without any
                // transfer. A 9,000-byte .part, or an unknown total of -1, falls through to a full
                // re-download.
                if (wantTotal > 0 && partLen >= wantTotal) {
                    record.downloadedBytes = partLen
                    record.status = DownloadStatus.DONE
                    record.errorText = null
                    record.resumeBlockedReason = null
                    record.seen = false
                    // finalizeFile may rename the file, and it updates fileName and filePath
                    // itself.
                    finalizeFile(record, part, File(record.filePath))
                    _events.tryEmit(DownloadEvent.Completed(record))
                    Log.i(TAG, "下载完成（416 时已完整）：${record.fileName}")
                    return null
                }
                part.delete()
                record.downloadedBytes = 0L
                // After this fresh download, a pause can only be followed by restart, not resume.
                // The .part is already gone, so the recursive call takes the offset-0 branch.
                record.resumeSupported = false
                Log.w(TAG, "续传被拒（HTTP 416），从头下载：${record.fileName}")
                openAttempt(record, ua, referer, cookie, part)
            }
            else -> { c.disconnect(); throw IOException("HTTP $code") }
        }
    }

    /** 断点续传校验。返回非 null 表示要从头重下，值是一行中文总结。 */
    private fun verifyPartial(record: DownloadRecord, c: HttpURLConnection, offset: Long): String? {
        // Content-Range 起点必须和本地 .part 长度一致，否则从头下比较稳。
        val range = parseContentRange(c.getHeaderField("Content-Range"))
            ?: return "Content-Range 无法解析"
        // Example: a request for bytes=4096- answered with "bytes 0-9999/10000" is a mismatch,
        // because the server started again from byte 0.
        if (range.start != offset) return "Content-Range 起点 ${range.start} ≠ 已有 $offset"
        // 总长度变了说明服务端文件已被替换。
        if (range.total > 0) {
            // Totals are compared only when both are known; otherwise the server's total is
            // adopted.
            if (record.totalBytes > 0 && range.total != record.totalBytes) {
                return "总长度变化 ${record.totalBytes} → ${range.total}"
            }
            record.totalBytes = range.total
        }
        val newEtag = c.getHeaderField("ETag")
        val newLm = c.getHeaderField("Last-Modified")
        val oldEtag = record.etag
        val oldLm = record.lastModified
        // 两边都有 ETag 时只比 ETag。
        if (!oldEtag.isNullOrEmpty() && !newEtag.isNullOrEmpty()) return if (oldEtag != newEtag) "ETag 变化" else null
        if (!oldLm.isNullOrEmpty() && !newLm.isNullOrEmpty() && oldLm != newLm) return "Last-Modified 变化"
        return null
    }

    private fun parseContentRange(raw: String?): ContentRange? {
        val s = raw?.trim().orEmpty()
        if (!s.startsWith("bytes ", ignoreCase = true)) return null
        val rest = s.substring(6).trim()
        val start = rest.substringBefore('-').trim().toLongOrNull() ?: return null
        val total = rest.substringAfter('/', "").trim().toLongOrNull() ?: -1L
        return ContentRange(start, total)
    }

    /** .part → 正式文件。后缀缺失或无法识别时按嗅探出的 MIME 修正扩展名。 */
    private fun finalizeFile(record: DownloadRecord, part: File, target: File) {
        // 先魔数嗅探修正 MIME。
        val sniffed = sniffMime(part)
        sniffed?.let { record.mimeType = it }
        // 看看嗅探出的 MIME 能不能反推出正确的后缀。
        val currentExt = record.fileName.substringAfterLast('.', "").lowercase(Locale.US)
        // null when nothing was sniffed or the platform's MIME map has no extension for it; the
        // name then stays as it is.
        val guessedExt = sniffed?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        // Example: "file.xyz" holding PNG data, where xyz isn't a known extension, becomes
        // "file.png", or "file (1).png" if that name is taken. "photo.jpg" holding PNG data keeps
        // its name, since jpg is known, but its mimeType still becomes image/png.
        val finalTarget = if (guessedExt != null && (currentExt.isEmpty() || !isKnownExtension(currentExt))) {
            // 文件名无后缀或后缀无法识别时，使用 MIME 给的后缀。
            val baseName = record.fileName.substringBeforeLast('.', record.fileName)
            File(downloadDir, uniqueName(downloadDir, "$baseName.$guessedExt"))
        } else target
        // Whatever file sits at the target is deleted first, so on the unchanged-name path the
        // download replaces a same-named file.
        if (finalTarget.exists()) finalTarget.delete()
        // renameTo returns false instead of throwing, for example when source and target are on
        // different filesystems; copying and then deleting gives the same result.
        if (!part.renameTo(finalTarget)) {
            part.copyTo(finalTarget, overwrite = true)
            part.delete()
        }
        // 改名之后记录里的文件名也要同步。
        record.fileName = finalTarget.name
        record.filePath = finalTarget.absolutePath
    }

    // ── 网络底层 ──────────────────────────────────────
    private class Attempt(val conn: HttpURLConnection, val offset: Long)
    private class ContentRange(val start: Long, val total: Long)
    private class PausedException : IOException("download paused")
    private class CancelledException : IOException("download cancelled")

    private fun openFollowingRedirects(
        startUrl: String, userAgent: String?, referer: String?, cookie: String?, rangeFrom: Long?,
    ): HttpURLConnection {
        var url = startUrl
        var hops = 0
        val origin = URL(startUrl)
        var hopCookie = cookie
        while (true) {
            val c = newConnection(url, userAgent, referer, hopCookie, rangeFrom)
            val code = c.responseCode
            // Redirects are followed by hand so that each hop's scheme and cookie can be checked.
            // After MAX_REDIRECTS hops, the 3xx response itself is returned and callers reject it
            // as a non-2xx code.
            if (code !in 300..399 || hops >= MAX_REDIRECTS) return c
            val loc = c.getHeaderField("Location")
            c.disconnect()
            if (loc.isNullOrBlank()) throw IOException("重定向缺少 Location")
            // Resolved against the current hop, so relative values such as "/file" work.
            val next = URL(URL(url), loc)
            val nextScheme = next.protocol.lowercase(Locale.US)
            if (nextScheme != "http" && nextScheme != "https") throw IOException("重定向协议不支持：$nextScheme")
            // Cookie 只发往与起始地址同源的请求。
            hopCookie = if (sameOrigin(origin, next)) cookie else null
            url = next.toString()
            hops += 1
        }
    }

    private fun sameOrigin(a: URL, b: URL): Boolean {
        val portA = if (a.port == -1) a.defaultPort else a.port
        val portB = if (b.port == -1) b.defaultPort else b.port
        return a.protocol.equals(b.protocol, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) &&
            portA == portB
    }

    private fun newConnection(url: String, userAgent: String?, referer: String?, cookie: String?, rangeFrom: Long? = null): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
            useCaches = false
            setRequestProperty("User-Agent", userAgent)
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            // Asks for an uncompressed body, so Content-Length and the Range offsets refer to the
            // same bytes that end up in the file.
            setRequestProperty("Accept-Encoding", "identity")
            // Sent on every redirect hop when resuming. The open-ended form asks for everything
            // from the offset to the end.
            if (rangeFrom != null && rangeFrom > 0) setRequestProperty("Range", "bytes=$rangeFrom-")
            if (referer != null && referer.startsWith("http")) setRequestProperty("Referer", referer)
            if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
        }

    // ── 状态流转 ─────────────────────────────────────
    private fun fail(record: DownloadRecord, reason: String?) {
        // A canceled record keeps its status, so a failure that arrives later can't overwrite it.
        if (record.status == DownloadStatus.CANCELED) return
        record.status = DownloadStatus.FAILED
        record.errorText = reason
        // 注意：**不删 .part**
        _events.tryEmit(DownloadEvent.Failed(record))
    }

    private fun markPaused(record: DownloadRecord) {
        val part = record.partFile
        // Progress is re-read from disk, so it matches the point a later resume will request.
        if (part.exists()) record.downloadedBytes = part.length()
        record.status = DownloadStatus.PAUSED
        record.errorText = null
        _events.tryEmit(DownloadEvent.Paused(record))
        Log.i(TAG, "下载已暂停：${record.fileName}（${record.downloadedBytes} 字节）")
    }

    private fun markCanceled(record: DownloadRecord) {
        record.status = DownloadStatus.CANCELED
        record.errorText = null
        // Only the .part is removed; a final file is never touched here.
        record.partFile.delete()
        _events.tryEmit(DownloadEvent.Canceled(record))
        Log.i(TAG, "下载已取消：${record.fileName}")
    }

    private fun purgeRecordFiles(record: DownloadRecord) {
        // Each delete is wrapped separately, so a failure on the .part still lets the final file
        // be removed.
        runCatching { record.partFile.delete() }
        runCatching { File(record.filePath).delete() }
    }

    // ── 文件工具 ─────────────────────────────────────
    private fun uniqueName(dir: File, fileName: String): String {
        // Example: if "a.pdf" is taken, the next names tried are "a (1).pdf", "a (2).pdf" and so
        // on up to "a (999).pdf", then a timestamp suffix. A name without a dot gets the counter
        // at the end, as in "readme (1)".
        if (!File(dir, fileName).exists()) return fileName
        val base = fileName.substringBeforeLast('.', fileName)
        val ext = fileName.substringAfterLast('.', "").takeIf { it.isNotEmpty() }?.let { ".$it" }.orEmpty()
        for (i in 1 until 1000) {
            val next = "$base ($i)$ext"
            if (!File(dir, next).exists()) return next
        }
        return "$base-${System.currentTimeMillis()}$ext"
    }

    private fun String.withExtension(mimeType: String?): String {
        // Any text after a dot counts as an extension, so a name like "v1.2" is returned
        // unchanged.
        if (substringAfterLast('.', "").isNotEmpty()) return this
        val mime = normalizedMime(mimeType) ?: return this
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: return this
        return "$this.$extension"
    }

    private fun normalizedMime(raw: String?): String? {
        val base = raw?.substringBefore(';')?.trim()?.lowercase(Locale.US).orEmpty()
        return base.takeIf { it.isNotEmpty() && it != "application/octet-stream" && it != "*/*" }
    }

    private fun isKnownExtension(ext: String): Boolean =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) != null

    /** 魔数嗅探：前 16 字节命中常见二进制头即返回对应 MIME。
     * 只针对少数强头（JPG/PNG/GIF/WEBP/BMP/PDF/MP4），避免把文本误判。 */
    private fun sniffMime(file: File): String? = runCatching {
        FileInputStream(file).use { ins ->
            val head = ByteArray(16)
            val n = ins.read(head)
            // Fewer than 12 bytes from the first read returns null, since the WebP check reads up
            // to index 11.
            if (n < 12) return@use null
            when {
                head.matches(0xFF, 0xD8, 0xFF) -> "image/jpeg"
                head.matches(0x89, 'P'.code, 'N'.code, 'G'.code) -> "image/png"
                head.matches('G'.code, 'I'.code, 'F'.code, '8'.code) -> "image/gif"
                // RIFF alone also starts other container formats, so "WEBP" at offset 8 is
                // required as well.
                head.matches('R'.code, 'I'.code, 'F'.code, 'F'.code) && head.matchesAt(8, 'W'.code, 'E'.code, 'B'.code, 'P'.code) -> "image/webp"
                head.matches('B'.code, 'M'.code) -> "image/bmp"
                head.matches('%'.code, 'P'.code, 'D'.code, 'F'.code) -> "application/pdf"
                // Any file with "ftyp" at offset 4 is reported as video/mp4, whatever brand
                // follows.
                head.matchesAt(4, 'f'.code, 't'.code, 'y'.code, 'p'.code) -> "video/mp4"
                else -> null
            }
        }
    }.getOrNull()

    private fun ByteArray.matches(vararg bytes: Int): Boolean = matchesAt(0, *bytes)

    private fun ByteArray.matchesAt(offset: Int, vararg bytes: Int): Boolean {
        for (i in bytes.indices) {
            // Masking maps signed bytes to 0..255, so a stored 0xFF (−1 as a Byte) equals the Int
            // pattern 0xFF.
            if ((this[offset + i].toInt() and 0xff) != bytes[i]) return false
        }
        return true
    }

    private companion object {
        const val TAG = "AubDownloader"
        const val MAX_PARALLEL = 2
        const val MAX_REDIRECTS = 6
        const val BUFFER_SIZE = 64 * 1024
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 30_000
        const val PROGRESS_INTERVAL_MS = 120L
        /**
         * Both limits cap only what persist writes; the list in memory isn't trimmed.
         */
        const val MAX_HISTORY = 50
        const val MAX_UNFINISHED = 20
    }
}
