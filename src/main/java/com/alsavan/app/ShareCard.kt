/*
 * Renders a ReaderResult as one long JPEG card and hands it to the system share sheet. render
 * first fetches the article images in parallel on IO threads and re-encodes each one to a
 * size-bounded JPEG in Base64. Failed images stay as null slots, so indices still match what the
 * page script asks for. On the main thread it fills an HTML shell asset with escaped metadata and
 * the raw content, then loads it into a WebView with network access turned off. The page script
 * pulls image data over Bridge in chunks and pushes the finished card back in chunks. awaitCard
 * turns those callbacks into one suspend result under a timeout, and writeCache deletes earlier
 * cards before it writes the new file, which share passes on through FileProvider.
 */
package com.alsavan.app

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * “阅读卡片”——把一篇 [ReaderResult] 渲染成一张单页长图分享出去。
 *
 * 流程
 * 1. 并发取回正文里每张图（`coroutineScope` + `Semaphore` 限流），
 *    内存里重编码成 JPEG、转 Base64；取不到的图留空。
 * 2. 主线程起一个关掉网络的 `WebView`，把 `assets/card.html` 当壳子，模板里的
 *    `<!--AUB_CARD_CONTENT-->` 换成正文 HTML，再注入 [Bridge]；页面脚本经桥分块取图，
 *    画好卡片后把图片的 Base64 分块回传，在这边拼起来解码。
 * 3. `suspendCancellableCoroutine` 把这一串回调包成 `suspend fun render(...): File`：
 *    成功返回缓存文件；超时 / 页数不对 / 块不全 / 脚本报错全部抛异常。
 *
 * 写盘前会清掉上一批卡片。
 */
object ShareCard {

    /** 卡片宽度。 */
    const val CARD_WIDTH = 1080

    /** 缓存目录名。`cacheDir/share_cards/`。 */
    private const val CACHE_DIR = "share_cards"

    /**
     * Template read from the app's assets; every placeholder below is a literal substring replaced
     * in buildDocument.
     */
    private const val ASSET_SHELL = "card.html"
    /**
     * Replaced with the content HTML without escaping, and last, so placeholder text that appears
     * inside the article itself is left untouched by the earlier replacements.
     */
    private const val CONTENT_TOKEN = "<!--AUB_CARD_CONTENT-->"
    /**
     * The metadata placeholders from here on are replaced with HTML-escaped values.
     */
    private const val SITE_TOKEN = "__CARD_SITE__"
    private const val PUBLISHED_TOKEN = "__CARD_PUBLISHED__"
    private const val TITLE_TOKEN = "__CARD_TITLE__"
    private const val URL_TOKEN = "__CARD_URL__"

    /**
     * Replaced with the plain digits of the height limit from cardHeightLimit.
     */
    private const val MAX_H_TOKEN = "__CARD_MAX_H__"

    /**
     * 卡片最大高度（px）：普通设备 30 000，低内存设备 20 000；
     * memoryClass 低于 [LOW_RAM_MEMORY_CLASS] MB 也按低内存算。
     */
    private const val MAX_CARD_HEIGHT = 30_000
    /**
     * Used when the device reports low RAM or a memory class below the threshold.
     */
    private const val MAX_CARD_HEIGHT_LOW_RAM = 20_000
    /**
     * Threshold in MB, also used as the fallback memory class, which is not below itself, so a
     * missing ActivityManager yields the normal height.
     */
    private const val LOW_RAM_MEMORY_CLASS = 256
    /**
     * Replaced with the escaped localized truncation note.
     */
    private const val NOTE_TOKEN = "__CARD_NOTE__"

    /** 单张图片抓取的最大字节数。 */
    const val MAX_IMAGE_BYTES = 8 * 1024 * 1024

    /** 并发抓图数。 */
    private const val FETCH_PARALLELISM = 3

    /** 超过这个数的图只取前这么多张。 */
    private const val MAX_IMAGES = 30

    /** 图片总字节预算，抓一张累加一张，超过就停取。 */
    private const val MAX_TOTAL_BYTES = 30L * 1024 * 1024

    /** JPEG 重编码质量。 */
    private const val JPEG_QUALITY = 85

