package org.obmevik.packdownloader

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Streams a pack URL to a file on disk.
 *
 * A framework-free seam that fetches a URL over HTTP (`HttpURLConnection`), writes
 * the bytes to a caller-provided destination, and reports progress. No Capacitor
 * `PluginCall` appears here.
 *
 * Writes straight to the destination (no temp-then-rename).
 *
 * A cancelled or failed transfer leaves NO partial file at the destination, so a
 * resume always starts clean.
 */
class PackDownloadEngine(
  private val connectTimeoutMs: Int = 30_000,
  private val readTimeoutMs: Int = 60_000,
  private val progressEveryBytes: Long = 512 * 1024,
  private val onProgress: ((downloadId: String, bytes: Long, contentLength: Long) -> Unit)? = null,
) {

  /** Outcome of one download attempt. Reported through the callback, never thrown. */
  sealed class Outcome {
    data class Success(val bytes: Long) : Outcome()
    object Cancelled : Outcome()
    data class HttpStatus(val code: Int) : Outcome()
    data class Transport(val message: String) : Outcome()
  }

  /** Per-download cancellation flag and the live connection (so cancel can disconnect). */
  private class Transfer {
    val cancelled = AtomicBoolean(false)
    @Volatile var connection: HttpURLConnection? = null
  }

  private val transfers = ConcurrentHashMap<String, Transfer>()
  private val executor = Executors.newCachedThreadPool()

  /**
   * Starts downloading [url] to [destination] under [downloadId] on a background
   * thread. Removes the destination on failure or cancellation so no partial file
   * survives. [onResult] is invoked off the caller's thread.
   */
  fun download(
    url: String,
    destination: File,
    downloadId: String,
    onResult: (Outcome) -> Unit,
  ) {
    val transfer = Transfer()
    // Registered before the task is queued so a cancel right after download() still finds it. A
    // reused downloadId replaces the earlier entry, and only the newest transfer stays cancellable
    // by id.
    transfers[downloadId] = transfer
    executor.execute { run(url, destination, downloadId, transfer, onResult) }
  }

  /** Cancels an in-flight download; returns false for an unknown or finished id. */
  fun cancel(downloadId: String): Boolean {
    val transfer = transfers[downloadId] ?: return false
    transfer.cancelled.set(true)
    try {
      transfer.connection?.disconnect()
    } catch (_: Exception) {
      // already closed / racing with completion
    }
    return true
  }

  private fun run(
    url: String,
    destination: File,
    downloadId: String,
    transfer: Transfer,
    onResult: (Outcome) -> Unit,
  ) {
    var connection: HttpURLConnection? = null
    try {
      destination.parentFile?.mkdirs()

      val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = connectTimeoutMs
        readTimeout = readTimeoutMs
        requestMethod = "GET"
      }
      connection = conn
      // Published so cancel() on another thread can disconnect a blocked connect or read. The
      // field is volatile so that thread sees it.
      transfer.connection = conn
      conn.connect()

      // A cancel that arrived before the connection was published could not disconnect it, so the
      // flag is checked again once connected.
      if (transfer.cancelled.get()) return settle(destination, downloadId, transfer) {
        onResult(Outcome.Cancelled)
      }

      val code = conn.responseCode
      if (code !in 200..299) return settle(destination, downloadId, transfer) {
        onResult(Outcome.HttpStatus(code))
      }

      // The length is -1 when the server sends none. Progress then reports 0 as the total.
      val contentLength = conn.contentLengthLong.coerceAtLeast(0)
      val buffer = ByteArray(64 * 1024)
      var written = 0L
      var lastEmitted = 0L

      conn.inputStream.use { input ->
        destination.outputStream().use { output ->
          while (true) {
            // Checked before every read, so a cancel stops the copy within one 64 KB buffer.
            if (transfer.cancelled.get()) return settle(destination, downloadId, transfer) {
              onResult(Outcome.Cancelled)
            }
            val read = input.read(buffer)
            if (read == -1) {
              // Force the bytes to disk before reporting success.
              output.fd.sync()
              break
            }
            output.write(buffer, 0, read)
            written += read
            // With the 512 KB default and full 64 KB reads, progress is emitted after every 8
            // reads. Short reads emit at the first total at least 524288 bytes past the last
            // emission.
            if (written - lastEmitted >= progressEveryBytes) {
              lastEmitted = written
              onProgress?.invoke(downloadId, written, contentLength)
            }
          }
        }
      }

      // A cancel flips the flag and disconnects the socket; the read loop can also
      // simply end (EOF) when disconnect() races a completed read. Only report
      // Success for a transfer that was never cancelled.
      if (!transfer.cancelled.get()) {
        // Final progress at the real total.
        onProgress?.invoke(downloadId, written, contentLength)
        // Untracked before reporting, so a cancel that arrives after success returns false.
        transfers.remove(downloadId, transfer)
        onResult(Outcome.Success(written))
      } else {
        settle(destination, downloadId, transfer) { onResult(Outcome.Cancelled) }
      }
    } catch (e: Exception) {
      // Disconnecting mid-read usually throws. The flag tells a cancellation apart from a real
      // network failure.
      if (transfer.cancelled.get()) {
        settle(destination, downloadId, transfer) { onResult(Outcome.Cancelled) }
      } else {
        settle(destination, downloadId, transfer) {
          onResult(Outcome.Transport(e.message ?: "unknown error"))
        }
      }
    } finally {
      try {
        // Runs on every path, including success and early returns.
        connection?.disconnect()
      } catch (_: Exception) {
      }
    }
  }

  /** Common tail for every non-success path: drop the partial file, untrack, report once. */
  private fun settle(destination: File, downloadId: String, transfer: Transfer, report: () -> Unit) {
    // Untracked first, so a later cancel() for this id returns false. A transfer that a restart
    // under the same id has replaced leaves the entry, and the file, to that restart.
    val tracked = transfers.remove(downloadId, transfer)
    try {
      if (tracked && destination.exists()) destination.delete()
    } catch (_: Exception) {
      // best-effort cleanup
    }
    report()
  }
}
