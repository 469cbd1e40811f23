/*
 * Turns the page shown in a WebView into a reader view. extract first runs a probe that may click
 * an "expand full text" button, then hides fixed or sticky overlays, then runs Readability.js
 * together with a cleaning script, and passes the JSON reply to parseVerdict. Retryable failures
 * are retried on a backoff ladder while the WebView still shows the same page, ignoring the
 * fragment. Each step starts only from the previous step's evaluateJavascript callback, and the
 * chain ends by calling onResult with a ReaderResult or null. buildPage then fills an HTML shell
 * with the result. The shell comes from assets, or from FALLBACK_SHELL when the asset cannot be
 * read. The script and the shell are read from assets once and kept in volatile caches.
 */
package com.alsavan.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import org.json.JSONObject

/**
 * 「阅读模式」——在 WebView 里用 Readability.js（assets/reader/ 下）抽出干净正文，
 * 套进 reader.html 渲染。
 */
object ReaderMode {

    /** 阅读视图的字号（CSS px，见 [fontPxOf]）。默认中档 18。 */
    const val FONT_SMALL = 16
    /**
     * buildPage uses this as its default fontPx. fontPxOf returns it for any scale other than 0 or
     * 2, including negative or too-large values.
     */
    const val FONT_MEDIUM = 18
    const val FONT_LARGE = 21

    /** 外壳里的主题占位符。 */
    private const val THEME_TOKEN = "__THEME__"

    /** 外壳里的字号占位符。 */
    private const val FS_TOKEN = "__FS__"

    /**
     * All logging here uses this tag, including the receipts the injected scripts send back,
     * because those scripts have no console output the app can see.
     */
    private const val TAG = "AubReader"

    /** assets 里 Readability.js 的原文；首次使用读一次，之后复用。 */
    @Volatile private var scriptCache: String? = null
    /**
     * Holds the reader.html text after shellFor's first successful read. A failed read leaves it
     * null, so the next call tries the asset again. Two threads racing may both read the asset;
     * each stores the same text.
     */
    @Volatile private var shellCache: String? = null

    /**
     * 可重试失败时的三个退避抽取间隔（毫秒），总共最多额外等 2.5 秒。
     */
    private val RETRY_DELAYS_MS = longArrayOf(600, 900, 1_000)

    /** 浮层预清理：把贴在上半屏或下半屏的 fixed / sticky 浮层设为 display:none，减少 Readability 误读。 */
    private const val HIDE_OVERLAY_SCRIPT = """(function () {
  try {
    var vw = window.innerWidth || 0;
    var vh = window.innerHeight || 0;
    if (!vw || !vh || !document.body) return { hidden: 0, tags: [], scanned: 0 };
    var all = document.body.getElementsByTagName("*");
    var scanCap = Math.min(all.length, 8000);
    var hidden = [];
    for (var i = 0; i < scanCap && hidden.length < 20; i++) {
      var el = all[i];
      var tag = String(el.tagName || "").toLowerCase();
      if (tag === "html" || tag === "body") continue;
      var r = el.getBoundingClientRect ? el.getBoundingClientRect() : null;
      if (!r || r.width <= 0 || r.height <= 0) continue;
      var lower = r.top >= vh * 0.5;
      var upper = r.bottom <= vh * 0.5;
      if (!lower && !upper) continue;
      if (r.height < vh * 0.05 && r.width < vw * 0.8) continue;
      if (r.width * r.height > vw * vh * 0.7) continue;
      var cs = window.getComputedStyle(el);
      if (!cs) continue;
      if (cs.position !== "fixed" && cs.position !== "sticky") continue;
      if (cs.display === "none" || cs.visibility === "hidden") continue;
      el.style.setProperty("display", "none", "important");
      hidden.push(tag + (el.id ? "#" + el.id : ""));
    }
    return { hidden: hidden.length, tags: hidden, scanned: scanCap };
  } catch (e) {
    return { hidden: 0, tags: [], scanned: 0 };
  }
})()"""

