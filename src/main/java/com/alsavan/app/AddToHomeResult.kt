package com.alsavan.app

/**
 * Результат попытки добавить ярлык на домашний экран.
 */
enum class AddToHomeResult { REQUESTED, LEGACY_REQUESTED, DYNAMIC_ONLY, UNSUPPORTED, NO_URL, FAILED }
