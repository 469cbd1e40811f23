package com.alsavan.app

/**
 * File-private, so only code in FileDownloader.kt can reference this suffix.
 */
private const val PART_SUFFIX = ".part"