    /**
     * 「展开全文」探测脚本：通用探测（不按站点写死），剥掉结尾装饰字符后按文案白名单匹配，
     * 每页最多点 3 个不同元素。
     */
    private const val EXPAND_SCRIPT = """(function () {
  try {
    var LABELS = [
      "展开全文", "展开阅读全文", "阅读全文", "展开", "Continue reading",
      "点击展开全文", "点击阅读全文", "点击查看全文"
    ];
    var norm = function (raw) {
      return String(raw || "").replace(/\s+/g, " ").trim();
    };
    /* 结尾的箭头 / 装饰字符（v1.7.6）：有的站点把「∨」直接写在同一行文字里，
       不剥掉就永远匹配不上白名单——真机上那个按钮的整段文案是「点击展开全文∨」。 */
    var MARKS = /[∨˅⌄▾▼⌃▴▲↓↑»›<>‹«︾▽△▿﹀︿]+$/;
    var trimMarks = function (raw) {
      return norm(raw).replace(MARKS, "").trim();
    };
    /* 长文案（v1.7.6）：以「全文」结尾、整体不超过 10 个字。
       上限排除「点击查看更多展现形式」「展开更多评论」这类导航 / 评论文案；
       结尾锚定「全文」保证不会把评论区那个「展开」当成正文折叠层。 */
    var isLong = function (text) {
      return /(展开全文|展开阅读全文|阅读全文|查看全文)$/.test(text) &&
        text.length <= 10;
    };
    var visible = function (el) {
      if (!el.getClientRects || !el.getClientRects().length) return false;
      var cs = window.getComputedStyle(el);
      if (!cs) return false;
      return cs.display !== "none" && cs.visibility !== "hidden" &&
        Number(cs.opacity) > 0.05;
    };
    var clickable = function (el, long) {
      var tag = String(el.tagName || "").toLowerCase();
      if (tag === "button") return true;
      if (el.getAttribute("role") === "button") return true;
      if (tag === "a") {
        var href = el.getAttribute("href") || "";
        return href === "" || href === "#" || /^javascript:/i.test(href);
      }
      /* 长文案本身已经足够具体（「点击展开全文」），不再要求 cursor:pointer：
         真机上那个按钮是个没有光标样式的 div，靠光标判断永远点不到。 */
      if (long) return true;
      var style = window.getComputedStyle(el);
      return !!style && style.cursor === "pointer";
    };

    /* 点过的元素只记在 window 上：页面一导航就没了，不需要清理。 */
    var tried = window.__aubExpandTried;
    if (!tried) { tried = []; window.__aubExpandTried = tried; }

    /* 同一页最多点 3 个不同元素（v1.7.6）：失败的每一轮都会再来问一次，
       不封顶就会在「点了也不展开」的页面上把整页候选翻一遍。 */
    if (tried.length >= 3) {
      return {
        clicked: false, label: "", tried: tried.length, capped: true,
        scanned: 0, total: 0, truncated: false
      };
    }

    /* 候选集分两趟：先按选择器，便宜；一趟没命中再按文本全扫 div/span。
       全扫是兜底——「展开全文」也可能做成一个没有任何 class / id 的裸 div，
       只靠 `[class*=more]` 之类的线索会漏掉它。全扫有上限，避免在巨型页面上
       把主线程卡住（文本归一化是 O(子树)，几千个节点就要几十毫秒）。 */
    var nodes = document.querySelectorAll(
      "button, [role=button], a, [class*=more], [class*=expand]," +
      " [class*=More], [class*=Expand], [id*=more], [id*=expand], [onclick]"
    );
    var hit = null;
    var hitLabel = "";
    var i;

    var consider = function (el) {
      if (tried.indexOf(el) >= 0) return;
      var text = trimMarks(el.textContent);
      var long = isLong(text);
      if (!long && LABELS.indexOf(text) < 0) return;
      if (!visible(el) || !clickable(el, long)) return;
      hit = el;
      hitLabel = text;
    };

    var scanned = 0;
    var total = 0;

    for (i = 0; i < nodes.length && !hit; i++) consider(nodes[i]);

    if (!hit) {
      var wide = document.querySelectorAll("div, span, button, a");
      total = wide.length;
      scanned = Math.min(total, 8000);
      for (i = 0; i < scanned && !hit; i++) consider(wide[i]);
    }

    if (hit) {
      /* 只挡「空 href / # / 纯锚点」的默认跳转，真实链接本来就不点。 */
      var guard = function (event) {
        var target = event.target;
        if (!target || !target.closest) return;
        var anchor = target.closest("a");
        if (!anchor) return;
        var href = anchor.getAttribute("href") || "";
        if (href === "" || href.charAt(0) === "#") event.preventDefault();
      };
      document.addEventListener("click", guard, true);
      try {
        hit.click();
        tried.push(hit);
      } finally {
        window.setTimeout(function () {
          document.removeEventListener("click", guard, true);
        }, 0);
      }
    }
    /* 扫描到顶（节点数超过上限）时把数字带回 Kotlin，由那边打日志：
       WebView 里的 console 在本应用没有出口，光 return 等于没留痕。 */
    return {
      clicked: !!hit,
      label: hit ? hitLabel : "",
      tried: tried.length,
      capped: false,
      scanned: scanned,
      total: total,
      truncated: scanned > 0 && scanned < total
    };
  } catch (e) {
    return { clicked: false, label: "", tried: 0, capped: false };
  }
})()"""

    /** 只有 http / https 页面能进阅读模式。 */
    fun isReadableUrl(url: String): Boolean =
        url.startsWith("http://") || url.startsWith("https://")

    /**
     * 在当前页抽正文；抽取前先尝试点一次「展开全文」（[EXPAND_SCRIPT]），
     * 正文暂时不达标时按 [RETRY_DELAYS_MS] 重试。抽不出来时回调 null。
     */
    fun extract(view: WebView, onResult: (ReaderResult?) -> Unit) {
        // A null URL becomes an empty string, which fails isReadableUrl. Blank and non-http(s)
        // pages therefore get null at once, and no script runs.
        val url = view.url.orEmpty()
        if (!isReadableUrl(url)) {
            onResult(null)
            return
        }
        // Returns the cached Readability source or reads it from assets. Null means the asset
        // could not be read, and the next extract call will try again.
        val script = scriptFor(view.context)
        if (script == null) {
            Log.w(TAG, "Readability 脚本读取失败，阅读模式不可用")
            onResult(null)
            return
        }
        // The URL captured here becomes baseUrl. Every later pass compares the live page against
        // it, so navigation during the chain is detected.
        expandThenExtract(view, script, url, onResult, attempt = 0)
    }