    /** 图片重编码的长边上限。超过就按比例缩。 */
    private const val MAX_IMAGE_SIDE = 2000

    /** 桥上每块的最大字符数（取图分块与回传卡片分块共用）。 */
    private const val CHUNK_BYTES = 256 * 1024

    /** 卡片回传的最大块数。 */
    private const val MAX_CHUNKS = 512

    /** 整条渲染管线的时限，超时即判失败。 */
    private const val TIMEOUT_MS = 90_000L

    /**
     * Also passed as the log tag to fetchImageBytes.
     */
    private const val TAG = "AubCard"

    /** 取图 + 渲染 + 写缓存文件，返回卡片文件。 */
    suspend fun render(context: Context, result: ReaderResult): File {
        // Images are fetched before any WebView exists; the list has at most MAX_IMAGES entries
        // and may contain nulls.
        val images = withContext(Dispatchers.IO) { fetchAllImages(context, result) }
        val okCount = images.count { it != null }
        Log.i(TAG, "卡片图片可用 $okCount/${images.size}")

        // WebView creation, use and destruction all happen inside this Main context.
        return withContext(Dispatchers.Main) {
            val shell = readShell(context)
                ?: throw IOException("assets/$ASSET_SHELL 读取失败")
            val cardHeight = cardHeightLimit(context)
            // Built before the WebView so that a failing asset read throws without creating a
            // view.
            val document = buildDocument(context, shell, result, cardHeight)

            val webView = WebView(context)
            var written: File? = null
            try {
                // awaitCard never yields null itself, so null here means the timeout fired;
                // withTimeoutOrNull also cancels awaitCard, which triggers its stopLoading
                // handler.
                val jpeg = withTimeoutOrNull(TIMEOUT_MS) {
                    awaitCard(webView, document, images)
                } ?: throw IOException("卡片生成超时（${TIMEOUT_MS}ms）")

                val file = writeCache(context, jpeg)
                written = file
                file
            } catch (error: Throwable) {
                // 出错时不留下已写的缓存文件。
                written?.let { runCatching { it.delete() } }
                // Rethrows the original error unchanged, including the timeout IOException and
                // cancellation.
                throw error
            } finally {
                // 无论结局，都停掉并销毁 WebView。
                runCatching { webView.stopLoading() }
                // Detaches the bridge before destroy so no script callback reaches the
                // continuation's closures afterwards.
                runCatching { webView.removeJavascriptInterface(BRIDGE_NAME) }
                runCatching { webView.destroy() }
            }
        }
    }

    /** 低内存设备降低卡片最大高度。 */
    internal fun cardHeightLimit(context: Context): Int {
        // A safe cast, so a null or unexpected service falls through to the defaults below.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val lowRamDevice = activityManager?.isLowRamDevice == true
        // Example: memoryClass 192 gives 20000 px; memoryClass 256 with isLowRamDevice false gives
        // 30000 px.
        val memoryClassMb = activityManager?.memoryClass ?: LOW_RAM_MEMORY_CLASS
        val result = if (lowRamDevice || memoryClassMb < LOW_RAM_MEMORY_CLASS) {
            MAX_CARD_HEIGHT_LOW_RAM
        } else {
            MAX_CARD_HEIGHT
        }
        Log.i(TAG, "卡片高度上限 $result px（lowRam=$lowRamDevice memoryClass=${memoryClassMb}MB）")
        return result
    }

