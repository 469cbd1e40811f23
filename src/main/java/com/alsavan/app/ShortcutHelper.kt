/*
 * Turns a web page into a home-screen shortcut that reopens the URL in MainActivity. requestPin
 * checks the URL and builds the label on the caller's thread, then hands icon work to a single
 * background thread. That thread looks in a per-host cache, then tries icons declared on the site
 * root, then well-known paths, and finally draws a letter avatar, all within one shared time
 * budget. publish then runs on the main thread: it pushes a dynamic shortcut, asks the launcher to
 * pin one, and sends the legacy install broadcast only if the pin request was not accepted.
 */
package com.alsavan.app

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * “添加到主屏幕”：把当前网页做成桌面快捷方式，点击后用本浏览器打开该网址。
 *
 * 同时走三条路：动态快捷方式、requestPinShortcut 固定请求、旧版 INSTALL_SHORTCUT 广播。
 */
class ShortcutHelper(private val context: Context) {

    /**
     * Lets onResult be delivered on the main thread, because icon loading runs on iconExecutor.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 把网页固定到桌面。图标的下载与合成在后台线程进行，[onResult] 在主线程回调。
     * 快捷方式的 id 由网址哈希得出，重复添加会更新同一条。
     */
    fun requestPin(url: String, title: String, onResult: (AddToHomeResult) -> Unit) {
        // Only strings starting with "http" pass, which covers http and https; for example "" or
        // "about:blank" returns NO_URL at once on the caller's thread without touching the
        // executor.
        if (url.isBlank() || !url.startsWith("http")) {
            onResult(AddToHomeResult.NO_URL)
            return
        }
        val label = shortLabel(title, url)
        // The executor has one thread, so requests queue and run in order, and a later request for
        // the same host can hit the cache an earlier one filled.
        iconExecutor.execute {
            // Any exception inside loadIcon falls back to a plain coloured circle, so publish
            // always receives a bitmap.
            val icon = runCatching { loadIcon(url, title) }.getOrNull() ?: solidCircleBitmap()
            mainHandler.post {
                onResult(publish(url, label, icon))
            }
        }
    }

    // ── 图标 ──────────────────────────────────────────────────────

    /**
     * 查找该站点的图标，顺序如下：
     *
     *  1. **首页声明**：解析 `<link rel="…icon…">`，按 `sizes` 从大到小尝试。
     *  2. **约定路径**：依次试 /favicon.ico、/apple-touch-icon*.png。
     *  3. **都没有**：退到字母头像。
     *
     * 下载到的图标都要过 [isBigEnough]（短边 ≥ [MIN_ICON_PX]）。结果按 host 缓存。
     */
    private fun loadIcon(pageUrl: String, title: String): Bitmap {
        // hostOf lowercases the host, so "Example.com" and "example.com" share one cache entry; an
        // empty host skips both network stages and ends in the avatar.
        val host = hostOf(pageUrl)
        synchronized(iconCache) {
            // A cached bitmap that has since been recycled is ignored, and the icon is built
            // again.
            iconCache[host]?.takeIf { !it.isRecycled }?.let { return it }
        }
        // 整站预算：首页与约定路径共用同一个截止时间。
        val deadline = SystemClock.elapsedRealtime() + ICON_BUDGET_MS

        // Each stage runs only when the one before returned null; letterAvatar never returns null,
        // so the chain always yields a bitmap.
        val icon = fetchDeclaredIcon(host, pageUrl, deadline)
            ?: fetchWellKnownIcon(host, deadline)
            ?: letterAvatar(host, title)
        // The fallback avatar is cached too, so later requests for the same host on this instance
        // do not go back to the network.
        synchronized(iconCache) { iconCache[host] = icon }
        return icon
    }

