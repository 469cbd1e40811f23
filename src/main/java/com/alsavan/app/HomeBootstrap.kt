/*
 * Reads and writes one home-page URL string in a private SharedPreferences file, catching any
 * exception so callers get null or a silent no-op instead.
 */
package com.alsavan.app

import android.content.Context

/**
 * 启动期同步读写 SharedPreferences 的窄口 —— 让首帧就能拿到保存的首页 URL。
 *
 * 只持久化"首页 URL"一个字段。
 */
internal object HomeBootstrap {

  private const val FILE = "aub_bootstrap"
  private const val KEY_HOME = "home_page"

  /**
   * 读保存的首页 URL。未设、为空白或读取出错→null。
   */
  fun read(context: Context): String? = runCatching {
    context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
      .getString(KEY_HOME, null)
      ?.takeIf { it.isNotBlank() }
  }.getOrNull()

  /**
   * 写保存的首页 URL。apply 异步落盘；出错则忽略。
   */
  fun write(context: Context, url: String) {
    // apply() updates the in-memory preferences at once, so a later read returns the new URL
    // before the disk write finishes.
    runCatching {
      context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_HOME, url)
        .apply()
    }
  }
}
