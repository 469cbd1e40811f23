package com.alsavan.app

import android.content.Context

/**
 * Движок блокировки рекламы.
 */
interface AdBlockEngine {
    /** Блокировать ли запрос по этому URL. */
    fun shouldBlock(url: String): Boolean

    /** CSS-селекторы элементов для сокрытия; по умолчанию пустой список. */
    val hideSelectors: List<String>
        get() = emptyList()

    /** Видимое название движка. */
    fun displayName(context: Context): String
}