    /**
     * 解析网站首页 `<link rel="…icon…">` 声明的图标，按 `sizes` 从大到小依次下载，
     * 返回第一个尺寸足够的。
     */
    private fun fetchDeclaredIcon(host: String, pageUrl: String, deadline: Long): Bitmap? {
        if (host.isEmpty()) return null
        val remaining = deadline - SystemClock.elapsedRealtime()
        // The page request gets at most PAGE_TIMEOUT_MS, less if the budget is already partly
        // spent; for example, 800 ms left gives an 800 ms timeout.
        val pageTimeout = PAGE_TIMEOUT_MS.coerceAtMost(remaining)
        if (pageTimeout <= 0) return null
        val origin = originOf(pageUrl, host)
        // Always fetches the site root "/" rather than pageUrl, decodes it as UTF-8, and only sees
        // link tags within the first MAX_PAGE_BYTES.
        val html = httpGetBytes("$origin/", pageTimeout.toInt(), MAX_PAGE_BYTES)
            ?.let { String(it, Charsets.UTF_8) }
            ?: return null
        val candidates = parseIconLinks(html, origin)
        // An empty candidate list is only logged; the method then returns null, which lets the
        // well-known paths be tried.
        if (candidates.isEmpty()) {
            Log.d(TAG, "$host 的首页没有声明任何图标")
        }
        for (candidate in candidates) {
            // Each download's timeout is whatever budget is left, and httpGetBytes caps it further
            // at PER_REQUEST_TIMEOUT_MS.
            val left = deadline - SystemClock.elapsedRealtime()
            if (left <= 0) break
            val bitmap = fetchBitmap(candidate, left.toInt()) ?: continue
            // fetchBitmap returns small bitmaps unscaled, so this check is what rejects them.
            if (isBigEnough(bitmap)) return bitmap
            Log.d(TAG, "声明图标尺寸不足，跳过：$candidate（${bitmap.width}px）")
        }
        return null
    }

    /**
     * 首页没有可用的声明时，依次试约定俗成的图标路径。
     */
    private fun fetchWellKnownIcon(host: String, deadline: Long): Bitmap? {
        if (host.isEmpty()) return null
        for (candidate in WELL_KNOWN_PATHS) {
            val left = deadline - SystemClock.elapsedRealtime()
            if (left <= 0) break
            // Always builds an https URL from the bare host, with no port.
            val url = "https://$host$candidate"
            val bitmap = fetchBitmap(url, left.toInt()) ?: continue
            if (isBigEnough(bitmap)) return bitmap
            Log.d(TAG, "约定路径图标尺寸不足，跳过：$url（${bitmap.width}px）")
        }
        return null
    }

    /**
     * 下载并解码候选图标；尺寸足够的再统一成 [ICON_SIZE_PX] 见方的 ARGB_8888，
     * 太小的原样返回，留给调用方的 [isBigEnough] 跳过。
     * SVG 无法解码，直接返回 null。
     */
    private fun fetchBitmap(url: String, timeoutMs: Int): Bitmap? {
        // Only the URL suffix is checked; SVG data served under another name simply fails to
        // decode later.
        if (url.endsWith(".svg", ignoreCase = true)) return null
        val bytes = httpGetBytes(url, timeoutMs, MAX_ICON_BYTES) ?: return null
        // A 32×32 favicon comes back as is and is rejected by the caller, while a 256×256 one is
        // scaled to 192×192.
        return decodeBitmap(bytes)?.let { if (isBigEnough(it)) normalize(it) else it }
    }

    /** 图标短边需 ≥ [MIN_ICON_PX]。 */
    private fun isBigEnough(bitmap: Bitmap): Boolean =
        minOf(bitmap.width, bitmap.height) >= MIN_ICON_PX

    /**
     * 缩放到 192 × 192 并转成 ARGB_8888；已经符合时原样返回。
     */
    private fun normalize(src: Bitmap): Bitmap {
        // Returns the input untouched when it already has the target size and config, which avoids
        // an extra copy.
        if (src.width == ICON_SIZE_PX && src.height == ICON_SIZE_PX &&
            src.config == Bitmap.Config.ARGB_8888
        ) {
            return src
        }
        // Both sides are set to ICON_SIZE_PX, so a non-square source such as 180×120 is stretched
        // to 192×192.
        val scaled = Bitmap.createScaledBitmap(src, ICON_SIZE_PX, ICON_SIZE_PX, true)
        if (scaled.config == Bitmap.Config.ARGB_8888) return scaled
        // If the ARGB_8888 copy fails, the scaled bitmap is returned in its own config.
        return scaled.copy(Bitmap.Config.ARGB_8888, false) ?: scaled
    }