    /** 先点「展开全文」类按钮再抽（至多两轮），随后走常规重试链。 */
    private fun expandThenExtract(
        view: WebView,
        script: String,
        baseUrl: String,
        onResult: (ReaderResult?) -> Unit,
        attempt: Int
    ) {
        // The probe looks for a visible, clickable element whose text, after trailing arrow marks
        // are stripped, is on the label list or ends with a full-text phrase within 10 characters.
        // It clicks at most one element per call. It stores clicked elements on window, so one
        // document never gets more than 3 distinct clicks across all calls.
        view.evaluateJavascript(EXPAND_SCRIPT) { raw ->
            /* 候选节点超过扫描上限时只留日志。 */
            if (raw != null && raw.contains("\"truncated\":true")) {
                // The probe sets truncated when its wide div/span scan stopped at 8000 nodes short
                // of the total. EXPAND_SCAN_CAP only feeds this message and has to be kept equal
                // to that literal by hand.
                Log.w(TAG, "展开全文：候选节点超过 $EXPAND_SCAN_CAP 个，只扫了前 $EXPAND_SCAN_CAP 个 → $raw")
            }
            // These are substring tests on the reply text, not parsed fields. A null reply counts
            // as "not clicked" and goes straight to extraction.
            val clicked = raw != null && raw.contains("\"clicked\":true")
            if (clicked) {
                Log.i(TAG, "${expandLabel(raw)}${attempt + 1}")
                // After a click, the code waits EXPAND_WAIT_MS so the page can reveal the folded
                // text. The first click leads to a second probe (attempt 1), and the second click
                // leads to extraction. So there are at most two clicks and 1000 ms of waiting
                // before the first pass. If the second probe finds nothing, extraction starts
                // without delay.
                view.postDelayed({
                    if (attempt == 0) {
                        expandThenExtract(view, script, baseUrl, onResult, attempt = 1)
                    } else {
                        runExtractPass(view, script, baseUrl, onResult, pass = 0, reasons = mutableListOf())
                    }
                }, EXPAND_WAIT_MS)
                // Leaves the callback so the unclicked path below does not start a second
                // extraction chain.
                return@evaluateJavascript
            }
            // Each chain gets a fresh reasons list, which collects one entry per pass for the
            // final log.
            runExtractPass(view, script, baseUrl, onResult, pass = 0, reasons = mutableListOf())
        }
    }

    /** 一轮抽取 + 最多 [RETRY_DELAYS_MS] 次退避重试（文章页正文晚到场景）。 */
    private fun runExtractPass(
        view: WebView,
        script: String,
        baseUrl: String,
        onResult: (ReaderResult?) -> Unit,
        pass: Int,
        reasons: MutableList<String>
    ) {
        // The overlay script scans up to 8000 body elements and hides up to 20 fixed or sticky
        // ones that lie wholly in the upper or lower half of the viewport. It skips strips shorter
        // than 5% of the viewport height and narrower than 80% of its width, and it skips elements
        // covering more than 70% of the viewport area. It sets display:none on the live page, so
        // the hidden elements stay hidden afterwards. Running it before every pass also catches
        // overlays that appear late.
        view.evaluateJavascript(HIDE_OVERLAY_SCRIPT) { rawHide ->
            logHiddenOverlays(rawHide, pass)
            // Readability and the cleaning script are evaluated as one string, so the Readability
            // constructor exists when EXTRACT_SCRIPT calls it. The ";\n" separator keeps the two
            // sources from running together if the asset lacks a trailing semicolon.
            view.evaluateJavascript(script + ";\n" + EXTRACT_SCRIPT) { raw ->
                val verdict = parseVerdict(raw, baseUrl)
                // Successful passes add an empty reason. That is why the success log drops the
                // last entry, leaving only the earlier failures.
                reasons.add(verdict.reason)
                val result = verdict.result
                if (result != null) {
                    if (pass > 0) {
                        Log.i(TAG, "${pass + 1} 次提取成功；前 $pass${reasons.dropLast(1)}")
                    }
                    onResult(result)
                    return@evaluateJavascript
                }
                // Passes 0, 1 and 2 may schedule a retry, so a chain runs at most 4 extraction
                // passes. A failure on pass 3, or any non-retryable verdict, falls through to the
                // final failure below.
                if (pass < RETRY_DELAYS_MS.size && verdict.retryable) {
                    val currentUrl = view.url.orEmpty()
                    // If the URL changed before a retry is scheduled, the chain gives up through
                    // the failure path. Retrying would extract a different document.
                    if (isSamePage(baseUrl, currentUrl)) {
                        /* 重试前同样探测一次「展开全文」；封顶由 [EXPAND_SCRIPT] 自带，
                           点不到时这里会明说。 */
                        val retryIn = fun(wait: Long) {
                            // The retry is posted on the main looper because WebView calls must
                            // run on the UI thread. The same-page check is repeated after the
                            // delay, since navigation can happen while the retry waits.
                            Handler(Looper.getMainLooper()).postDelayed({
                                try {
                                    if (!isSamePage(baseUrl, view.url.orEmpty())) {
                                        Log.i(TAG, "重试前页面已跳转，放弃")
                                        onResult(null)
                                    } else {
                                        runExtractPass(view, script, baseUrl, onResult, pass + 1, reasons)
                                    }
                                } catch (error: Throwable) {
                                    /* Handler 回调若抛错会掀进消息循环——应用级崩溃，必须兜住。 */
                                    Log.w(TAG, "", error)
                                    onResult(null)
                                }
                            }, wait)
                        }
                        // Before each retry, the expand probe runs again. A click on a retry
                        // shortens the wait to EXPAND_WAIT_MS. The probe's own cap of 3 clicks per
                        // document limits this.
                        try {
                            view.evaluateJavascript(EXPAND_SCRIPT) { expandRaw ->
                                val reclicked = expandRaw != null && expandRaw.contains("\"clicked\":true")
                                if (expandRaw != null && expandRaw.contains("\"capped\":true")) {
                                    Log.i(TAG, "展开次数已封顶（本次页面已点 3 个），本轮不再点击")
                                }
                                val label = expandLabel(expandRaw)
                                if (reclicked) {
                                    Log.i(TAG, "${pass + 1}${verdict.reason}），已再次点击展开「$label")
                                } else {
                                    Log.i(TAG, "${pass + 1}${verdict.reason}${RETRY_DELAYS_MS[pass]}")
                                }
                                // With no reclicks, the ladder waits 600, then 900, then 1000 ms,
                                // 2500 ms in total. After a reclick, the pass waits only 500 ms.
                                retryIn(if (reclicked) EXPAND_WAIT_MS else RETRY_DELAYS_MS[pass])
                            }
                        } catch (error: Throwable) {
                            /* 探一次失败就按原阶梯重试，不为这点多停几轮。 */
                            Log.w(TAG, "重试前的展开探测失败，仍按阶梯重试", error)
                            // If the probe call itself throws, the normal ladder delay for this
                            // pass is used, so the retry count stays the same.
                            retryIn(RETRY_DELAYS_MS[pass])
                        }
                        // Ends the callback so the final failure below does not fire while a retry
                        // is pending.
                        return@evaluateJavascript
                    }
                }
                // Reached when the retries are used up, the verdict is not retryable, or the page
                // changed. The collected reasons are logged in pass order.
                Log.w(TAG, "${reasons.size}$reasons")
                onResult(null)
            }
        }
    }

