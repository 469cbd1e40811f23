/*
 * A broadcast receiver for the callback sent after a home-screen shortcut is pinned; it reads the
 * shortcut id extra, logs it under a fixed tag and shows a short toast.
 */
package com.alsavan.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

/**
 * 桌面快捷方式固定成功的回执：只写 logcat 并弹出提示，不改快捷方式数据。
 */
class ShortcutPinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_SHORTCUT_ID)
        // A missing id extra is logged as an empty id, not as null.
        Log.i(TAG, "桌面快捷方式已固定成功：id=${id.orEmpty()}")
        Toast.makeText(context, R.string.add_home_done, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val TAG = "AubShortcut"
        // 回执 Intent 中携带快捷方式 id 的 extra 键。
        const val EXTRA_SHORTCUT_ID = "android.intent.extra.shortcut.ID"
    }
}
