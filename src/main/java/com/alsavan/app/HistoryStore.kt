/*
 * Keeps browsing history in an in-memory Compose state list, newest first, and mirrors its
 * non-ephemeral entries to a JSON file in the app's files directory. Construction loads that file
 * through restore. record, remove and clear change the list on the caller's thread and then call
 * persist, which passes a filtered snapshot to one background thread. Snapshots are merged under
 * writeLock, so while a write runs only the newest waiting snapshot is written next. Each write
 * goes to a temporary file that is then renamed over the JSON file.
 */
package com.alsavan.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * "浏览历史"本地存储 —— Compose 状态列表为单一真源 + 单一 JSON 文件落盘。
 *
 * 列表按访问时间倒序（最新在前），封顶 1000 条，超出从末尾移除。
 *
 * 无痕项（ephemeral）只留在内存列表里，从不写盘。
 *
 * 同 URL 再次访问：把已有项顶到头部并刷新时间，不新增条目。
 *
 * 线程模型：调用方线程改 [_entries] + io 后台线程写盘 —— 合并式快照，只让最新快照落盘。
 */
class HistoryStore(private val context: Context) {
  /** Compose 状态列表，单一真源。按 visitTime 倒序（最新在前）。 */
  private val _entries: SnapshotStateList<HistoryEntry> = mutableStateListOf()

  /** 历史 id 自增，从 1 开始单调递增。 */
  private val nextId: AtomicLong = AtomicLong(1L)

  /** 落盘目标（原子写 .tmp + rename）。 */
  private val indexFile: File = File(context.filesDir, FILE_NAME)