    /**
     * 用 BitmapFactory 解码图标字节；ICO 内嵌 PNG 时先取出其中最大的一枚。
     * 解码失败返回 null。
     */
    private fun decodeBitmap(bytes: ByteArray): Bitmap? = runCatching {
        // Non-ICO data, or an ICO with no PNG entry, is passed to BitmapFactory unchanged.
        val payload = unwrapIcoPng(bytes) ?: bytes
        val bitmap = BitmapFactory.decodeByteArray(payload, 0, payload.size) ?: return@runCatching null
        // Converts to ARGB_8888 and keeps the original if the copy returns null; any exception in
        // this block yields null.
        if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap
        else bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
    }.getOrNull()

    /**
     * ICO 文件（ICONDIR / ICONDIRENTRY）的条目可以直接存 PNG 数据。
     * 取出其中面积最大的那枚 PNG；不是 ICO 或没有 PNG 条目时返回 null。
     */
    private fun unwrapIcoPng(bytes: ByteArray): ByteArray? {
        // Requires the 6-byte ICONDIR header plus at least one 16-byte directory entry.
        if (bytes.size < 6 + 16) return null
        // ICONDIR: reserved(0), type(1 = ICO), count
        if (bytes[0].toInt() != 0 || bytes[1].toInt() != 0 ||
            bytes[2].toInt() != 1 || bytes[3].toInt() != 0
        ) {
            return null
        }
        // The entry count is a little-endian 16-bit value, and only 1 to 64 entries are accepted.
        val count = (bytes[4].toInt() and 0xff) or ((bytes[5].toInt() and 0xff) shl 8)
        if (count <= 0 || count > 64) return null
        var bestArea = 0
        var bestPng: ByteArray? = null
        for (i in 0 until count) {
            // Entry i starts at 6 + 16·i, so the third entry (i = 2) starts at byte 38.
            val entry = 6 + i * 16
            // Stops at a truncated directory and keeps whatever best PNG was found so far.
            if (entry + 16 > bytes.size) break
            var width = bytes[entry].toInt() and 0xff
            var height = bytes[entry + 1].toInt() and 0xff
            // The image size is at entry offset 8 and the data offset at offset 12, both
            // little-endian 32-bit.
            val dataSize = readIntLe(bytes, entry + 8)
            val dataOffset = readIntLe(bytes, entry + 12)
            // Skips entries too small to hold the signature or whose data would run past the end
            // of the file.
            if (dataSize < 8 || dataOffset <= 0 || dataOffset + dataSize > bytes.size) continue
            // PNG 签名 89 50 4E 47
            if ((bytes[dataOffset].toInt() and 0xff) != 0x89 ||
                bytes[dataOffset + 1].toInt() != 0x50 ||
                bytes[dataOffset + 2].toInt() != 0x4E ||
                bytes[dataOffset + 3].toInt() != 0x47
            ) {
                continue
            }
            // 宽高字节为 0 表示 256
            if (width == 0) width = 256
            if (height == 0) height = 256
            // An entry with width and height bytes of 0 counts as 256×256 = 65536, which beats a
            // 48×48 entry (2304).
            val area = width * height
            if (area > bestArea) {
                bestArea = area
                // Copies out only that entry's bytes, so BitmapFactory sees a standalone PNG.
                bestPng = bytes.copyOfRange(dataOffset, dataOffset + dataSize)
            }
        }
        return bestPng
    }

    /**
     * Joins four bytes in little-endian order; callers have already checked that offset + 4 is
     * within the array.
     */
    private fun readIntLe(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)

