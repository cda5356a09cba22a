package org.obmevik.packdownloader

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

/**
 * Streams speech-pack downloads to disk over HTTP.
 *
 * It does not proxy the bytes back through the JS bridge; it writes straight to a
 * file and reports only progress + a terminal result.
 *
 * All HTTP + disk + cancellation logic lives in [PackDownloadEngine]. This class is
 * the thin Capacitor shell only — PluginCall routing and the `progress` event.
 *
 * Wire contract:
 *   method `download` — input { url: string, path: string, downloadId: string,
 *                               directory?: 'DATA' } -> { bytes: number }
 *          rejects with `CANCELLED` on cancel; the call is kept alive until it
 *          settles.
 *   method `cancel`   — input { downloadId: string } -> { cancelled: boolean }
 *   event  `progress` — { downloadId, bytes, contentLength }  (~every 512 KB)
 */
@CapacitorPlugin(name = "PackDownloader")
class PackDownloaderPlugin : Plugin() {

  /**
   * One engine per plugin instance, so cancel() reaches transfers started by download().
   */
  private val engine: PackDownloadEngine by lazy {
    PackDownloadEngine(
      onProgress = { downloadId, bytes, contentLength ->
        val payload = JSObject()
        payload.put("downloadId", downloadId)
        payload.put("bytes", bytes)
        payload.put("contentLength", contentLength)
        notifyListeners("progress", payload)
      },
    )
  }

  @PluginMethod
  fun download(call: PluginCall) {
    val url = call.getString("url")
    val path = call.getString("path")
    val downloadId = call.getString("downloadId")
    // An absent directory means DATA.
    val directory = call.getString("directory") ?: "DATA"

    if (url.isNullOrEmpty()) {
      call.reject("download: 'url' is required", "INVALID_URL")
      return
    }
    if (path.isNullOrEmpty()) {
      call.reject("download: 'path' is required", "INVALID_PATH")
      return
    }
    if (downloadId.isNullOrEmpty()) {
      call.reject("download: 'downloadId' is required", "INVALID_ID")
      return
    }
    if (directory != "DATA") {
      call.reject("download: only directory 'DATA' is supported, got '$directory'", "INVALID_DIRECTORY")
      return
    }

    val destination = File(context.filesDir, path)
    // The canonical form resolves "..", so a path like "../x" is rejected. Symbolic links are
    // resolved too. Path.startsWith compares whole name elements, so a sibling such as "files2"
    // does not count as inside "files".
    if (!isWithin(context.filesDir, destination)) {
      call.reject("download: 'path' must stay inside the data directory", "INVALID_PATH")
      return
    }
    // The directory is created here so a failure rejects at once with MKDIR_FAILED rather than
    // later as NETWORK_ERROR.
    destination.parentFile?.let { parent ->
      if (!parent.exists() && !parent.mkdirs()) {
        call.reject("download: could not create the destination directory", "MKDIR_FAILED")
        return
      }
    }

    // The result arrives later on an engine thread. The call must outlive this method until
    // settle() releases it.
    call.setKeepAlive(true)
    engine.download(url, destination, downloadId) { outcome ->
      when (outcome) {
        is PackDownloadEngine.Outcome.Success -> settle(call) {
          val result = JSObject()
          result.put("bytes", outcome.bytes)
          it.resolve(result)
        }
        is PackDownloadEngine.Outcome.Cancelled -> settle(call) {
          it.reject("download: cancelled", "CANCELLED")
        }
        is PackDownloadEngine.Outcome.HttpStatus -> settle(call) {
          it.reject("download: HTTP ${outcome.code} for $downloadId", "HTTP_ERROR")
        }
        is PackDownloadEngine.Outcome.Transport -> settle(call) {
          it.reject("download: ${outcome.message}", "NETWORK_ERROR")
        }
      }
    }
  }

  @PluginMethod
  fun cancel(call: PluginCall) {
    val downloadId = call.getString("downloadId")
    if (downloadId.isNullOrEmpty()) {
      call.reject("cancel: 'downloadId' is required", "INVALID_ID")
      return
    }
    val result = JSObject()
    // This resolves at once. The matching download call rejects separately with CANCELLED once the
    // engine settles.
    result.put("cancelled", engine.cancel(downloadId))
    call.resolve(result)
  }

  /**
   * Settle = resolve/reject the kept-alive call through [block], then
   * `setKeepAlive(false)` + `releaseCall()`.
   */
  private fun settle(call: PluginCall, block: (PluginCall) -> Unit) {
    // The call is resolved or rejected before keep-alive is cleared and the call is released.
    block(call)
    call.setKeepAlive(false)
    bridge?.releaseCall(call)
  }

  private fun isWithin(base: File, target: File): Boolean = try {
    target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
  } catch (_: Exception) {
    // A path that cannot be canonicalised is treated as outside.
    false
  }
}
