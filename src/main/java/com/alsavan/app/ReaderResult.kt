package com.alsavan.app

/** 抓取+解析后的正文（供阅读页渲染）。 */
data class ReaderResult(
    val title: String,
    val byline: String,
    val contentHtml: String,
    val imageCount: Int,
    val textLength: Int,     // 正文字数
    val sourceUrl: String,
    val imageUrls: List<String> = emptyList(),   // 正文里的图片地址
    val publishedAt: String = "",                // 发布时间
    val partial: Boolean = false,                // 是否只抓到部分内容
)
