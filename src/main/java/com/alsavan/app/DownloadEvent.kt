/*
 * Wraps a DownloadRecord in one of five sealed event kinds, so a `when` over them can be
 * exhaustive while every kind still exposes the record through the shared property.
 */
package com.alsavan.app

/**
 * 推送给下载面板的实时事件，每条都带一份下载记录。
 *
 * - [Started]：下载已入队。
 * - [Completed]：下载成功收尾。
 * - [Failed]：下载失败。
 * - [Paused]：下载已暂停。
 * - [Canceled]：下载被取消。
 */
sealed interface DownloadEvent {

    /** 该事件对应的下载记录。 */
    val record: DownloadRecord

    /**
     * As data classes, two events of the same kind holding equal records compare equal.
     */
    data class Started(override val record: DownloadRecord) : DownloadEvent
    data class Completed(override val record: DownloadRecord) : DownloadEvent
    data class Failed(override val record: DownloadRecord) : DownloadEvent
    data class Paused(override val record: DownloadRecord) : DownloadEvent
    data class Canceled(override val record: DownloadRecord) : DownloadEvent
}
