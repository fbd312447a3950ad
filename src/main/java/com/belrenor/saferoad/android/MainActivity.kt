package com.belrenor.saferoad.android

import android.app.Activity
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

class MainActivity : Activity() {
    private lateinit var gps: NativeGps

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        // NativeGps emits on the main thread; the page shows each message it receives.
        gps = NativeGps(this) { message -> web.evaluateJavascript("receive($message)", null) }
        web.addJavascriptInterface(Bridge(), "NativeGps")
        web.loadUrl("file:///android_asset/index.html")
        setContentView(web)
    }

    /** The page's calls arrive on a WebView thread and are handed to the main thread. */
    inner class Bridge {
        @JavascriptInterface fun start(id: Int) = runOnUiThread { gps.start(id) }
        @JavascriptInterface fun stop(id: Int) = runOnUiThread { gps.stop(id) }
        @JavascriptInterface fun diagnostics() = runOnUiThread { gps.diagnostics() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 40) gps.permissionResult()
    }

    override fun onPause() { super.onPause(); gps.pause() }
    override fun onResume() { super.onResume(); gps.resume() }
    override fun onDestroy() { gps.destroy(); super.onDestroy() }
}
