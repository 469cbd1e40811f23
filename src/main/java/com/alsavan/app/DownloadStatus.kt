/*
 * Lifecycle states a download record moves through.
 */
package com.alsavan.app

enum class DownloadStatus { RUNNING, PAUSED, DONE, FAILED, CANCELED }
