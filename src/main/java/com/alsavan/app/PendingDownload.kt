package com.alsavan.app

/**
 * 一次待决策下载的所有「头信息」。
 */
data class PendingDownload(
    val url: String,
    val fileName: String,
    val contentLength: Long,
    val userAgent: String?,
    val contentDisposition: String?,
    val mimeType: String?,
    val referer: String?,
    val cookie: String?,
)
