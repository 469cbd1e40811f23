/*
 * Times main-thread work and frame gaps and logs them under the AubPerf tag, but only while
 * enabled is true. section wraps a block in a Trace section, records its name in lastSection, and
 * warns when the block takes 24 ms or more. The frame monitor reads lastSection so that each
 * dropped frame is blamed on the last timed section. markBootStart must run before
 * reportBootFirstPage, which logs the elapsed time once and then clears the start mark.
 */
package com.alsavan.app

import android.os.SystemClock
import android.os.Trace
import android.util.Log
import android.view.Choreographer

/**
 * 性能排查埋点 —— 只在开关 [enabled] 打开时生效，默认关闭。
 *
 * 想查卡顿时把 [enabled] 设为 true，就能看到三类信息：
 *   ①「xxx 阻塞 12ms」—— 被计时的主线程段超过 [SLOW_SECTION_MS]，说明哪段同步代码在堵；
 *   ②「掉帧 60ms（当时在做：xxx）」—— 帧间隔超过 [FRAME_JANK_MS]；
 *   ③ 启动到首个页面就绪的总耗时。
 * 同时每段都套一段 Trace，配合录制 trace 还能在 Perfetto 里看主线程火焰图。
 *
 * 看结果：终端 `adb logcat -s AubPerf`。
 */
object PerfTrace {

    /** true 时输出日志并录制 trace；false 时所有方法都是空操作 */
    var enabled = false

    private const val TAG = "AubPerf"

    /** 主线程同步段超过这个毫秒就打印（16 约一帧，24 起步即很可能致卡）*/
    private const val SLOW_SECTION_MS = 24L

    /** 两帧回调间隔超过这个毫秒就算掉帧 */
    private const val FRAME_JANK_MS = 24L

    /** 最近一个被执行的埋点段名，掉帧时报出来定位元凶 */
    @Volatile
    var lastSection: String = "idle"
        private set

    /** 包一段 Trace；开启时顺带打印超阈值的耗时 */
    fun <T> section(name: String, block: () -> T): T {
        // When disabled, the block runs with no timing and lastSection keeps its old value.
        if (!enabled) return block()
        lastSection = name
        Trace.beginSection(name)
        val start = SystemClock.uptimeMillis()
        // The finally block closes the Trace section and logs the timing even when the block
        // throws, so every beginSection still gets its endSection.
        try {
            return block()
        } finally {
            Trace.endSection()
            val cost = SystemClock.uptimeMillis() - start
            // For example, a start at 1000 and an end at 1030 give a cost of 30, which is at least
            // 24, so a warning is logged.
            if (cost >= SLOW_SECTION_MS) Log.w(TAG, "$name 阻塞 ${cost}ms")
        }
    }

    /** 开始监测主线程掉帧（只监测当前进程）*/
    fun startFrameMonitor() {
        if (!enabled) return
        FrameMonitor.start()
    }

    /**
     * Not gated by enabled, so the monitor can still be stopped after the switch is turned off.
     */
    fun stopFrameMonitor() = FrameMonitor.stop()

    private var bootStartedAt = 0L

    /** 标记冷启动开始 */
    fun markBootStart() {
        if (!enabled) return
        bootStartedAt = SystemClock.uptimeMillis()
    }

    /** 首个页面就绪时报总耗时，只报一次 */
    fun reportBootFirstPage(url: String) {
        // A zero start means markBootStart never ran or the report was already made, and the reset
        // below makes every later call return here.
        if (!enabled || bootStartedAt <= 0L) return
        val cost = SystemClock.uptimeMillis() - bootStartedAt
        bootStartedAt = 0L
        Log.i(TAG, "冷启动 → 首个页面就绪 ${cost}ms：$url")
    }

    /** 用 Choreographer 帧回调判掉帧：连续两次回调间隔被拉长即卡顿 */
    private object FrameMonitor : Choreographer.FrameCallback {
        private var running = false
        private var lastFrameNanos = 0L

        fun start() {
            if (running) return
            running = true
            // Resetting the mark makes the first frame after a restart only set a baseline, so no
            // gap is measured against a frame from before the stop.
            lastFrameNanos = 0L
            Choreographer.getInstance().postFrameCallback(this)
        }

        fun stop() {
            running = false
            Choreographer.getInstance().removeFrameCallback(this)
        }

        override fun doFrame(frameTimeNanos: Long) {
            // A callback that arrives after stop returns without reposting, which ends the loop.
            if (!running) return
            if (lastFrameNanos != 0L) {
                // Integer division turns nanoseconds into whole milliseconds, so 33,400,000 ns
                // becomes 33 ms, which is at least 24 and gets logged.
                val gap = (frameTimeNanos - lastFrameNanos) / 1_000_000
                if (gap >= FRAME_JANK_MS) Log.w(TAG, "掉帧 ${gap}ms（当时在做：$lastSection）")
            }
            lastFrameNanos = frameTimeNanos
            Choreographer.getInstance().postFrameCallback(this)
        }
    }
}