    /** 浮层预清理的回执日志（WebView 里的 console 没有出口，只能带回这边打）。 */
    private fun logHiddenOverlays(raw: String?, pass: Int) {
        // evaluateJavascript delivers the text "null" when the script produced no value, so that
        // case is skipped like a blank reply.
        if (raw.isNullOrBlank() || raw == "null") return
        // Each field is parsed in its own runCatching. Malformed JSON logs 0 hidden overlays and
        // an empty tag list instead of throwing.
        val hidden = runCatching { JSONObject(raw).optInt("hidden") }.getOrDefault(0)
        val tags = runCatching {
            JSONObject(raw).optJSONArray("tags")?.let { array ->
                (0 until array.length()).map { array.optString(it) }
            } ?: emptyList()
        }.getOrDefault(emptyList())
        Log.i(TAG, "${pass + 1}$hidden${tags.joinToString(prefix = "[", postfix = "]")}")
    }

    /** 从展开探测的回执里取按钮文案，取不到返回空串（只影响日志，不影响行为）。 */
    private fun expandLabel(raw: String?): String =
        if (raw.isNullOrBlank() || raw == "null") "" else runCatching { JSONObject(raw).optString("label") }.getOrDefault("")

    /** 解析回执里的图片地址清单，去掉首尾空白并丢掉空串。 */
    private fun parseImageUrls(json: JSONObject): List<String> {
        // A reply without imageUrls yields an empty list. Entries that are blank after trimming
        // are dropped, so the list can be shorter than imageCount.
        val array = json.optJSONArray("imageUrls") ?: return emptyList()
        return (0 until array.length())
            .map { array.optString(it).trim() }
            .filter { it.isNotEmpty() }
    }

    /** 把抽取结果套进 reader.html；assets 读不到时用内置外壳。 */
    fun buildPage(
        context: Context,
        result: ReaderResult,
        fontPx: Int = FONT_MEDIUM,
        dark: Boolean = true
    ): String {
        // Until the asset has been read once, every call tries the asset again. Each failure logs
        // a warning and falls back to the built-in shell.
        val shell = shellFor(context) ?: FALLBACK_SHELL
        val body = buildString {
            /* 残缺提示用内联样式，字号跟随正文减 4px。 */
            if (result.partial) {
                // The hint's inline font size is derived from the shell's --fs variable; for
                // example, an --fs of 18 px gives 14 px.
                append(
                    "<div class=\"rd-hint\" style=\"display:block;margin:0 0 18px;padding:10px 14px;" +
                        "border-left:3px solid var(--link);border-radius:0 6px 6px 0;" +
                        "background:var(--surface);color:var(--fg);opacity:.72;" +
                        "font-size:calc(var(--fs) - 4px);line-height:1.5\">"
                )
                // The localized hint is HTML-escaped, like the title and meta line. Only
                // contentHtml is inserted raw.
                append(TextUtils.htmlEncode(context.getString(R.string.card_partial_hint)))
                append("</div>")
            }
            // A blank title leaves out the heading element entirely.
            if (result.title.isNotBlank()) {
                append("<h1 class=\"rd-title\">")
                append(TextUtils.htmlEncode(result.title))
                append("</h1>")
            }
            // Byline and publication time are joined with " · ", and blank parts are dropped. A
            // byline with no date shows just the byline, and if both are blank there is no meta
            // row.
            val meta = listOf(result.byline.trim(), result.publishedAt)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            if (meta.isNotBlank()) {
                append("<div class=\"rd-meta\">")
                append(TextUtils.htmlEncode(meta))
                append("</div>")
            }
            append("<div class=\"rd-body\">")
            // The article HTML is inserted as produced by EXTRACT_SCRIPT. That script has already
            // removed script-like elements, on* and style attributes, and javascript:/vbscript:
            // href and src values.
            append(result.contentHtml)
            append("</div>")
        }
        // The article marker is replaced first, then the font size and theme tokens. A shell
        // missing any of these tokens passes through unchanged at that spot.
        return shell
            .replace(ARTICLE_MARKER, body)
            .replace(FS_TOKEN, fontPx.toString())
            .replace(THEME_TOKEN, if (dark) "dark" else "light")
    }

