/*
 * Defines ten overlay values, NONE among them, as one enum.
 */
package com.alsavan.app

enum class Overlay { NONE, TABS, BOOKMARKS, HISTORY, SETTINGS, DOWNLOADS, LICENSES, PRIVACY, RUNNER, READER }
