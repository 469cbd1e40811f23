package com.alsavan.app

/** 一条书签：编号、标题、网址与创建时间。 */
data class Bookmark(val id: Long, val title: String, val url: String, val createTime: Long)
