package com.alsavan.app

/**
 * Kinds of delete awaiting confirmation.
 */
internal enum class DeleteConfirm { CLEAR_LIST, DELETE_ALL }
