/*
 * Both sides share one scheme list: isAppScheme checks it in Kotlin, and script carries it into
 * the page as a case-insensitive regex. The script runs its setup once per window, marked by
 * window.__aubSG, so injecting it again does nothing. Clicks are caught in the capture phase,
 * before the page's own handlers. Redirects wait in setTimeout so the blocked event finishes
 * first. Anchors added later are handled by sweeps at once, at 1200 ms and at 3000 ms.
 */
package com.alsavan.app

/**
 * Stops pages from bouncing the user to other apps through app-specific
 * URL schemes (baidubox://, bdbox://, bdapp://, mibrowser://).
 *
 * [script] is meant to be injected into pages. It catches clicks on such
 * links and window.open calls, and rewrites matching anchors to the
 * http(s) URL embedded in them where one can be found.
 *
 * The script is defensive: it is wrapped in try/catch so that a failure
 * can't kill the page.
 */
object SchemeGuard {
    /** App-scheme prefixes that are blocked from navigation. */
    private val APP_SCHEMES = listOf("baidubox", "bdbox", "bdapp", "mibrowser")

    /**
     * Built on first access and then reused, so buildScript runs at most once per process and
     * every injection sends the identical string.
     */
    val script: String by lazy { buildScript() }

    /**
     * Whether this URL (absolute URL or just its scheme portion) starts with
     * one of the blocked app schemes, ignoring case.
     */
    fun isAppScheme(schemeOrUrl: String): Boolean =
        schemeOrUrl.isNotEmpty() && APP_SCHEMES.any { schemeOrUrl.startsWith(it, ignoreCase = true) }

    private fun buildScript(): String = """
        (function(){
        try{
        if(window.__aubSG)return;
        window.__aubSG=1;
        var APP=/^(${APP_SCHEMES.joinToString("|")})/i;
        function isApp(h){return !!h&&APP.test(h);}
        function pick(h){
          try{
            var m=h.match(/[?&](?:url|fromurl|target|link|h5url|web_url|fallback)=([^&]+)/i);
            if(m){var v=decodeURIComponent(m[1]);if(/^https?:\/\//i.test(v))return v;}
            var i=h.search(/https?(?::\/\/|%3A%2F%2F)/i);
            if(i>=0){
              var c=h.slice(i);
              if(/^https?:\/\//i.test(c))return c;
              c=decodeURIComponent(c);
              if(/^https?:\/\//i.test(c))return c;
            }
          }catch(e){}
          return null;
        }
        function go(h){
          var u=pick(h);
          if(!u)return false;
          setTimeout(function(){try{location.href=u;}catch(e){}},0);
          return true;
        }
        function anchorOf(n){
          while(n&&n.nodeType===1){
            var t=n.tagName;
            if(t==='A'||t==='AREA')return n;
            n=n.parentNode;
          }
          return null;
        }
        document.addEventListener('click',function(e){
          if(e.defaultPrevented)return;
          var a=anchorOf(e.target);
          if(!a)return;
          var h=a.getAttribute('href');
          if(!isApp(h))return;
          e.preventDefault();
          if(e.stopImmediatePropagation)e.stopImmediatePropagation();else e.stopPropagation();
          go(h);
        },true);
        var rawOpen=window.open;
        if(typeof rawOpen==='function'){
          window.open=function(u){
            if(isApp(String(u||''))){go(String(u));return null;}
            return rawOpen.apply(window,arguments);
          };
        }
        function sweep(){
          try{
            var q='a[href^="baidubox" i],a[href^="bdbox" i],a[href^="bdapp" i],a[href^="mibrowser" i]';
            var list=document.querySelectorAll(q);
            for(var i=0;i<list.length;i++){
              var el=list[i],h=el.getAttribute('href');
              if(!isApp(h))continue;
              var u=pick(h);
              el.setAttribute('href',u||'javascript:void 0');
            }
          }catch(e){}
        }
        sweep();
        setTimeout(sweep,1200);
        setTimeout(sweep,3000);
        }catch(e){}
        })()
        """.trimIndent()
}