    /**
     * 从首页 HTML 的 `<link>` 标签中提取 icon 类链接，去重后按声明尺寸从大到小排，
     * 最多取 [MAX_DECLARED_CANDIDATES] 个。跳过 `rel` 含 `mask-icon` 的和 `type` 是 SVG 的。
     * 没写 `sizes` 时，apple-touch-icon 按 [APPLE_TOUCH_ICON_PX] 计，其余按 [UNDECLARED_ICON_SCORE] 计。
     */
    private fun parseIconLinks(html: String, baseUrl: String): List<String> {
        val ranked = ArrayList<Pair<String, Int>>()
        // A regex scan: every `<link …>` text in the HTML matches, wherever it appears in the
        // page.
        for (tag in LINK_TAG.findAll(html)) {
            val attrs = HashMap<String, String>(6)
            for (attr in ATTRIBUTE.findAll(tag.value)) {
                // Attribute names are lowercased, and a repeated attribute overwrites the earlier
                // one; only quoted values are captured.
                attrs[attr.groupValues[1].lowercase(Locale.US)] = attr.groupValues[2]
            }
            val rel = attrs["rel"]?.lowercase(Locale.US) ?: continue
            // Substring match, so "shortcut icon" and "apple-touch-icon" both count.
            if ("icon" !in rel || "mask-icon" in rel) continue
            val href = attrs["href"]?.takeIf { it.isNotBlank() } ?: continue
            val type = attrs["type"]?.lowercase(Locale.US).orEmpty()
            if ("svg" in type) continue
            // For example, sizes "16x16 32x32" scores 32; an apple-touch-icon without sizes scores
            // 180, and a plain icon without sizes scores 48.
            val score = declaredSize(attrs["sizes"].orEmpty()).takeIf { it > 0 }
                ?: if ("apple-touch-icon" in rel) APPLE_TOUCH_ICON_PX else UNDECLARED_ICON_SCORE
            val resolved = resolveUrl(baseUrl, href) ?: continue
            ranked.add(resolved to score)
        }
        // distinctBy keeps the first occurrence of each URL and its score; the stable sort keeps
        // document order among equal scores.
        return ranked.distinctBy { it.first }
            .sortedByDescending { it.second }
            .take(MAX_DECLARED_CANDIDATES)
            .map { it.first }
    }

    /** `sizes` 属性中最大的边长（px）；为空或无法解析（如 `any`）时返回 0。 */
    private fun declaredSize(sizes: String): Int {
        if (sizes.isBlank()) return 0
        var best = 0
        // Splits on single spaces and reads only the width part; "192X192" becomes 192 after
        // lowercasing, while "any" is skipped.
        for (token in sizes.lowercase(Locale.US).split(' ')) {
            val x = token.substringBefore('x').trim().toIntOrNull() ?: continue
            if (x > best) best = x
        }
        return best
    }

    /** 把 href 解析成绝对网址；协议相对网址补 https，出错时返回 null。 */
    private fun resolveUrl(base: String, href: String): String? = runCatching {
        when {
            // data URI 不下载。
            href.startsWith("data:", ignoreCase = true) -> null
            href.startsWith("http://", true) || href.startsWith("https://", true) -> href
            // Protocol-relative hrefs always get https.
            href.startsWith("//") -> "https:$href"
            else -> URL(URL(base), href).toString()
        }
    }.getOrNull()

