package com.alsavan.app

/**
 * 法律页里的一段结构化条款（标题 + 正文）。
 */
internal data class LegalSection(val heading: String, val body: String)
