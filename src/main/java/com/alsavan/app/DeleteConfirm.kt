package com.alsavan.app

/**
 * Kinds of delete awaiting confirmation; being private, it is visible only in this file.
 */
internal enum class DeleteConfirm { CLEAR_LIST, DELETE_ALL }
