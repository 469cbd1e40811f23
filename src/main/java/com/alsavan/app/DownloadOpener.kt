package com.alsavan.app

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.util.Locale

/**
 * 下载完成后的「打开文件」与「分享」：把下载产物交给系统去打开/分享。
 *
 * 优先经 [FileProvider] 转成 `content://` uri 并授予临时读权限；authority 为 `包名.fileprovider`。
 *
 * 关键约定：
 *  - 跳转时附加 [Intent.FLAG_GRANT_READ_URI_PERMISSION]，只授予读权限；
 *  - 找不到任何能打开该类型的 app 时回退 toast 提示，不因 [ActivityNotFoundException] 崩溃。
 */
class DownloadOpener(private val context: Context) {

    /**
     * 用系统应用打开该下载产物。
     *
     * 文件不存在或为空时 toast 提示并返回。
     */
    fun open(record: DownloadRecord) {
        val file = File(record.filePath)
        // A zero-length file counts as missing, so an empty or truncated download never reaches
        // another app.
        if (!file.exists() || file.length() == 0L) {
            toast(R.string.download_open_missing)
            return
        }
        val mime = resolveMime(record, file)
        // APK 一律走系统安装器。
        if (isApk(file, mime)) {
            installApk(file)
            return
        }
        val uri = providerUri(file)
        if (uri != null && launchView(uri, mime)) return

        // FileProvider 取不到 uri 或没有应用响应 → 退回 file:// 打开；仅此一路临时放宽
        // StrictMode 的 file URI 检测。
        val fileUri = Uri.fromFile(file)
        if (launchView(fileUri, mime, allowFileUri = true)) {
            Log.i(TAG, "FileProvider 失败，已退回 file:// 打开：${file.name}")
            return
        }
        // 最后尝试 ACTION_SEND 走分享。
        if (uri != null && launchSend(uri, mime)) return

        toast(R.string.download_open_no_app)
    }

    /**
     * 用系统分享面板把该下载产物分享给其他应用。
     *
     * 只经 FileProvider 分享；遇 APK 直接 toast 拒绝。
     */
    fun share(record: DownloadRecord) {
        val file = File(record.filePath)
        if (!file.exists() || file.length() == 0L) {
            toast(R.string.download_open_missing)
            return
        }
        val mime = resolveMime(record, file)
        if (isApk(file, mime)) {
            toast(R.string.download_share_apk_blocked)
            return
        }
        val uri = providerUri(file)
        if (uri == null || !launchSend(uri, mime)) {
            toast(R.string.download_open_no_app)
        }
    }

    // ── VIEW/SEND 拼装 + 跳转 ────────────────────────────────────────────

    private fun launchView(uri: Uri, mime: String, allowFileUri: Boolean = false): Boolean {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData 同样携带该 uri，读授权随之生效。
            clipData = ClipData.newRawUri(null, uri)
        }
        return start(intent, allowFileUri = allowFileUri)
    }

    private fun launchSend(uri: Uri, mime: String): Boolean {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            clipData = ClipData.newRawUri(null, uri)
        }
        val chooser = Intent.createChooser(send, context.getString(R.string.download_open_with))
        return start(chooser)
    }

    /**
     * 拉起系统选择器/目标应用。[ActivityNotFoundException] 记 info 并返回 false（交由调用方 toast 提示）；
     * 其它 exception 记 warn 同样返 false。
     *
     * `allowFileUri = true` 时临时切到 [StrictMode.VmPolicy.LAX]，仅用于 [launchView] 的 file:// 兜底，
     * 结束后恢复原策略。
     */
    private fun start(intent: Intent, allowFileUri: Boolean = false): Boolean {
        // 仅 file:// 兜底时临时放宽 VM 策略。
        val prevPolicy = if (allowFileUri) StrictMode.getVmPolicy() else null
        // prevPolicy is non-null only in this branch, so the finally block restores only a policy
        // that was replaced here.
        if (allowFileUri) StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        try {
            context.startActivity(intent)
            return true
        } catch (notFound: ActivityNotFoundException) {
            Log.i(TAG, "没有应用能处理 $intent")
            return false
        } catch (failure: Exception) {
            Log.w(TAG, "打开失败：$intent", failure)
            return false
        } finally {
            // 不论能否拉起，一律把 VM 策略原样恢复。
            if (prevPolicy != null) StrictMode.setVmPolicy(prevPolicy)
        }
    }

    /**
     * 交给系统安装器安装 APK。未授予「安装未知应用」则提示并跳该开关页；
     * 先 FileProvider（VIEW），失败再 file:// 兜底（同 [launchView]）。
     */
    private fun installApk(file: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            toast(R.string.download_install_permission_needed)
            // A failure to open the settings page is swallowed, since the toast has already been
            // shown.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            return
        }
        val uri = providerUri(file)
        // The package-archive type, never the recorded one (which may be generic), so that an
        // installer is matched.
        if (uri != null && launchView(uri, APK_MIME)) return
        // FileProvider 失败 → file:// 兜底。
        val fileUri = Uri.fromFile(file)
        if (!launchView(fileUri, APK_MIME, allowFileUri = true)) {
            toast(R.string.download_open_no_app)
        }
    }

    // ── 构造部件 ──────────────────────────────────────────────────

    /**
     * 解析目标文件 MIME：优先用 [DownloadRecord.mimeType]，为空时按后缀取（[MimeTypeMap.getSingleton]），
     * 都拿不到再退到通配 `*&#47;*`。
     */
    private fun resolveMime(record: DownloadRecord, file: File): String {
        val recordMime = record.mimeType
        if (!recordMime.isNullOrBlank()) return recordMime
        // Locale.US keeps lowercasing independent of the device locale; for example "Report.PDF"
        // gives "pdf", which maps to application/pdf.
        val ext = file.extension.lowercase(Locale.US)
        if (ext.isNotEmpty()) {
            val fromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (fromExt != null) return fromExt
        }
        // Neither the record nor the extension gave a type, so any app may claim the file.
        return "*/*"
    }

    /** 用 [FileProvider] 把 [File] 转为可跨进程分享的 content uri；失败返 null。 */
    private fun providerUri(file: File): Uri? = try {
        // Throws when the file lies outside the paths configured for this authority; the catch
        // below turns that into a null uri.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (failure: Throwable) {
        Log.e(TAG, "FileProvider 取 URI 失败：${file.absolutePath}", failure)
        null
    }

    /**
     * The extension check catches an .apk whose recorded mime is generic, so it still goes to the
     * installer or is refused for sharing.
     */
    private fun isApk(file: File, mime: String): Boolean =
        mime == APK_MIME || file.extension.equals("apk", ignoreCase = true)

    private fun toast(res: Int) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show()
    }

    private companion object {
        const val TAG = "AubDownloadOpen"
        const val APK_MIME = "application/vnd.android.package-archive"
    }
}
