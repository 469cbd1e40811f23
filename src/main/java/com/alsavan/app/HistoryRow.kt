package com.alsavan.app

/**
 * 历史列表行 —— 头（日期桶）/ 项（一条浏览）。
 *
 * 密封让 `when` 编译期穷尽。
 */
internal sealed interface HistoryRow {
  /** 按日期分组的标题。 */
  data class Header(val bucket: HistoryBucket) : HistoryRow

  /** 一条浏览记录。 */
  data class Item(val entry: HistoryEntry) : HistoryRow
}
