/*
 * Keeps at most one pre-created WebView for the current host Context. warmUp records the host
 * weakly and schedules fill on the main Handler. acquire pops the idle view and calls warmUp again
 * with a longer delay to refill the slot. releaseAll and trim increment generation and cancel the
 * pending task, so a queued task that still runs exits early; then they destroy the idle views.
 * The state has no locks; every public entry first checks onMainThread and does nothing off the
 * main thread.
 */
package com.alsavan.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference

// AUB：WebView 进程级预热复用池。
//   - 常驻 1 个预创建 WebView，acquire 直接取出，池空时返回 null。
//   - 线程模型：`WebView` 须在主线程使用，所有入口在非主线程调用时忽略。
//     `acquire()` 不同步补建，而是排程稍后补满。
//   - 排程走 [Handler]：补满按代际号取消，释放或清空后旧的预热任务不再执行。
//   - 内存压力：[trim] 清空空闲实例。

object WebViewPool {
    private const val TAG = "AubWebViewPool"
    /** 池容量。 */
    private const val MAX_IDLE = 1
    /** 预热默认延迟。 */
    private const val WARM_DELAY_MS = 250L
    /** 取走后补一个的延迟。 */
    private const val REFILL_DELAY_MS = 350L

    private val idle = ArrayDeque<WebView>()
    /** 宿主 Context，用于创建 WebView；以 WeakReference 持有，不推迟其销毁。 */
    private var ownerRef: WeakReference<Context>? = null
    private val handler = Handler(Looper.getMainLooper())
    private var pendingWarm: Runnable? = null
    /**
     * A task captures this value when it is created and runs fill only if the value is still the
     * same.
     */
    private var generation: Int = 0

    val idleCount: Int get() = idle.size

    /**
     * 排程预热：填满空闲槽至 [MAX_IDLE]（默认 [WARM_DELAY_MS] 延后）。已满则 no-op。
     * 宿主更换时先释放旧宿主的空闲实例。
     */
    fun warmUp(owner: Context, delayMs: Long = WARM_DELAY_MS) {
        if (!onMainThread("warmUp")) return
        val current = ownerRef?.get()
        if (current != null && current !== owner) {
            // 宿主界面更换：释放旧 owner 的空闲实例，换新 owner 重新预热。
            Log.i(TAG, "宿主已更换，释放旧池")
            releaseAll()
        }
        ownerRef = WeakReference(owner)
        // When the slot is already full this returns before any cancel, so an earlier pending task
        // stays queued.
        if (idle.size >= MAX_IDLE) return

        pendingWarm?.let { handler.removeCallbacks(it) }
        val myGen = generation
        val task = Runnable {
            pendingWarm = null
            if (myGen != generation) return@Runnable
            fill()
        }
        pendingWarm = task
        // With a zero or negative delay, fill runs synchronously before warmUp returns.
        if (delayMs <= 0) task.run() else handler.postDelayed(task, delayMs)
    }

    /**
     * 取出一个预热实例；池空返回 null（调用方自行即时创建）。
     * 取走后排程在 [REFILL_DELAY_MS] 后补下一个。
     */
    @Suppress("ReturnCount")
    fun acquire(): WebView? {
        if (!onMainThread("acquire")) return null
        val wv = idle.removeLastOrNull() ?: run {
            Log.d(TAG, "池空，回退即时创建")
            return null
        }
        Log.d(TAG, "命中预热池（剩余 ${idle.size}）")
        // Passes the same owner, so warmUp does not release anything; it only schedules a refill
        // after 350 ms. If the host was released or garbage-collected, no refill happens.
        ownerRef?.get()?.let { warmUp(it, delayMs = REFILL_DELAY_MS) }
        return wv
    }

    /** 释放全部空闲实例；传入 owner 时仅当其为当前宿主才释放。 */
    fun releaseAll(owner: Context? = null) {
        if (!onMainThread("releaseAll")) return
        // A caller that is not the current host cannot clear the pool. This also applies when no
        // host is recorded.
        if (owner != null && ownerRef?.get() !== owner) return
        generation++
        pendingWarm?.let { handler.removeCallbacks(it) }
        pendingWarm = null
        val size = idle.size
        while (true) {
            val wv = idle.removeLastOrNull() ?: break
            // Failures from destroy are ignored, so the loop still empties the deque.
            runCatching { wv.destroy() }
        }
        if (size > 0) {
            Log.d(TAG, "释放空闲实例 $size 个")
        }
        // Without an owner, neither fill nor the refill in acquire does anything until warmUp is
        // called again.
        ownerRef = null
    }

    /** 低内存时清空空闲实例并取消待执行的预热，下次由 warmUp 重建。 */
    fun trim() {
        if (!onMainThread("trim")) return
        // Unlike releaseAll, this keeps ownerRef. A later warmUp with the same owner therefore
        // just refills the slot without releasing anything.
        if (idle.isNotEmpty() || pendingWarm != null) {
            Log.w(TAG, "内存紧张，清空预热池（${idle.size} 个）")
            generation++
            pendingWarm?.let { handler.removeCallbacks(it) }
            pendingWarm = null
            while (true) {
                val wv = idle.removeLastOrNull() ?: break
                runCatching { wv.destroy() }
            }
        }
    }

    /** 主线程：补满空闲槽至 [MAX_IDLE]。 */
    @Suppress("LoopWithTooManyJumpStatements") // 单线程 fill 至 MAX_IDLE 的显式循环
    private fun fill() {
        val owner = ownerRef?.get() ?: return // 无宿主（已释放）时不补
        while (idle.size < MAX_IDLE) {
            // A failed creation ends the loop with the slot unfilled; there is no retry until the
            // next warmUp.
            val wv = runCatching { PerfTrace.section("pool:create") { WebView(owner) } }
                .onFailure { Log.w(TAG, "预热 WebView 失败", it) }
                .getOrNull() ?: return
            idle.addLast(wv)
            Log.d(TAG, "预热完成（池内 ${idle.size}）")
        }
    }

    private fun onMainThread(what: String): Boolean {
        // A thread with no Looper gets null here, so it is rejected as well.
        if (Looper.myLooper() == Looper.getMainLooper()) return true
        Log.w(TAG, "$what 必须在主线程调用，已忽略")
        return false
    }
}
