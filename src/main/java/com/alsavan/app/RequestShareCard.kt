/*
 * Renders a share card for a result and hands the file to the share flow. If no app accepts it, or
 * rendering throws, a failure toast is shown. Cancellation is logged and rethrown so it reaches
 * the coroutine.
 */
package com.alsavan.app

import android.content.Context
import android.util.Log
import android.widget.Toast

import java.util.concurrent.CancellationException

internal suspend fun requestShareCard(
    context: Context,
    result: ReaderResult,
    isRendering: Boolean,
    onRenderingChange: (Boolean) -> Unit,
) {
    try {
        val file = ShareCard.render(context, result)
        if (!ShareCard.share(context, file)) {
            Log.w("AubReader", "没有应用能接收分享")
            Toast.makeText(context, R.string.card_failed, Toast.LENGTH_SHORT).show()
        }
    } catch (cancel: CancellationException) {
        Log.i("AubReader", "分享卡片已取消")
        throw cancel
    } catch (renderError: Throwable) {
        Log.w("AubReader", "分享卡片生成失败", renderError)
        Toast.makeText(context, R.string.card_failed, Toast.LENGTH_SHORT).show()
    } finally {
        // Resets the flag only when the caller reported rendering as active.
        if (isRendering) onRenderingChange(false)
    }
}