    /**
     * Only a successful read is cached. A failed asset read is logged and returns null, and the
     * next call tries again.
     */
    private fun scriptFor(context: Context): String? {
        scriptCache?.let { return it }
        val loaded = runCatching {
            context.assets.open(ASSET_SCRIPT).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.onFailure { Log.w(TAG, "读取 reader/Readability.js 失败", it) }.getOrNull()
        loaded?.let { scriptCache = it }
        return loaded
    }

    /**
     * Works the same way as scriptFor, for the page shell. buildPage swaps in FALLBACK_SHELL when
     * this returns null.
     */
    private fun shellFor(context: Context): String? {
        shellCache?.let { return it }
        val loaded = runCatching {
            context.assets.open(ASSET_SHELL).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.onFailure { Log.w(TAG, "", it) }.getOrNull()
        loaded?.let { shellCache = it }
        return loaded
    }

    /**
     * A non-null result means success. reason is log text only. retryable tells runExtractPass
     * whether another pass may be scheduled.
     */
    private class Verdict(val result: ReaderResult?, val reason: String, val retryable: Boolean)

    /**
     * 解析 [EXTRACT_SCRIPT] 的回执。
     * - 达标时带回 ReaderResult；段落数 / 密度不达标只标记 partial，照常交付。
     * - 可重试失败（加载中 / 正文太短 / 链接过多 / Readability 没出正文）附带 `retryable = true`。
     * - 其余失败（脚本异常 / JSON 异常 / 页面 URL 已换）不可重试。
     */
    private fun parseVerdict(raw: String?, expectedUrl: String): Verdict {
        /**
         * No reply at all is treated as final, because there is nothing to suggest a later pass
         * would do better.
         */
        if (raw.isNullOrBlank() || raw == "null") return Verdict(null, "", retryable = false)
        return runCatching {
            val json = JSONObject(raw)
            if (!json.optBoolean("ok")) {
                // Inside runCatching, return exits parseVerdict itself. The script's loading,
                // no-article, short and link failures are retryable. Script errors and unknown
                // reasons are not.
                return when (json.optString("reason")) {
                    "loading" -> Verdict(null, "页面未加载完（readyState=${json.optString("readyState")}", true)
                    "no-article" -> Verdict(null, "Readability 没解析出正文", true)
                    "short" -> Verdict(null, "${json.optInt("textLength")} < $MIN_TEXT_LENGTH", true)
                    "link" -> Verdict(null, "${json.optDouble("linkRatio")} > $MAX_LINK_TEXT_RATIO", true)
                    "script" -> Verdict(null, "脚本执行异常", false)
                    else -> Verdict(null, "", false)
                }
            }
            // The script already rejects pages that are not complete. This check also covers a
            // success reply that lacks readyState.
            val readyState = json.optString("readyState")
            if (readyState != "complete") {
                return Verdict(null, "页面未加载完（readyState=$readyState", true)
            }
            // pageUrl is the document's location when the script ran. If it differs from the URL
            // captured at the start, that document is gone, so retrying cannot help.
            val livePage = json.optString("pageUrl")
            if (!isSamePage(livePage, expectedUrl)) {
                return Verdict(null, "", retryable = false)
            }
            val contentHtml = json.optString("contentHTML")
            val textLength = json.optInt("textLength")
            val paragraphs = json.optInt("paragraphs")
            // A missing linkRatio defaults to 1.0, which fails the link gate. A missing density
            // defaults to 0.0, which marks the result partial.
            val linkRatio = json.optDouble("linkRatio", 1.0)
            val density = json.optDouble("density", 0.0)
            if (contentHtml.isBlank()) {
                Log.d(TAG, "$expectedUrl")
                return Verdict(null, "Readability 没解析出正文", true)
            }
            // These hard gates repeat the script's own 300-character and 0.45 checks, so a reply
            // that skipped them in the script is still rejected here.
            if (textLength < MIN_TEXT_LENGTH) {
                Log.d(TAG, "$textLength link=$linkRatio url=$expectedUrl")
                Verdict(null, "$textLength < $MIN_TEXT_LENGTH", true)
            } else if (linkRatio > MAX_LINK_TEXT_RATIO) {
                Log.d(TAG, "$textLength link=$linkRatio url=$expectedUrl")
                Verdict(null, "$linkRatio > $MAX_LINK_TEXT_RATIO", true)
            } else {
                // The script's partial flag is ignored and recomputed here. With 2 paragraphs and
                // 900 characters, 2 < 3 holds but neither 900 < 800 nor 2 < 1 does, so only a
                // density below 0.15 makes it partial. With 0 paragraphs and 900 characters, 0 < 1
                // makes it partial.
                val partial = (paragraphs < MIN_PARAGRAPH_COUNT && (textLength < LONG_TEXT_LENGTH || paragraphs < MIN_PARAGRAPH_COUNT_WHEN_LONG)) || density < MIN_TEXT_DENSITY
                if (partial) {
                    Log.i(TAG, "$paragraphs density=$density url=$expectedUrl")
                }
                // The arguments are positional, so their order must match ReaderResult's
                // constructor. The stored URL is the one captured at the start, not the page's
                // reported pageUrl.
                val result = ReaderResult(
                    json.optString("title").trim(),
                    json.optString("byline").trim(),
                    contentHtml,
                    json.optInt("imageCount"),
                    textLength,
                    expectedUrl,
                    parseImageUrls(json),
                    json.optString("published").trim(),
                    partial
                )
                Verdict(result, "", false)
            }
        }.getOrElse {
            // Any JSON or conversion error is logged and treated as final, with no retry.
            Log.w(TAG, "", it)
            Verdict(null, "", retryable = false)
        }
    }

    /**
     * 页面身份比对：去掉 #fragment 后完全一致（含 query）才算同一页。
     * 重试的对象必须还是脚本刚执行过的那个文档。
     */
    fun isSamePage(left: String?, right: String?): Boolean {
        // A null or blank URL on either side never counts as the same page. This stops the chain
        // when the WebView has no URL.
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        // Only the fragment is stripped. For example, "x?p=1#top" matches "x?p=1", but a different
        // query, scheme or trailing slash counts as a different page.
        fun identity(raw: String) = raw.substringBefore('#')
        return identity(left) == identity(right)
    }

    /** 字号档位（0 / 1 / 2）→ 阅读视图的 CSS 像素字号。 */
    fun fontPxOf(scale: Int): Int = when (scale) {
        // Scale 0 gives 16 px and scale 2 gives 21 px. Everything else, including 1, gives 18 px.
        0 -> FONT_SMALL
        2 -> FONT_LARGE
        else -> FONT_MEDIUM
    }

    /**
     * Returns a JSON object for parseVerdict. It gives up early while the document is still
     * loading. It runs Readability on a clone, so Readability's changes never touch the live DOM.
     * It then removes script-like elements and short app-promotion blocks, strips on*, style and
     * javascript: attributes, and applies the hard gates before the costlier work. Links and
     * images are then made absolute, image URLs are collected, and a publication time is picked.
     * The gate values 300, 0.45, 3, 800 and 0.15 are written as literals and have to match the
     * Kotlin constants. The date helper pads parts to two digits, so pad2(5) gives "05".
     */
    private const val EXTRACT_SCRIPT = """(function () {
  try {
    var base = document.baseURI || location.href;
    var pageUrl = location.href;
    var readyState = document.readyState;
    /* 页面没渲染完就抽，抽到的只能是半成品 DOM。百度结果页是典型：脚本一停
       就点，正文区还没填满，Readability 于是抓到旁边那块推荐位。 */
    if (readyState !== "complete") {
      return { ok: false, reason: "loading", pageUrl: pageUrl, readyState: readyState };
    }

    var clone = document.cloneNode(true);
    var reader = new Readability(clone, { charThreshold: 120 });
    var article = reader.parse();
    if (!article || !article.content) {
      return { ok: false, reason: "no-article", pageUrl: pageUrl, readyState: readyState };
    }

    var holder = document.createElement("div");
    holder.innerHTML = article.content;

    /* —— 清洗（v1.6）——
       只留「文字、图片、链接、列表、引用、表格」。删三类东西：
         1. 会执行 / 会联网 / 会变形的容器：script、iframe、style、form 及其控件；
         2. on* 内联事件属性（onerror="..." 是正文图最常见的注入位）；
         3. style 属性与 javascript: 链接——排版交给阅读视图的 CSS，
            站点自带的 inline style 会把字号、行高、宽度一起顶掉。

       刻意不删 img / figure / figcaption：图片由 CSS 的 max-width:100% 与
       height:auto 接管，图注也不能丢（它是图片信息的一部分）。 */
    var kill = holder.querySelectorAll(
      "script,iframe,frame,frameset,noscript,style,form,input,button," +
      "select,textarea,object,embed,link,meta,svg"
    );
    for (var d = kill.length - 1; d >= 0; d--) {
      var doomed = kill[d];
      if (doomed.parentNode) doomed.parentNode.removeChild(doomed);
    }

    /* —— App 引导块清理（v1.7.7）——
       正文里常混进「打开××新闻 查看精彩图片」这类提示块：它是引导用户去装 / 开
       App 的运营文案，不是正文，留着只会在图片下方当一句莫名其妙的段落。
       只用文本特征判断，不认 class、不认站点，四条同时满足才删：
         1. 归一化（空白折叠 + trim）后长度 <= 24；
         2. 以「打开 / 下载 / 安装」开头；
         3. 含「新闻 / 客户端 / APP / 应用」之一（不区分大小写）；
         4. 元素内部没有任何 img / figure / video —— 带图的容器是图片段落，绝不删。
       从后往前删，与上面的 kill 循环同一种写法（前向删 live NodeList 会漏节点）。 */
    var promo = holder.querySelectorAll("div, p");
    for (var g = promo.length - 1; g >= 0; g--) {
      var block = promo[g];
      var blockText = String(block.textContent || "").replace(/\s+/g, " ").trim();
      if (!blockText || blockText.length > 24) continue;
      if (!/^(打开|下载|安装)/.test(blockText)) continue;
      if (!/(新闻|客户端|app|应用)/i.test(blockText)) continue;
      if (block.querySelector("img, figure, video")) continue;
      if (block.parentNode) block.parentNode.removeChild(block);
    }

    var everything = holder.querySelectorAll("*");
    for (var e = 0; e < everything.length; e++) {
      var node = everything[e];
      var attrs = node.attributes;
      for (var f = attrs.length - 1; f >= 0; f--) {
        var attrName = String(attrs[f].name).toLowerCase();
        var attrValue = String(attrs[f].value || "");
        if (/^on[a-z]+$/.test(attrName) || attrName === "style") {
          node.removeAttribute(attrs[f].name);
        } else if ((attrName === "href" || attrName === "src") &&
                   /^\s*(javascript|vbscript):/i.test(attrValue)) {
          node.removeAttribute(attrs[f].name);
        }
      }
    }

    /* —— 四道质量门槛（v1.6.1）——
       顺序有讲究：先算指标再判，判不过就直接返回，省掉后面绝对化 + 序列化
       这一整段开销（大页面上那是几十毫秒的主线程占用）。
       门限值全部来自 Kotlin 常量插值，改一处两边同时生效。 */
    var norm = function (raw) {
      return String(raw || "").replace(/\s+/g, " ").trim();
    };
    var bodyText = norm(holder.textContent);
    var paragraphs = holder.querySelectorAll("p").length;

    var anchorText = 0;
    var anchors = holder.querySelectorAll("a");
    for (var m = 0; m < anchors.length; m++) {
      anchorText += norm(anchors[m].textContent).length;
    }

    /* 整页可见文本量：innerText 会跳过 display:none 的内容，正是「用户能看见」的口径。
       拿不到 body（极罕见）时按 0 处理，后面 density 判空直接不过。 */
    var pageText = norm(document.body ? document.body.innerText : "");

    var linkRatio = bodyText.length ? (anchorText / bodyText.length) : 1;
    var density = pageText.length ? (bodyText.length / pageText.length) : 0;

    if (bodyText.length < 300) {
      return { ok: false, reason: "short", textLength: bodyText.length };
    }
    if (linkRatio > 0.45) {
      return { ok: false, reason: "link", linkRatio: linkRatio };
    }

    /* 软项（v1.7.2）：段落数与密度**不再拦截**，只算出一个 partial 标记。
       典型场景是「先给三段摘要、其余要点展开全文」的资讯页——内容确实不全，
       但比一句「没法清爽阅读」有用得多。 */
    var paragraphOk = paragraphs >= 3 ||
      (bodyText.length >= 800 &&
       paragraphs >= 1);
    var partial = !paragraphOk || density < 0.15;

    var absolute = function (raw) {
      if (!raw) return raw;
      var value = String(raw).trim();
      if (!value) return value;
      if (/^(https?:|data:|mailto:|tel:|#)/i.test(value)) return value;
      try { return new URL(value, base).href; } catch (e) { return value; }
    };

    var links = holder.querySelectorAll("a[href]");
    for (var i = 0; i < links.length; i++) {
      links[i].setAttribute("href", absolute(links[i].getAttribute("href")));
    }

    var lazy = holder.querySelectorAll("img[data-src]");
    for (var j = 0; j < lazy.length; j++) {
      lazy[j].setAttribute("src", absolute(lazy[j].getAttribute("data-src")));
    }

    var images = holder.querySelectorAll("img[src]");
    var imageUrls = [];
    for (var k = 0; k < images.length; k++) {
      images[k].setAttribute("src", absolute(images[k].getAttribute("src")));
      images[k].removeAttribute("srcset");
      images[k].removeAttribute("sizes");
      /* 绝对化之后再记地址：卡片视图要照这份清单逐张抓图。 */
      imageUrls.push(images[k].getAttribute("src"));
    }

    /* —— 发布时间（v1.7.2）——
       只认三种可靠来源，取不到就返回空串，卡片那一行整行不画：
         1. <meta property|name="article:published_time"> 等四种同义写法；
         2. <time datetime="…">（只认属性值；<time> 里的可见文字可能只是「3 天前」）；
         3. 正文纯文本里形如 2026-11-30 / 2026年11月30日 / 2026/11/30 的日期，
            只扫前 1500 字，且优先取带时分的那个。
       刻意不拿「当前时间」兜底：写错的时间比没有时间更误导读者。 */
    var pad2 = function (v) { return (v < 10 ? "0" : "") + v; };
    var validStamp = function (y, mo, d, h, mi) {
      if (!(y >= 1990 && y <= 2100)) return null;
      if (!(mo >= 1 && mo <= 12)) return null;
      if (!(d >= 1 && d <= 31)) return null;
      var out = y + "-" + pad2(mo) + "-" + pad2(d);
      if (h !== null && h !== undefined && h !== "" &&
          mi !== null && mi !== undefined && mi !== "") {
        var hh = Number(h);
        var mm = Number(mi);
        if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59) {
          out += " " + pad2(hh) + ":" + pad2(mm);
        }
      }
      return out;
    };
    var STAMP_RE = /^(\d{4})[-\/年.](\d{1,2})[-\/月.](\d{1,2})日?(?:[ T](\d{1,2}):(\d{2}))?/;
    var parseStamp = function (raw) {
      var s = String(raw || "").trim();
      if (!s) return null;
      var m = STAMP_RE.exec(s);
      if (!m) return null;
      return validStamp(Number(m[1]), Number(m[2]), Number(m[3]), m[4], m[5]);
    };
    var pickPublished = function () {
      var raw = "";
      var node = document.querySelector(
        'meta[property="article:published_time"],' +
        'meta[name="article:published_time"],' +
        'meta[itemprop="datePublished"],' +
        'meta[property="og:article:published_time"]'
      );
      if (node) raw = node.getAttribute("content") || "";
      if (!raw) {
        var t = document.querySelector("time[datetime]");
        if (t) raw = t.getAttribute("datetime") || "";
      }
      var parsed = parseStamp(raw);
      if (parsed) return parsed;

      /* 正文兜底（v1.7.2 收紧，v1.7.3 补「来源」）：按**行**扫，一行里必须
         同时出现「发布 / 来源 / 时间 / 更新 / Published」之一，否则这一行的
         日期不认。之前是全文取第一个日期，正文里一句「2026年预算增长 8%」
         就会被当成发布时间——错的时间比没有时间更误导。
         「来源」是这次真机反馈补的：不少站点写成「2026-11-30 17:26 来源：××」，
         没有这个词，整行都进不了候选。 */
      var KEYWORD = /发布|来源|时间|更新|Published/i;
      var DATE = /20\d{2}[-\/年.](\d{1,2})[-\/月.](\d{1,2})日?(?:[ T](\d{1,2}):(\d{2}))?/;
      /* bodyText 已压成一行，这里在正文副本的块元素前后插分隔符，按块重新切行。 */
      var copy = holder.cloneNode(true);
      var blocks = copy.querySelectorAll("br,p,li,div,h1,h2,h3,h4,h5,h6,td,th,dd,dt,blockquote,figcaption");
      for (var b = 0; b < blocks.length; b++) {
        blocks[b].parentNode.insertBefore(document.createTextNode("\u2029"), blocks[b]);
        blocks[b].parentNode.insertBefore(document.createTextNode("\u2029"), blocks[b].nextSibling);
      }
      var lines = copy.textContent.split("\u2029").map(norm).join("\n").substring(0, 1500).split(/\r?\n/);
      var first = "";
      for (var n = 0; n < lines.length; n++) {
        var line = lines[n];
        if (!line || !KEYWORD.test(line)) continue;
        var hit = DATE.exec(line);
        if (!hit) continue;
        var cand = validStamp(Number(hit[0].substring(0, 4)),
          Number(hit[1]), Number(hit[2]), hit[3], hit[4]);
        if (!cand) continue;
        if (hit[3]) return cand;   /* 带时分的优先，找到就收工 */
        if (!first) first = cand;
      }
      return first;
    };
    var published = pickPublished();

    return {
      ok: true,
      title: String(article.title || document.title || "").trim(),
      byline: String(article.byline || "").trim(),
      contentHTML: holder.innerHTML,
      imageCount: images.length,
      imageUrls: imageUrls,
      published: published,
      textLength: bodyText.length,
      paragraphs: paragraphs,
      linkRatio: linkRatio,
      density: density,
      partial: partial,
      pageUrl: pageUrl,
      readyState: readyState
    };
  } catch (e) {
    return { ok: false, reason: "script" };
  }
})()"""

    /* ——— 阅读器页面外壳 ——— */
    /**
     * 内置的阅读页外壳，assets/reader.html 读不到时兜底。
     * 正文替换 `<!--ARTICLE-->`，主题与字号分别替换 `__THEME__` / `__FS__`。
     */
    private const val ARTICLE_MARKER = "<!--ARTICLE-->"
    /**
     * The ARTICLE_MARKER sits inside the #article container. __THEME__ selects the dark or light
     * palette through the data-theme attribute, and __FS__ sets the --fs variable that the body
     * font and the partial hint both use. A reader.html asset needs the same three tokens for
     * buildPage to fill it.
     */
    private const val FALLBACK_SHELL = """<!DOCTYPE html><html data-theme="__THEME__"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><style>:root{--fs:__FS__px}:root[data-theme=dark]{--bg:#101012;--fg:#EDEDED;--surface:rgba(127,127,127,.14);--rule:rgba(127,127,127,.28);--link:#7FB2FF}:root[data-theme=light]{--bg:#FBFAF8;--fg:#1B1B1F;--surface:rgba(20,20,25,.055);--rule:rgba(20,20,25,.14);--link:#1A5FD0}html,body{margin:0;background:var(--bg);color:var(--fg)}body{padding:20px 18px 72px;font:var(--fs)/1.75 system-ui,sans-serif;overflow-wrap:break-word;word-break:break-word}#article{max-width:40em;margin:0 auto}img{max-width:100%;height:auto}pre{overflow-x:auto}a{color:var(--link);text-decoration:none}</style></head><body><div id="article"><!--ARTICLE--></div></body></html>"""

    /**
     * When there is at least one paragraph, this much text counts as complete whatever the
     * paragraph count, as traced in parseVerdict.
     */
    private const val LONG_TEXT_LENGTH = 800
    /**
     * Both paths are relative to the assets root and are read as UTF-8.
     */
    private const val ASSET_SCRIPT = "reader/Readability.js"
    private const val ASSET_SHELL = "reader.html"

    /**
     * A reply whose link text is more than this share of the body text fails and may be retried.
     */
    private const val MAX_LINK_TEXT_RATIO = 0.45
    private const val MIN_PARAGRAPH_COUNT_WHEN_LONG = 1
    /**
     * With fewer paragraphs, a result is partial unless its text reaches LONG_TEXT_LENGTH with at
     * least MIN_PARAGRAPH_COUNT_WHEN_LONG paragraphs.
     */
    private const val MIN_PARAGRAPH_COUNT = 3
    /**
     * Density is the article's text length divided by the page's visible innerText length. Below
     * this value the result is marked partial but still delivered.
     */
    private const val MIN_TEXT_DENSITY = 0.15
    /**
     * Shorter article text fails as "short" and may be retried, because the body may still be
     * loading.
     */
    private const val MIN_TEXT_LENGTH = 300

    /**
     * Only used in the truncation log message. The scan limit itself is the 8000 literal inside
     * EXPAND_SCRIPT.
     */
    private const val EXPAND_SCAN_CAP = 8000
    /**
     * This delay follows each successful expand click, both before the first pass and between
     * retries.
     */
    private const val EXPAND_WAIT_MS = 500L
    private const val OVERLAY_SCAN_CAP = 8000

}
