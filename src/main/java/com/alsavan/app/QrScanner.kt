/*
 * Builds QR-only scanner options and turns the scanned text into a URL or search term through
 * resolveInput. resolveScanned uses the first non-blank trimmed line and returns null when nothing
 * usable is left.
 */
package com.alsavan.app

import com.journeyapps.barcodescanner.ScanOptions

/** 扫码选项：只识别二维码、无提示音，识别结果经 resolveInput 归一成 URL 或搜索词。 */
object QrScanner {
    /**
     * Each call builds a fresh ScanOptions with the given prompt, leaves orientation unlocked and
     * keeps no barcode image.
     */
    fun options(prompt: String): ScanOptions = ScanOptions().apply {
        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        setPrompt(prompt)
        setBeepEnabled(false)
        setOrientationLocked(false)
        setBarcodeImageEnabled(false)
        setCaptureActivity(ScanActivity::class.java)   // 自定义扫码界面
    }

    /** 取二维码首个非空行，经 resolveInput 归一为 URL 或搜索词；空串返回 null */
    fun resolveScanned(raw: String?, engine: SearchEngine): String? =
        (raw ?: "").lineSequence()
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?.let { resolveInput(it, engine) }
            ?.takeIf { it.isNotEmpty() }
}
