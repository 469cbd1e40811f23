package com.alsavan.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Owns the stores and the TabManager for this activity instance. They are rebuilt in every
 * onCreate and torn down in onDestroy.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var tabManager: TabManager
    private lateinit var settingsRepository: SettingsRepository
    private lateinit var bookmarkStore: BookmarkStore
    private lateinit var historyStore: HistoryStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Marks boot only on a fresh launch, so recreation after a configuration change does not
        // restart the boot trace.
        if (savedInstanceState == null) PerfTrace.markBootStart()
        enableEdgeToEdge()
        bookmarkStore = BookmarkStore(applicationContext)
        historyStore = HistoryStore(applicationContext)
        tabManager = TabManager(this, historyStore)
        settingsRepository = SettingsRepository(applicationContext)

        // Runs before any tab is opened, because its outcome decides whether a boot tab is needed
        // at all.
        val restoreOutcome = tabManager.restoreState(savedInstanceState)
        if (restoreOutcome == RestoreOutcome.RESTORED) {
            handleLaunchIntent(intent)
            // Tabs are already restored; warm the pool for the next "new tab".
            tabManager.warmPool()
        } else {
            // Boot fast path: with a cached home page the boot tab opens
            // synchronously. Otherwise the persisted home preference is read
            // first, falling back to the bundled start page on failure.
            val cachedHome = settingsRepository.cachedHomePage()
            if (cachedHome != null) {
                PerfTrace.section("boot:home-sync") { openBootTab(restoreOutcome, cachedHome) }
                // The launch URL is handled after the boot tab exists, so the URL opens on top of
                // it.
                handleLaunchIntent(intent)
            } else {
                lifecycleScope.launch {
                    val home = try { settingsRepository.homePage.first() }
                        catch (_: Throwable) { SettingsRepository.DEFAULT_HOME_PAGE }
                    // Activity may have been destroyed during the suspend.
                    // Skip work that needs a live window/decorView.
                    if (isDestroyed || isFinishing) return@launch
                    // Seeds the cache so the next cold start can take the synchronous path above.
                    settingsRepository.seedHomeCache(home)
                    openBootTab(restoreOutcome, home)
                    handleLaunchIntent(intent)
                }
            }
        }

        // Sync the stored language setting with the effective app language.
        lifecycleScope.launch {
            settingsRepository.syncLanguageFromSystem(AppLocale.effectiveLanguage())
        }

        setContent {
            // Until the stored mode emits, the first frames use ThemeMode.DEFAULT.
            val themeMode by settingsRepository.themeMode.collectAsState(initial = ThemeMode.DEFAULT)
            val dark = when (themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            // Status/nav-bar icon contrast follows the resolved theme so text
            // stays readable whether the app is light or dark mode.
            SideEffect {
                val ic = WindowCompat.getInsetsController(window, window.decorView)
                ic.isAppearanceLightStatusBars = !dark
                ic.isAppearanceLightNavigationBars = !dark
            }
            AubTheme(darkTheme = dark) {
                BrowserScreen(
                    tabManager = tabManager,
                    settings = settingsRepository,
                    bookmarks = bookmarkStore,
                    history = historyStore
                )
            }
        }
    }

    private fun openBootTab(outcome: RestoreOutcome, home: String) {
        tabManager.updateHomeUrl(home)
        if (outcome == RestoreOutcome.NEEDS_INITIAL_TAB) {
            // No tab was restored: warm the pool now, then create the first tab.
            tabManager.warmPoolNow()
            tabManager.ensureInitialTab()
        } else {
            tabManager.loadHomeIntoPristineActiveTab()
            tabManager.warmPool()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent, not the one from launch.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    private fun handleLaunchIntent(source: Intent?) {
        if (source == null) return
        val data = source.data ?: return
        // Lowercased with Locale.ROOT so "HTTPS" matches regardless of device locale. Null data
        // and other schemes are ignored.
        val scheme = data.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return
        tabManager.openExternalUrl(data.toString())
        // Cleared so a later call with this same Intent object returns early instead of opening
        // the URL again.
        source.data = null
    }

    override fun onPause() {
        // The WebView is paused before the activity and resumed after it, mirroring the lifecycle
        // order.
        tabManager.activeTab?.webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        tabManager.activeTab?.webView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tabManager.saveState(outState)
    }

    override fun onDestroy() {
        tabManager.destroyAll()
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Release the pooled WebView when memory runs low.
        if (level in TRIM_LEVELS_DROP_POOL) {
            WebViewPool.trim()
        }
    }

    companion object {
        // ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL
        // and TRIM_MEMORY_COMPLETE.
        private val TRIM_LEVELS_DROP_POOL = setOf(10, 15, 80)
    }
}