    /** 把卡片文件经 FileProvider 交给系统分享面板；没有可接收的应用时返回 false。 */
    fun share(context: Context, file: File): Boolean {
        // getUriForFile throws if the file is outside the provider's configured paths or the
        // authority is unknown; that is logged and reported as false.
        val uri = runCatching {
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file,
            )
        }.onFailure { Log.e(TAG, "FileProvider 取 URI 失败：${file.absolutePath}", it) }
            .getOrNull() ?: return false

        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // URI 同时放进 ClipData，读权限随之授予接收方。
            clipData = ClipData.newRawUri(null, uri)
            // The grant is set on the inner intent and again on the chooser so the chosen app can
            // read the URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context such as the
        // application context.
        val chooser = Intent.createChooser(send, context.getString(R.string.card_share))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // true only means the chooser was launched, not that anything was actually shared.
        return try {
            context.startActivity(chooser)
            true
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "没有应用能接收图片分享", error)
            false
        }
    }

    /**
     * 把 [ReaderResult.imageUrls] 逐一抓下来归一为 JPEG + Base64。并发度由 [Semaphore]
     * 限在 [FETCH_PARALLELISM]，整体有总字节预算。
     */
    @Suppress("NestedBlockDepth")
    internal suspend fun fetchAllImages(
        context: Context,
        result: ReaderResult,
    ): List<PreparedImage?> {
        val urls = result.imageUrls
        if (urls.isEmpty()) return emptyList()

        // URLs beyond the cap are dropped from the list entirely, so the page sees at most 30
        // images.
        val limited = if (urls.size > MAX_IMAGES) {
            Log.w(TAG, "正文共 ${urls.size} 张图，只取前 $MAX_IMAGES 张")
            urls.take(MAX_IMAGES)
        } else {
            urls
        }

        // Removes the "; wv" token from the WebView user agent; if WebSettings throws, a generic
        // string is used.
        val userAgent = runCatching { WebSettings.getDefaultUserAgent(context) }
            .getOrNull()?.replace("; wv", "") ?: "Mozilla/5.0"

        // Shared by all concurrent fetches; AtomicLong because several IO threads add to it at
        // once.
        val totalBytes = AtomicLong(0)
        val semaphore = Semaphore(FETCH_PARALLELISM)

        return coroutineScope {
            // map, async and awaitAll keep input order, so slot i always belongs to limited[i]
            // whatever the completion order; Bridge depends on this alignment.
            limited.map { imageUrl ->
                async(Dispatchers.IO) {
                    semaphore.withPermit {
                        // Only skips once the budget is already spent; up to three fetches run
                        // together, so several can pass this check before any of them adds its
                        // size.
                        if (totalBytes.get() >= MAX_TOTAL_BYTES) {
                            Log.w(TAG, "图片总量已达上限，跳过：$imageUrl")
                            return@withPermit null
                        }

                        val fetched = fetchImageBytes(
                            imageUrl,
                            result.sourceUrl,
                            userAgent,
                            MAX_IMAGE_BYTES,
                            TAG,
                        ) ?: run {
                            Log.d(TAG, "图片跳过（取不到）：$imageUrl")
                            return@withPermit null
                        }

                        // The budget counts raw downloaded bytes, not the re-encoded size.
                        // Example: 29 MB so far plus a 2 MB image gives 31 MB, so that image is
                        // dropped, but its 2 MB stays counted, so later images are skipped too.
                        val accumulated = totalBytes.addAndGet(fetched.bytes.size.toLong())
                        if (accumulated > MAX_TOTAL_BYTES) {
                            // 把这张也算进去之后才超的，这张也不要了。
                            Log.w(TAG, "图片总量超过上限，丢弃：$imageUrl（累计 $accumulated B）")
                            return@withPermit null
                        }

                        val reencoded = reencode(fetched.bytes)
                            ?: run {
                                Log.d(TAG, "图片跳过（解码或重编码失败）：$imageUrl")
                                return@withPermit null
                            }

                        // NO_WRAP gives one unbroken line, so chunk boundaries in imageChunk are
                        // plain character offsets.
                        val base64 = Base64.encodeToString(reencoded, Base64.NO_WRAP)
                        // bytes holds the re-encoded size, not the downloaded size.
                        PreparedImage(imageUrl, base64, reencoded.size)
                    }
                }
            }.awaitAll()
        }
    }

    /** 取来的字节 → 最长边钳 [MAX_IMAGE_SIDE]、白底拍平、JPEG 重编码。任一步失败返回空。 */
    @Suppress("ReturnCount")
    internal fun reencode(bytes: ByteArray): ByteArray? {
        // runCatching catches any Throwable, including allocation failures, so any failing step
        // becomes null plus a warning log.
        return runCatching {
            val bounds = BitmapFactory.Options().apply {
                // A bounds-only decode reads the dimensions without allocating pixels.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Undecodable data leaves the dimensions at -1, so nothing further is attempted.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null

            // Power-of-two subsampling cuts decode memory first; exact scaling to the limit
            // happens after decoding.
            val sampleSize = sampleSize(bounds.outWidth, bounds.outHeight)
            val sampled = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            val source = BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.size,
                sampled,
            ) ?: return@runCatching null

            // Example: 5000x3000 decodes at sample 2 as about 2500x1500, then ratio 0.8 gives
            // 2000x1200.
            val side = maxOf(source.width, source.height)
            val scaled = if (side > MAX_IMAGE_SIDE) {
                val ratio = MAX_IMAGE_SIDE.toFloat() / side
                // coerceAtLeast(1) stops extreme aspect ratios from producing a zero side, for
                // example a 1-pixel height times 0.8.
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * ratio).toInt().coerceAtLeast(1),
                    (source.height * ratio).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                source
            }

            // JPEG 没有透明通道：贴到白底上，避免透过去是黑。
            val flattened = Bitmap.createBitmap(
                scaled.width,
                scaled.height,
                Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(flattened)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(scaled, 0f, 0f, null)

            val output = ByteArrayOutputStream()
            val compressed = flattened.compress(
                Bitmap.CompressFormat.JPEG,
                JPEG_QUALITY,
                output,
            )
            // createScaledBitmap can return the source itself, so the identity check prevents
            // recycling the same bitmap twice.
            if (scaled !== source) runCatching { scaled.recycle() }
            runCatching { flattened.recycle() }
            runCatching { source.recycle() }
            if (compressed) output.toByteArray() else null
        }.onFailure { Log.w(TAG, "图片重编码失败", it) }.getOrNull()
    }

    /**
     * Doubles while halving still leaves the longest side at or above MAX_IMAGE_SIDE. Example:
     * 8000 goes to 4000, then 2000, and returns 4; 3999 returns 1.
     */
    private fun sampleSize(width: Int, height: Int): Int {
        var size = 1
        var side = maxOf(width, height)
        while (side / 2 >= MAX_IMAGE_SIDE) {
            size *= 2
            side /= 2
        }
        return size
    }

    /** 抓到的一张图：原始 URL、base64（给脚本）、字节数。 */
    class PreparedImage(
        val url: String,
        val base64: String,
        val bytes: Int,
    )

    /**
     * 在主线程建好 [webView]，塞进 [Bridge]，把壳子和正文喂进去，并把脚本的各种结局
     * 全部收敛成一个 [suspendCancellableCoroutine] 的完成与否。
     */
    @Suppress("LongMethod", "CognitiveComplexMethod", "CyclomaticComplexMethod")
    internal suspend fun awaitCard(
        webView: WebView,
        document: String,
        images: List<PreparedImage?>,
    ): ByteArray {
        /**
         * JavascriptInterface methods run on a WebView background thread, so every callback below
         * posts to the main looper; chunks, expectedTotal and finished are only touched there.
         */
        return suspendCancellableCoroutine { continuation ->
            val mainHandler = Handler(Looper.getMainLooper())

            // base64 全体装配在这儿（page=0，按 index 升序排好才拼）。
            val chunks = HashMap<Int, String>()
            // Taken from the most recently accepted chunk's total.
            var expectedTotal = 0
            var finished = false

            // Only onDone calls this; a quiet return leaves finished false so onDone can report
            // the incomplete chunk set.
            fun assemble(truncated: Boolean) {
                if (finished) return
                // Chunk count must match the total; the loop below also needs every index from 0.
                // Example: total 3 with indices 0, 1 and 5 passes this size check, then stops at
                // missing index 2.
                if (expectedTotal <= 0 || chunks.size != expectedTotal) return

                val joined = StringBuilder()
                for (index in 0 until expectedTotal) {
                    val part = chunks[index] ?: return
                    joined.append(part)
                }

                val jpeg = runCatching {
                    Base64.decode(joined.toString(), Base64.DEFAULT)
                }.onFailure { Log.e(TAG, "卡片 base64 解码失败", it) }
                    .getOrNull()
                // An empty decode counts as failure, just like a decode exception.
                if (jpeg == null || jpeg.isEmpty()) {
                    if (continuation.isActive) {
                        continuation.resumeWithException(IOException("卡片解码失败"))
                    }
                    return
                }
                // Set before resuming so that a repeated done call cannot assemble again.
                finished = true
                Log.i(TAG, "卡片就绪 ${jpeg.size} B truncated=$truncated")
                if (continuation.isActive) continuation.resume(jpeg)
            }

            val settings = webView.settings
            settings.javaScriptEnabled = true
            // 不需要 storage / 文件访问。
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // 关掉一切网络加载。
            settings.blockNetworkLoads = true
            settings.blockNetworkImage = true
            // 关掉缩放。
            settings.setSupportZoom(false)
            settings.builtInZoomControls = false
            settings.displayZoomControls = false

            // 软件层绘制，白底。
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            webView.setBackgroundColor(Color.WHITE)

            webView.webViewClient = object : WebViewClient() {
                // The main frame returns null so the loaded document itself proceeds; every
                // subresource it references receives an empty text/plain body.
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    // 主框架照常加载；其余子资源一律回一个空响应。
                    if (request.isForMainFrame) return null
                    return WebResourceResponse(
                        "text/plain",
                        "utf-8",
                        ByteArrayInputStream(ByteArray(0)),
                    )
                }
            }

            // Registered before loadDataWithBaseURL so the interface exists when the page's
            // scripts run.
            webView.addJavascriptInterface(
                Bridge(
                    images = images,
                    onChunk = { page, index, total, data ->
                        mainHandler.post {
                            // Any page other than 0 fails the whole render at once.
                            if (page != 0) {
                                // 单图模式只应收到第 0 页。
                                if (continuation.isActive) {
                                    continuation.resumeWithException(
                                        IOException("收到了第 ${page + 1} 页：单图模式只应有一页"),
                                    )
                                }
                                return@post
                            }
                            // Caps the card Base64 at 512 × 262144 = 134217728 characters.
                            if (total !in 1..MAX_CHUNKS) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(IOException("块数异常：$total"))
                                }
                                return@post
                            }
                            if (data.length > CHUNK_BYTES) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(
                                        IOException("单块超限：${data.length}"),
                                    )
                                }
                                return@post
                            }
                            // A repeated index overwrites the earlier chunk.
                            chunks[index] = data
                            expectedTotal = total
                        }
                    },
                    onPageDone = { page, width, height ->
                        mainHandler.post {
                            // 仅作诊断日志。
                            Log.i(TAG, "卡片画布 ${width}x$height（page=$page）")
                        }
                    },
                    onDone = { pageCount, truncated ->
                        mainHandler.post {
                            // A page count other than exactly one is treated as failure before any
                            // assembly.
                            if (pageCount != 1) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(
                                        IOException("页数不符：应为 1，实际 $pageCount"),
                                    )
                                }
                                return@post
                            }
                            assemble(truncated)
                            // Reaches here only when assemble returned without finishing, for
                            // example after receiving 2 of 3 chunks; a decode failure has already
                            // resumed, so isActive is false then.
                            if (!finished && continuation.isActive) {
                                continuation.resumeWithException(
                                    IOException("块不全：收到 ${chunks.size}/$expectedTotal"),
                                )
                            }
                        }
                    },
                    onFail = { message ->
                        mainHandler.post {
                            // The script's message becomes the IOException text that render
                            // rethrows.
                            Log.w(TAG, "卡片脚本报错：$message")
                            if (continuation.isActive) {
                                continuation.resumeWithException(IOException(message))
                            }
                        }
                    },
                ),
                BRIDGE_NAME,
            )

            // Runs on cancellation, including the timeout in render; the WebView itself is
            // destroyed by render's finally block.
            continuation.invokeOnCancellation {
                mainHandler.post { runCatching { webView.stopLoading() } }
            }

            // A null base URL loads the document as about:blank.
            webView.loadDataWithBaseURL(
                null,
                document,
                "text/html",
                "utf-8",
                null,
            )
        }
    }

    /**
     * The JavaScript global name the page script calls; it is the same literal as TAG.
     */
    private const val BRIDGE_NAME = "AubCard"

    /**
     * Returns null on any failure, which render turns into an IOException.
     */
    private fun readShell(context: Context): String? = runCatching {
        context.assets.open(ASSET_SHELL).use { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        }
    }.onFailure { Log.w(TAG, "读取 $ASSET_SHELL 失败", it) }.getOrNull()

    /**
     * Each replace swaps every occurrence of its token, and the order matters: content goes last,
     * as described at CONTENT_TOKEN.
     */
    internal fun buildDocument(
        context: Context,
        shell: String,
        result: ReaderResult,
        maxCardHeightPx: Int,
    ): String {
        val site = siteNameOf(result.sourceUrl)
        return shell
            .replace(SITE_TOKEN, TextUtils.htmlEncode(site))
            .replace(TITLE_TOKEN, TextUtils.htmlEncode(result.title))
            .replace(PUBLISHED_TOKEN, TextUtils.htmlEncode(result.publishedAt))
            .replace(URL_TOKEN, TextUtils.htmlEncode(result.sourceUrl))
            .replace(
                NOTE_TOKEN,
                TextUtils.htmlEncode(context.getString(R.string.card_truncated)),
            )
            .replace(MAX_H_TOKEN, maxCardHeightPx.toString())
            .replace(CONTENT_TOKEN, result.contentHtml)
    }

    /** 短站点名：URL 的主机去掉 `www.`；取不到就是 `AlsaVan`。 */
    fun siteNameOf(url: String): String {
        val host = runCatching { URI(url).host.orEmpty() }.getOrDefault("")
        val short = host.removePrefix("www.")
        return short.ifBlank { "AlsaVan" }
    }

    /** 清掉上一批卡片，再把这张落到 `cacheDir/share_cards/`，回 JPEG 文件。 */
    internal fun writeCache(context: Context, jpeg: ByteArray): File {
        // The directory is emptied first, so only the newest card stays on disk.
        val dir = clearCache(context)
        // The stamp has second resolution; names cannot collide because the directory was just
        // cleared.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        val out = File(dir, "card-$stamp.jpg")
        // writeBytes throws IOException on failure, which propagates out of render.
        out.writeBytes(jpeg)
        Log.i(TAG, "卡片落盘 ${out.absolutePath} ${jpeg.size} B")
        return out
    }

    private fun clearCache(context: Context): File {
        val dir = File(context.cacheDir, CACHE_DIR)
        // A directory that already exists skips mkdirs; failing to create it aborts the render.
        if (!dir.exists() && !dir.mkdirs()) {
            throw IOException("无法创建缓存目录：${dir.absolutePath}")
        }
        // listFiles returns null on an I/O error, which is treated as an empty directory.
        val files = dir.listFiles().orEmpty()
        var deleted = 0
        var freed = 0L
        for (file in files) {
            // The size is read before delete so freed counts only bytes that were actually
            // removed.
            val size = file.length()
            if (runCatching { file.delete() }.getOrDefault(false)) {
                deleted++
                freed += size
            }
        }
        if (deleted > 0) {
            // Integer division, so files under 1 KB add 0 KB to the logged total.
            Log.i(TAG, "清掉上一批卡片 $deleted 个，释放 ${freed / 1024} KB")
        }
        return dir
    }

    /**
     * 桥接层：页面脚本经 `AubCard` 调这些方法分块取图，并回传卡片分块与结局。
     * `imageMeta` 返回 "MIME\nURL" 两段式。
     */
    private class Bridge(
        /** 与 [fetchAllImages] 的下标对齐——脚本拿自己的 `i` 来问这张图。 */
        private val images: List<PreparedImage?>,
        private val onChunk: (Int, Int, Int, String) -> Unit,
        private val onPageDone: (Int, Int, Int) -> Unit,
        private val onDone: (Int, Boolean) -> Unit,
        private val onFail: (String) -> Unit,
    ) {

        /**
         * Counts null slots too, so the script iterates over every index and receives an empty
         * result for a missing image.
         */
        @JavascriptInterface
        fun imageCount(): Int = images.size

        /** MIME + URL；图不存在时返回空串。base64 由下面 [imageChunk] 逐块取。 */
        @JavascriptInterface
        fun imageMeta(index: Int): String {
            // getOrNull covers both an out-of-range index and a null slot, and both return "".
            val image = images.getOrNull(index) ?: return ""
            return "image/jpeg\n${image.url}"
        }

        /** 第 [chunk] 块，每块 [CHUNK_BYTES] 个字符。返回 null 代表切完了。 */
        @JavascriptInterface
        fun imageChunk(index: Int, chunk: Int): String? {
            val image = images.getOrNull(index) ?: return null
            // Example: 600000 characters give chunks 0..262144, 262144..524288 and 524288..600000,
            // and chunk 3 returns null; a huge chunk number overflows to a negative start, which
            // the check rejects.
            val start = chunk * CHUNK_BYTES
            if (start < 0 || start >= image.base64.length) return null
            val end = minOf(start + CHUNK_BYTES, image.base64.length)
            return image.base64.substring(start, end)
        }

        /**
         * Forwarded without checks; page, total and size are validated on the main thread in
         * awaitCard.
         */
        @JavascriptInterface
        fun pageChunk(page: Int, index: Int, total: Int, data: String) {
            onChunk(page, index, total, data)
        }

        /**
         * Forwards the canvas size, which awaitCard only logs.
         */
        @JavascriptInterface
        fun pageDone(page: Int, width: Int, height: Int) {
            onPageDone(page, width, height)
        }

        /**
         * Ends the run: awaitCard checks the page count and assembles the chunks here.
         */
        @JavascriptInterface
        fun done(pageCount: Int, truncated: Boolean) {
            onDone(pageCount, truncated)
        }

        /**
         * Any script error fails the whole render with this message.
         */
        @JavascriptInterface
        fun fail(message: String) {
            onFail(message)
        }
    }
}

