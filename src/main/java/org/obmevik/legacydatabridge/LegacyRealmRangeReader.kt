package org.obmevik.legacydatabridge

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import java.io.File
import java.io.RandomAccessFile

/**
 * JavaScript-interface reader (`window.SBLegacyRealmRange`) that exposes the
 * legacy realms `default.realm` and `unitydb` in `context.filesDir` WINDOWED,
 * as base64 chunks, instead of as whole base64 payloads through the Capacitor
 * bridge. It touches no other file and is inert until armed.
 *
 * Returns "" from [read] and "-1" from [size] (never throws) on any failure.
 */
class LegacyRealmRangeReader(private val context: Context) {

  companion object {
    const val JS_NAME = "SBLegacyRealmRange"
    // Hard cap on one window.
    const val MAX_RANGE_BYTES = 1024 * 1024
  }

  /**
   * Volatile because it is set from a plugin call and read on the WebView's JavaScript bridge
   * thread.
   */
  @Volatile
  var armed = false

  private fun fileFor(name: String): File? {
    // Only these two names are served. Any other name, including a path, gets the failure value.
    if (name != LegacyDataBridgePlugin.DEFAULT_REALM && name != LegacyDataBridgePlugin.UNITY_DB) return null
    return File(context.filesDir, name)
  }

  @JavascriptInterface
  fun size(name: String): String {
    if (!armed) return "-1"
    val file = fileFor(name) ?: return "-1"
    return try {
      if (file.isFile) file.length().toString() else "-1"
    } catch (t: Throwable) {
      "-1"
    }
  }

  @JavascriptInterface
  fun read(name: String, offset: Int, length: Int): String {
    if (!armed) return ""
    val file = fileFor(name) ?: return ""
    // A window is at most 1 MiB. A 3.5 MiB file needs four reads, the last exactly 0.5 MiB.
    if (offset < 0 || length <= 0 || length > MAX_RANGE_BYTES) return ""
    return try {
      RandomAccessFile(file, "r").use { raf ->
        if (offset.toLong() + length > raf.length()) return ""
        val buffer = ByteArray(length)
        raf.seek(offset.toLong())
        raf.readFully(buffer)
        Base64.encodeToString(buffer, Base64.NO_WRAP)
      }
    } catch (t: Throwable) {
      ""
    }
  }
}