  /** 合并式写盘执行器（daemon 线程）。 */
  private val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "aub-history").apply { isDaemon = true }
  }

  /** 待写盘的非无痕历史快照及写盘状态，持锁读写。 */
  private val writeLock: Any = Any()
  /**
   * Latest snapshot waiting to be written; null means nothing is pending.
   */
  private var pendingSnapshot: List<HistoryEntry>? = null
  /**
   * True from when persist queues drain until drain finds nothing pending, so at most one drain
   * task exists at a time.
   */
  private var writing: Boolean = false

  /**
   * 只读视图 —— 供 UI 直接 observe（非无痕 + 无痕混合）。
   *
   * 注意：返回的是 **同一个** SnapshotStateList 引用（非拷贝）—— 调用方不得 mutate，仅供渲染。
   */
  val entries: List<HistoryEntry>
    get() = _entries

  /** 启动时把磁盘文件里的历史恢复为 Compose 状态列表；损坏 / 不存在→安全忽略。 */
  init {
    restore()
  }

  /**
   * 记录一次浏览访问。
   *
   * 行为：
   *  - 非 http(s) URL → 跳过；历史只收录真实网页。
   *  - 已有同 URL 的记录 → 更新 title（若 [title] 非空）、time 到现在，并把该项顶到头部。
   *  - 其它 URL → 新建项插头部。
   *  - 无痕访问（[ephemeral]=true）→ 只进内存列表；除非封顶时挤掉了已落盘的项，否则不写盘。
   */
  fun record(title: String, url: String, ephemeral: Boolean) {
    if (!isRecordable(url)) return
    val now = System.currentTimeMillis()
    // The title is trimmed and cut to 200 characters; a blank result keeps the existing entry's
    // title.
    val t = title.trim().take(MAX_TITLE_LENGTH)
    // 同 URL：更新 title/time 并顶到头部（一次"刷新"≠ 一条新历史）。
    val existingIdx = _entries.indexOfFirst { it.url == url }
    // A revisit reuses the old id, and the entry stays ephemeral only if both visits were, so an
    // ephemeral revisit of a saved page (true && false) gives a persisted entry that gets written.
    val newEntry: HistoryEntry = if (existingIdx >= 0) {
      val old = _entries.removeAt(existingIdx)
      HistoryEntry(
        id = old.id,
        title = if (t.isBlank()) old.title else t,
        url = url,
        visitTime = now,
        ephemeral = ephemeral && old.ephemeral, // 新旧都是无痕时才保持无痕
      )
    } else {
      HistoryEntry(
        id = nextId.getAndIncrement(),
        title = t,
        url = url,
        visitTime = now,
        ephemeral = ephemeral,
      )
    }
    _entries.add(0, newEntry)
    // 封顶 1000：超出移除末尾项；挤掉的若是已落盘项，磁盘也需要重写。
    var evictedPersisted = false
    // Each call adds exactly one entry, so at most one is evicted: at 1000 entries the add makes
    // 1001 and the tail entry is dropped.
    while (_entries.size > MAX_ENTRIES) {
      if (!_entries.removeAt(_entries.lastIndex).ephemeral) evictedPersisted = true
    }
    if (newEntry.ephemeral && !evictedPersisted) return // 无痕不入磁盘
    persist()
  }

  /**
   * 按 id 单条移除。幂等；ephemeral 项同样走此路径（只移内存，不触盘）。
   */
  fun remove(id: Long) {
    val idx = _entries.indexOfFirst { it.id == id }
    if (idx < 0) return
    val removed = _entries.removeAt(idx)
    if (removed.ephemeral) return // 无痕项没落盘过，也不必触盘重写
    persist()
  }

  /** 清空全部历史。 */
  fun clear() {
    if (_entries.isEmpty()) {
      persist() // 空列表原子写覆盖——与 [record] 非空列表可安全共用 writeToDisk
      return
    }
    _entries.clear()
    persist()
  }

  fun isRecordable(url: String): Boolean =
    url.startsWith("http://") || url.startsWith("https://")

  // ============================== 文件读写 ==============================

  private fun restore() {
    if (!indexFile.exists()) return
    try {
      val arr = JSONArray(indexFile.readText())
      var maxId = 0L
      for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val url = o.optString("url")
        if (!isRecordable(url)) continue
        // Missing or non-positive ids get maxId + 1; for example, stored ids 5, 0, 3 load as 5, 6,
        // 3, and nextId becomes 7.
        val id = o.optLong("id").takeIf { it > 0 } ?: (maxId + 1L)
        maxId = maxOf(maxId, id)
        _entries.add(
          HistoryEntry(
            id = id,
            title = o.optString("title"),
            url = url,
            visitTime = o.optLong("time"),
            ephemeral = false, // 磁盘上的历史永远是非无痕——无痕不写盘，所以不该存在磁盘
          ),
        )
      }
      nextId.set(maxId + 1L)
      while (_entries.size > MAX_ENTRIES) _entries.removeAt(_entries.lastIndex)
    } catch (throwable: Throwable) {
      Log.w(TAG, "历史文件损坏，已忽略", throwable)
    }
  }

  private fun persist() {
    // 合并式写盘：只让最后一次快照落盘（原子 .tmp + rename），省 IO。非无痕项才落盘（防无痕泄漏）。
    val snapshot = _entries.filter { !it.ephemeral }
    val start: Boolean
    synchronized(writeLock) {
      pendingSnapshot = snapshot
      start = if (writing) false else { writing = true; true }
    }
    // execute is called outside the lock; if a drain is already active, it picks up this snapshot
    // on its next loop.
    if (start) io.execute { drain() }
  }

  private fun drain() {
    while (true) {
      val snapshot = synchronized(writeLock) {
        val s = pendingSnapshot
        pendingSnapshot = null
        // writing is cleared in the same locked block as the null check, so a persist that races
        // this exit sees writing as false and starts a new drain.
        if (s == null) writing = false
        s
      } ?: return
      writeToDisk(snapshot)
    }
  }

  /** 原子落盘非无痕历史。任意异常都吞掉仅记 warn——历史丢失不应把主流程拉崩。 */
  private fun writeToDisk(snapshot: List<HistoryEntry>) {
    try {
      val arr = JSONArray()
      for (entry in snapshot) {
        val o = JSONObject()
        // These keys match the ones restore reads; the ephemeral flag is not stored.
        o.put("id", entry.id)
        o.put("title", entry.title)
        o.put("url", entry.url)
        o.put("time", entry.visitTime)
        arr.put(o)
      }
      val tmp = File(context.filesDir, "$FILE_NAME.tmp")
      tmp.writeText(arr.toString())
      if (!tmp.renameTo(indexFile)) {
        // rename 失败才退到直写（丢原子性总比丢数据好）。
        tmp.delete()
        indexFile.writeText(arr.toString())
      }
    } catch (throwable: Throwable) {
      Log.w(TAG, "写历史失败", throwable)
    }
  }

  private companion object {
    /** 历史列表上限（条）。封顶见 [record]。 */
    const val MAX_ENTRIES = 1000

    /** 单条 title 截断上限（字符）。 */
    const val MAX_TITLE_LENGTH = 200

    /** JSON 文件名（落盘目录 = context.filesDir）。 */
    const val FILE_NAME = "history.json"

    const val TAG = "AubHistory"
  }
}