/**
 * Applied to connecting and to each read separately, not to the download as a whole.
 */
private const val FETCH_CONNECT_TIMEOUT_MS = 10_000
private const val FETCH_READ_TIMEOUT_MS = 10_000

/**
 * 带上该地址的 Cookie 与 referer 拉取一张图片。非 2xx、出错或超过 [maxBytes] 的响应都返回 null。
 */
fun fetchImageBytes(
    url: String,
    referer: String,
    userAgent: String,
    maxBytes: Int = ShareCard.MAX_IMAGE_BYTES,
    tag: String = "AubCard",
): FetchedImage? {
    // Declared outside try so finally can disconnect even when the failure comes after opening.
    var conn: HttpURLConnection? = null
    return try {
        // URI parsing and toURL throw on malformed or relative URLs, which the catch below turns
        // into null.
        conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = FETCH_CONNECT_TIMEOUT_MS
            readTimeout = FETCH_READ_TIMEOUT_MS
            // HttpURLConnection follows redirects only within the same protocol, not between http
            // and https.
            instanceFollowRedirects = true
            setRequestProperty("Accept", "image/avif,image/webp,image/*,*/*;q=0.8")
            setRequestProperty("Referer", referer)
            setRequestProperty("User-Agent", userAgent)
            // Cookies come from the app-wide WebView CookieManager; a blank or failed lookup sends
            // no Cookie header.
            runCatching { CookieManager.getInstance().getCookie(url) }
                .getOrNull()?.takeIf { it.isNotBlank() }
                ?.let { setRequestProperty("Cookie", it) }
        }
        // Reading responseCode sends the request and waits for the status line.
        val code = conn.responseCode
        if (code !in 200..299) {
            Log.d(tag, "图片 HTTP $code：$url"); return null
        }
        val bytes = conn.inputStream.readCapped(maxBytes) ?: return null
        FetchedImage(bytes, conn.contentType?.substringBefore(';')?.trim().orEmpty().ifEmpty { "image/*" })
    } catch (e: Throwable) {
        // Every Throwable, including timeouts, becomes null with a debug log.
        Log.d(tag, "图片取回失败：$url", e); null
    } finally {
        runCatching { conn?.disconnect() }
    }
}

/**
 * 读完此流（用 use 关闭）；累计超过 [maxBytes] 即返回 null——边读边计数，不依赖响应头的 Content-Length。
 */
private fun InputStream.readCapped(maxBytes: Int): ByteArray? = use { input ->
    val out = ByteArrayOutputStream()
    // Reads in 16 KiB steps, so at most maxBytes plus one buffer is held before rejection.
    val buf = ByteArray(16 * 1024)
    while (true) {
        val n = input.read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // Checked after each write with a strict comparison: a body of exactly maxBytes is kept,
        // and one byte more returns null.
        if (out.size() > maxBytes) return null
    }
    // Reaching end of stream within the limit returns the whole body.
    out.toByteArray()
}
