package com.alsavan.app

/**
 * The three distinct results a restore operation can report.
 */
enum class RestoreOutcome {
    RESTORED,

    NEEDS_INITIAL_TAB,

    PRISTINE_TAB,
}
