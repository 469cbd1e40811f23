package com.alsavan.app

/**
 * Cosmetic filters: CSS selectors that hide ad elements on a page. Once a
 * page loads, a `display:none` stylesheet for those selectors is injected.
 */
object CosmeticFilter {

    /**
     * The id is also a guard. Once the style element exists, later scripts return early, even if
     * they carry different selectors.
     */
    private const val STYLE_ID = "aub-ab-style"

    /**
     * Builds a JS snippet that injects a single `display:none` stylesheet
     * rule for [selectors] into the page's head. Idempotent: it does nothing
     * if an element with id [STYLE_ID] already exists. Returns null when
     * there are no selectors to hide, so callers can skip evaluating anything
     * at all.
     *
     * The selectors join into one comma-separated rule.
     */
    fun script(selectors: List<String>): String? {
        if (selectors.isEmpty()) return null
        val selectorList = selectors.joinToString(",")
        // For ["a", ".ad"] this gives a,.ad{display:none!important}.
        val css = "$selectorList{display:none!important}"
        // Escape for embedding inside a double-quoted JS string literal.
        val escaped = css.replace("\\", "\\\\").replace("\"", "\\\"")
        // Falls back to documentElement when the page has no head. Errors are swallowed.
        return "(function(){try{var d=document;if(d.getElementById('$STYLE_ID'))return;" +
            "var s=d.createElement('style');s.id='$STYLE_ID';s.textContent=\"$escaped\";" +
            "(d.head||d.documentElement).appendChild(s);}catch(e){}})()"
    }
}