    /**
     * 字母头像：渐变圆形底色 + 白色粗体首字母。出错时退到纯色圆。
     */
    private fun letterAvatar(host: String, title: String): Bitmap = runCatching {
        val size = ICON_SIZE_PX
        val color = avatarColor(host)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 背景：上浅下深的渐变圆，四周留 AVATAR_MARGIN_PX 边距。
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - AVATAR_MARGIN_PX, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient runs from the colour lightened by 12% at the top to the plain colour at
            // the bottom.
            shader = LinearGradient(0f, 0f, 0f, size.toFloat(), lighten(color, 0.12f), color, Shader.TileMode.CLAMP)
        })

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = size * LETTER_SCALE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // ascent is negative, so subtracting half of descent + ascent puts the glyph's visual
        // middle at the circle's centre.
        val baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(avatarLabel(host, title), size / 2f, baseline, paint)
        bitmap
    }.getOrElse { solidCircleBitmap() }

    private fun avatarLabel(host: String, title: String): String {
        // Strips common mobile prefixes in this order, so "m.example.com" becomes "example.com"
        // and gives "E".
        var h = host.removePrefix("www.").removePrefix("m.").removePrefix("wap.").removePrefix("mobile.")
        // Takes the first ASCII letter or digit only.
        h.firstOrNull { it.isLetterOrDigit() && it.code < 128 }?.let { return it.uppercaseChar().toString() }
        // 域名里没有 ASCII 字母或数字时，退到标题的第一个字符。
        title.trim().firstOrNull { !it.isWhitespace() }?.let { return it.uppercaseChar().toString() }
        // Used when neither the host nor the title supplies a character.
        return "A"
    }

    /** 按 host 哈希从 [AVATAR_COLORS] 里取底色，同一站点颜色固定。 */
    private fun avatarColor(host: String): Int =
        if (host.isEmpty()) AVATAR_COLORS[0]
        else AVATAR_COLORS[(host.hashCode() and 0x7fffffff) % AVATAR_COLORS.size]

    /**
     * Moves each channel part of the way toward 255; for red 26 with amount 0.12, 26 + 229·0.12 =
     * 53.48 becomes 53.
     */
    private fun lighten(color: Int, amount: Float): Int =
        Color.rgb(
            (Color.red(color) + (255 - Color.red(color)) * amount).toInt(),
            (Color.green(color) + (255 - Color.green(color)) * amount).toInt(),
            (Color.blue(color) + (255 - Color.blue(color)) * amount).toInt(),
        )

    /**
     * Fills an edge-to-edge circle in the first palette colour with no margin or text; this is the
     * last-resort icon.
     */
    private fun solidCircleBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(ICON_SIZE_PX, ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawCircle(
            ICON_SIZE_PX / 2f,
            ICON_SIZE_PX / 2f,
            ICON_SIZE_PX / 2f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AVATAR_COLORS[0] },
        )
        return bitmap
    }

    /** 同步 GET，最多读取 [maxBytes] 字节；非 2xx、空响应或出错时返回 null。 */
    private fun httpGetBytes(url: String, timeoutMs: Int, maxBytes: Int): ByteArray? =
        runCatching {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // The connect and read timeouts are separate, each capped at
                // PER_REQUEST_TIMEOUT_MS, so one request can take longer than either value.
                connection.connectTimeout = timeoutMs.coerceAtMost(PER_REQUEST_TIMEOUT_MS)
                connection.readTimeout = timeoutMs.coerceAtMost(PER_REQUEST_TIMEOUT_MS)
                connection.instanceFollowRedirects = true
                connection.useCaches = false
                connection.setRequestProperty("User-Agent", ICON_USER_AGENT)
                connection.setRequestProperty("Accept", "image/*,text/html;q=0.9,*/*;q=0.8")
                val code = connection.responseCode
                // Non-2xx responses return null without the body being read.
                if (code !in 200..299) return@runCatching null
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var total = 0
                connection.inputStream.use { input ->
                    while (total < maxBytes) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        val keep = minOf(read, maxBytes - total)
                        out.write(buffer, 0, keep)
                        total += keep
                        if (keep < read) break
                    }
                }
                // An empty body counts as failure.
                if (total == 0) null else out.toByteArray()
            } finally {
                // Always disconnects, including on early return or exception; any failure is
                // logged and becomes null.
                connection.disconnect()
            }
        }.onFailure { e ->
            Log.d(TAG, "请求失败：$url（${e.javaClass.simpleName}）")
        }.getOrNull()

    // ── 发布快捷方式 ─────────────────────────────────────────────

    private fun publish(url: String, label: String, bitmap: Bitmap): AddToHomeResult {
        val icon = IconCompat.createWithBitmap(bitmap)
        // The dynamic shortcut is always attempted first, whatever happens with pinning later.
        val dynamicOk = pushDynamicShortcut(url, label, icon)

        // An exception here is treated the same as pinning being unsupported.
        val pinSupported = runCatching {
            ShortcutManagerCompat.isRequestPinShortcutSupported(context)
        }.getOrDefault(false)

        // 优先请求系统固定快捷方式。
        if (pinSupported && tryPin(buildShortcut(url, label, icon))) {
            // REQUESTED only means the launcher accepted the request; the user's confirmation
            // arrives later through the pin callback.
            return AddToHomeResult.REQUESTED
        }
        if (pinSupported) {
            Log.w(TAG, "requestPinShortcut 未被系统受理，改走旧版广播")
        }

        // 固定请求没成时，再发旧版安装广播。
        val legacyOk = installLegacyShortcut(url, label, bitmap)

        // A dynamic success is reported as DYNAMIC_ONLY even if the legacy broadcast was also
        // sent; FAILED and UNSUPPORTED differ only in whether pinning was supported.
        return when {
            dynamicOk -> AddToHomeResult.DYNAMIC_ONLY
            legacyOk -> AddToHomeResult.LEGACY_REQUESTED
            pinSupported -> AddToHomeResult.FAILED
            else -> AddToHomeResult.UNSUPPORTED
        }
    }

    /**
     * 推送动态快捷方式（长按应用图标可见），推送前先裁掉多出的旧条目。
     */
    private fun pushDynamicShortcut(url: String, label: String, icon: IconCompat): Boolean = runCatching {
        // Trims first, so pushing does not go past MAX_DYNAMIC.
        trimDynamicShortcuts()
        // Uses the same id as the pinned shortcut, so adding the same URL again updates the
        // existing entry.
        val info = ShortcutInfoCompat.Builder(context, shortcutId(url))
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(launchIntent(url))
            .setActivity(ComponentName(context, MainActivity::class.java))
            .setRank(0) // 排在最前
            .build()
        // The Boolean result of pushDynamicShortcut becomes the method's result; exceptions become
        // false.
        ShortcutManagerCompat.pushDynamicShortcut(context, info)
    }.onFailure { e -> Log.w(TAG, "pushDynamicShortcut 失败", e) }.getOrDefault(false)

    /** 动态快捷方式达到 [MAX_DYNAMIC] 个时，只保留前 MAX_DYNAMIC - 1 个，给新的一条腾位置。 */
    private fun trimDynamicShortcuts() {
        // If reading the list fails, it counts as empty and nothing is trimmed.
        val current = runCatching {
            ShortcutManagerCompat.getDynamicShortcuts(context)
        }.getOrElse { emptyList() }
        if (current.size < MAX_DYNAMIC) return
        // With MAX_DYNAMIC = 4 and four existing shortcuts, drop(3) removes the fourth, leaving
        // three plus the new one.
        val ids = current.drop(MAX_DYNAMIC - 1).map { it.id }
        runCatching { ShortcutManagerCompat.removeDynamicShortcuts(context, ids) }
            .onFailure { e -> Log.w(TAG, "裁剪动态快捷方式失败", e) }
    }

    /**
     * Same fields as the dynamic shortcut but without a rank.
     */
    private fun buildShortcut(url: String, label: String, icon: IconCompat): ShortcutInfoCompat =
        ShortcutInfoCompat.Builder(context, shortcutId(url))
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(launchIntent(url))
            .setActivity(ComponentName(context, MainActivity::class.java))
            .build()

    private fun tryPin(shortcut: ShortcutInfoCompat): Boolean = runCatching {
        Log.i(TAG, "requestPinShortcut id=${shortcut.id}")
        // If the PendingIntent cannot be created, null is passed and the pin request is still
        // made.
        val callback = pinCallback()
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, callback?.intentSender)
    }.onFailure { e -> Log.w(TAG, "requestPinShortcut 异常", e) }.getOrDefault(false)

    /** 固定成功后由 [ShortcutPinReceiver] 接收的回调；创建失败时返回 null。 */
    private fun pinCallback(): PendingIntent? = runCatching {
        val receiver = Intent(context, ShortcutPinReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call;
        // FLAG_IMMUTABLE gives it the explicit mutability flag that newer Android versions
        // require.
        PendingIntent.getBroadcast(
            context,
            0,
            receiver,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }.getOrNull()

    /**
     * 旧版 INSTALL_SHORTCUT 广播。
     */
    private fun installLegacyShortcut(url: String, label: String, bitmap: Bitmap): Boolean = runCatching {
        // The suppression covers the deprecated shortcut extras.
        @Suppress("DEPRECATION")
        val install = Intent(LEGACY_ACTION_INSTALL_SHORTCUT)
            .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent(url))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, label)
            .putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap)
        context.sendBroadcast(install)
        // true only means sendBroadcast did not throw; whether a launcher handles the broadcast is
        // not known here.
        true
    }.onFailure { e -> Log.w(TAG, "INSTALL_SHORTCUT 广播失败", e) }.getOrDefault(false)

    /**
     * The explicit class makes the ACTION_VIEW intent open in this app rather than another
     * browser.
     */
    private fun launchIntent(url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setClass(context, MainActivity::class.java)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addCategory(Intent.CATEGORY_DEFAULT)
        }

    /** 快捷方式标签：标题，没有则用 host，再没有则用应用名；超过 12 个字符时截断并加省略号。 */
    private fun shortLabel(title: String, url: String): String {
        val base = title.trim().ifBlank { hostOf(url) }.ifBlank { "AlsaVan" }
        // For example, a 19-character title keeps its first 11 characters plus "…", 12 characters
        // in all.
        return if (base.length <= 12) base else base.take(11) + "…"
    }

    /**
     * Derived from the whole URL string, so URLs that differ only in their query get different
     * ids.
     */
    private fun shortcutId(url: String): String = "aub-web-${Integer.toHexString(url.hashCode())}"

    /**
     * A parse failure or missing host gives an empty string.
     */
    private fun hostOf(url: String): String = runCatching { Uri.parse(url).host }.getOrNull().orEmpty().lowercase(Locale.US)

    private fun originOf(url: String, host: String): String {
        val scheme = if (url.startsWith("http://", ignoreCase = true)) "http" else "https"
        val port = Uri.parse(url).port
        return if (port == -1) "$scheme://$host" else "$scheme://$host:$port"
    }

    /**
     * A daemon thread, so it does not keep the process alive; having one thread is what serialises
     * icon work.
     */
    private val iconExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aub-shortcut-icon").apply { isDaemon = true }
    }

    // host → 已生成的图标，在本实例内复用。
    private val iconCache = HashMap<String, Bitmap>()

    companion object {
        private const val TAG = "AubShortcut"

        /** 快捷方式图标边长（px）。 */
        private const val ICON_SIZE_PX = 192

        /**
         * 图标最小有效边长（px），更小的视为不可用。
         */
        private const val MIN_ICON_PX = 64

        /** 没声明 sizes 时的排序分：apple-touch-icon 按 180 计，其余按 48 计。 */
        private const val APPLE_TOUCH_ICON_PX = 180
        private const val UNDECLARED_ICON_SCORE = 48

        /** 首页请求的超时上限。 */
        private const val PAGE_TIMEOUT_MS = 2_000L

        /** 整站取图标的总时间预算。 */
        private const val ICON_BUDGET_MS = 5_000L

        // Upper bound for both the connect and the read timeout of each request.
        private const val PER_REQUEST_TIMEOUT_MS = 1_500

        /** 首页 HTML 最多读取的字节数。 */
        private const val MAX_PAGE_BYTES = 96 * 1024
        // Upper bound on bytes read for any one icon download.
        private const val MAX_ICON_BYTES = 512 * 1024

        /** 首页声明的候选图标最多尝试几个。 */
        private const val MAX_DECLARED_CANDIDATES = 4

        /** 本浏览器动态快捷方式的数量上限。 */
        private const val MAX_DYNAMIC = 4

        /** 约定俗成的图标路径，按顺序尝试。 */
        private val WELL_KNOWN_PATHS = listOf(
            "/favicon.ico",
            "/apple-touch-icon.png",
            "/apple-touch-icon-precomposed.png",
        )

        // Sent as User-Agent on every icon and page request.
        private const val ICON_USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        // Action string for the legacy launcher install broadcast.
        private const val LEGACY_ACTION_INSTALL_SHORTCUT =
            "com.android.launcher.action.INSTALL_SHORTCUT"

        /** 字母字号占图标边长的比例。 */
        private const val LETTER_SCALE = 0.55f

        /** 字母头像圆形的留边。 */
        private const val AVATAR_MARGIN_PX = 4f

        /**
         * 字母头像底色，按 host 哈希取其中之一。
         */
        private val AVATAR_COLORS = intArrayOf(
            0xFF1A73E8.toInt(), // 蓝
            0xFFD93025.toInt(), // 红
            0xFF188038.toInt(), // 绿
            0xFFE37400.toInt(), // 橙
            0xFF8430CE.toInt(), // 紫
            0xFF007B83.toInt(), // 青
            0xFFC5221F.toInt(), // 深红
            0xFF3949AB.toInt(), // 靛
            0xFFB06000.toInt(), // 棕
            0xFF3C6E47.toInt(), // 墨绿
        )

        // Matches from "<link" up to the first ">", so the whole tag text goes to ATTRIBUTE.
        private val LINK_TAG = Regex("<link\\b[^>]*>", RegexOption.IGNORE_CASE)
        // Captures a name and a quoted value; the value cannot contain either quote character, so
        // values that do are not captured.
        private val ATTRIBUTE = Regex("""([a-zA-Z_:][-a-zA-Z0-9_:.]*)\s*=\s*["']([^"']*)["']""")
    }
}
