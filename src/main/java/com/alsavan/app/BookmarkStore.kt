/*
 * Keeps a Compose-observable list of web bookmarks, newest first, mirrored to a JSON file in the
 * app's files directory. The file is loaded once during construction. add, remove and toggle
 * change the list on the calling thread and then call persist. persist snapshots the list and
 * hands the write to a single background thread, so writes reach disk in the order they were
 * requested. New ids come from a counter that restore moves past the highest stored id.
 */
package com.alsavan.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * 书签：网址收藏，存放在应用 files 目录下的单个 JSON 文件中。
 */
class BookmarkStore(private val context: Context) {
    private val _bookmarks = mutableStateListOf<Bookmark>()
    val bookmarks: List<Bookmark> get() = _bookmarks

    /**
     * Holds the next id to hand out. restore sets it to one past the largest id it read, so new
     * ids never collide with stored ones.
     */
    private val nextId = AtomicLong(1L)
    private val indexFile = File(context.filesDir, FILE_NAME)
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "aub-bookmark").apply { isDaemon = true } }

    init {
        restore()
    }

    /** 当前地址是否已收藏。 */
    fun contains(url: String): Boolean = _bookmarks.any { it.url == url }

    /** 切换收藏：已收藏则取消并返回 false，未收藏则加书签并返回 true。 */
    fun toggle(title: String, url: String): Boolean {
        val existing = _bookmarks.firstOrNull { it.url == url }
        if (existing != null) {
            remove(existing.id)
            return false
        }
        add(title, url)
        return true
    }

    fun add(title: String, url: String) {
        // Non-http(s) urls and urls already present are dropped without notice, which keeps each
        // url unique in the list.
        if (!isBookmarkable(url) || contains(url)) return
        val item = Bookmark(
            id = nextId.getAndIncrement(),
            title = title.trim().take(MAX_TITLE_LENGTH),
            url = url,
            createTime = System.currentTimeMillis(),
        )
        _bookmarks.add(0, item)
        // Trims from the end, where the oldest entries sit because new ones are inserted at index
        // 0. Adding a 501st bookmark drops the oldest one.
        while (_bookmarks.size > MAX_ENTRIES) _bookmarks.removeAt(_bookmarks.lastIndex)
        persist()
    }

    fun remove(id: Long) {
        val index = _bookmarks.indexOfFirst { it.id == id }
        if (index < 0) return
        _bookmarks.removeAt(index)
        persist()
    }

    fun isBookmarkable(url: String): Boolean = url.startsWith("http://") || url.startsWith("https://")

    private fun restore() {
        if (!indexFile.exists()) return
        runCatching {
            val arr = JSONArray(indexFile.readText())
            var maxSeen = 0L
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val url = obj.optString("url")
                if (!isBookmarkable(url)) continue
                // 缺失或非正数的编号按已见最大值顺延分配
                val storedId = obj.optLong("id")
                // Stored ids 0, 5 and missing (optLong gives 0) become 1, 5 and 6, and nextId is
                // then set to 7.
                val id = if (storedId > 0) storedId else maxSeen + 1
                maxSeen = maxOf(maxSeen, id)
                _bookmarks.add(
                    Bookmark(
                        id = id,
                        title = obj.optString("title"),
                        url = url,
                        createTime = obj.optLong("time"),
                    ),
                )
            }
            nextId.set(maxSeen + 1)
        }.onFailure { Log.w(TAG, "书签文件损坏，已忽略", it) }
    }

    private fun persist() {
        // 在调用线程取快照，写盘交给后台线程；先写临时文件再改名替换。
        val snapshot = _bookmarks.map { b ->
            JSONObject().apply {
                put("id", b.id)
                put("title", b.title)
                put("url", b.url)
                put("time", b.createTime)
            }
        }
        // The single executor thread runs writes one at a time in submission order, so the file
        // ends up holding the latest snapshot.
        io.execute {
            runCatching {
                val arr = JSONArray()
                snapshot.forEach { arr.put(it) }
                val tmp = File(context.filesDir, "$FILE_NAME.tmp")
                tmp.writeText(arr.toString())
                // If the rename fails, the target file is overwritten in place, without the
                // protection the temporary file gives.
                if (!tmp.renameTo(indexFile)) {
                    tmp.delete()
                    indexFile.writeText(arr.toString())
                }
            }.onFailure { Log.w(TAG, "写书签失败", it) }
        }
    }

    private companion object {
        const val TAG = "AubBookmark"
        const val FILE_NAME = "bookmarks.json"
        const val MAX_ENTRIES = 500
        const val MAX_TITLE_LENGTH = 200
    }
}
