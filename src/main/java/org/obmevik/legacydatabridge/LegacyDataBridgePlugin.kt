package org.obmevik.legacydatabridge

import android.content.Context
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Snapshot of the legacy app's durable data, for a one-time import.
 *
 * Scoped to legacy data surfaces:
 *   - internal-storage legacy database FILES (default.realm, unitydb;
 *     user.realm / settings.realm always reported absent) -> raw file bytes
 *   - the named SharedPreferences suites that hold legacy data
 *   - legacy face PNGs in filesDir/faces
 *
 * All operations are exposed as Capacitor `@PluginMethod`s.
 *
 * Preference string values of URL-encoded suites are percent-decoded exactly
 * once on the way out.
 */
@CapacitorPlugin(name = "LegacyDataBridge")
class LegacyDataBridgePlugin : Plugin() {

  /**
   * One thread runs every file and preference read, one at a time and in the order submitted, so
   * no two bridge calls read at once and none of them block the main thread.
   */
  private val executor = Executors.newSingleThreadExecutor()
  private lateinit var rangeReader: LegacyRealmRangeReader

  override fun load() {
    // Bulk Realm bytes for default.realm/unitydb are exposed to the WebView as a
    // windowed range reader instead of whole base64 payloads.
    rangeReader = LegacyRealmRangeReader(context)
    // Registered once when the plugin loads. Until JavaScript arms it through
    // setRealmRangeReaderArmed, the reader answers every call with its failure value.
    bridge.webView.addJavascriptInterface(rangeReader, LegacyRealmRangeReader.JS_NAME)
  }

  override fun handleOnDestroy() {
    // Reads already queued still run; the thread ends with them.
    executor.shutdown()
  }

  /**
   * Arm/disarm the range reader (see [LegacyRealmRangeReader]).
   */
  @PluginMethod
  fun setRealmRangeReaderArmed(call: PluginCall) {
    // A missing or non-boolean "armed" value disarms the reader, so it only opens on an explicit
    // true.
    rangeReader.armed = call.getBoolean("armed") ?: false
    call.resolve()
  }

  private val defaultRealmFile: File get() = File(context.filesDir, DEFAULT_REALM)

  /** `default.realm` (the legacy data realm) present in internal storage? */
  @PluginMethod
  fun hasLegacyData(call: PluginCall) {
    call.resolve(JSObject().put("present", defaultRealmFile.isFile))
  }

  /** One legacy realm file's raw bytes (base64), not capped. Read off the main
   * thread; a missing file is a clean absence. Serves `default.realm` and
   * `unitydb`; user.realm / settings.realm always report absence. */
  @PluginMethod
  fun readLegacyRealmFile(call: PluginCall) {
    // A missing name becomes "", which falls through to the unknown-file rejection.
    val fileName = call.getString("name") ?: ""
    when (fileName) {
      DEFAULT_REALM, UNITY_DB -> Unit
      // Known but unsupported: a clean "absent", distinct from the
      // unknown-file rejection.
      "user.realm", "settings.realm" -> {
        call.resolve(realmFileResult(fileName, null))
        return
      }
      else -> {
        call.reject("unknown legacy realm file: $fileName")
        return
      }
    }
    executor.execute {
      try {
        // The whole file is held in memory and sent as base64, about 4/3 of its size. A 3 MB realm
        // becomes a 4 MB string.
        call.resolve(realmFileResult(fileName, File(context.filesDir, fileName)))
      } catch (t: Throwable) {
        call.reject("legacy realm read failed for $fileName: ${t.javaClass.simpleName}: ${t.message ?: ""}")
      }
    }
  }

  /**
   * A null file marks a known but unsupported name. Both that and a missing file give present
   * false, null payload and hash, and size 0.
   */
  private fun realmFileResult(name: String, file: File?): JSObject {
    val result = JSObject().put("fileName", name)
    if (file == null || !file.isFile) {
      return result.put("present", false)
        .put("base64", JSObject.NULL)
        .put("sha256", JSObject.NULL)
        .put("sizeBytes", 0)
    }
    val bytes = file.readBytes()
    return result.put("present", true)
      .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
      .put("sha256", sha256Hex(bytes))
      .put("sizeBytes", bytes.size)
  }

  /** Legacy support data: the dumped prefs suites plus an all-null keychain
   * (no keychain on Android). Runs off the main thread; a failing suite is
   * reported in `errors`. */
  @PluginMethod
  fun readLegacySupportData(call: PluginCall) {
    executor.execute {
      val errors = JSArray()
      val userDefaults = JSObject()
      // The linked map keeps suites in a fixed order. A suite that throws is recorded in errors,
      // and the remaining suites are still dumped.
      for ((id, spec) in suiteSpecs()) {
        try {
          userDefaults.put(id, dumpPrefs(spec))
        } catch (t: Throwable) {
          errors.put("prefs $id: ${t.message ?: t.javaClass.simpleName}")
        }
      }
      call.resolve(
        JSObject()
          .put("present", defaultRealmFile.isFile)
          .put("errors", errors)
          .put("userDefaults", userDefaults)
          .put("keychain", nullKeychain())
      )
    }
  }

  /** Named SharedPreferences files holding legacy data, keyed by suite id. */
  private fun suiteSpecs(): Map<String, SuiteSpec> {
    // Suite file names follow the package name. For package "a.b" they are "a.b_preferences" and
    // "a.b.v2.playerprefs".
    val suiteGroup = context.packageName
    return linkedMapOf(
      "standard" to SuiteSpec("${suiteGroup}_preferences"),
      "playerprefs" to SuiteSpec("$suiteGroup.v2.playerprefs", urlEncoded = true),
      "once.tagLastSeenMap" to SuiteSpec("PersistedMapTagLastSeenMap"),
      "once.toDoSet" to SuiteSpec("PersistedSetToDoSet"),
      "mixpanel" to SuiteSpec("org.tordanor.tordanor.analytics.mixpanel_key")
    )
  }

  /** Dump one named SharedPreferences file into a JSON object, percent-decoding
   * keys and string/string-set values for URL-encoded suites. */
  private fun dumpPrefs(spec: SuiteSpec): JSObject {
    val prefs = context.getSharedPreferences(spec.fileName, Context.MODE_PRIVATE)
    val out = JSObject()
    for ((rawKey, rawValue) in prefs.all) {
      // Two raw keys that decode to the same key collide, and the later one in iteration
      // overwrites the earlier.
      val key = if (spec.urlEncoded) percentDecode(rawKey) else rawKey
      out.put(key, prefValueToJs(rawValue, spec.urlEncoded))
    }
    return out
  }

  /**
   * Float is widened to Double for JSON. Types not listed here are sent as their toString text.
   */
  private fun prefValueToJs(value: Any?, urlEncoded: Boolean): Any {
    return when (value) {
      null -> JSObject.NULL
      is String -> if (urlEncoded) percentDecode(value) else value
      is Boolean, is Int, is Long -> value
      is Float -> value.toDouble()
      is Set<*> -> {
        val array = JSArray()
        // Non-string members are dropped. Sorting happens on the raw, still-encoded strings before
        // decoding, so the array order is stable between calls.
        val decoded = value
          .filterIsInstance<String>()
          .sorted()
          .map { if (urlEncoded) percentDecode(it) else it }
        for (part in decoded) {
          array.put(part)
        }
        array
      }
      else -> value.toString()
    }
  }

  /** Percent-decode; malformed escapes return the input unchanged. */
  private fun percentDecode(s: String): String {
    return try {
      // Besides %XX escapes, '+' also decodes to a space. For example, "a%20b+c" becomes "a b c".
      URLDecoder.decode(s, "UTF-8")
    } catch (_: IllegalArgumentException) {
      s
    }
  }

  /** Android has no keychain: every key present, all null. */
  private fun nullKeychain(): JSObject {
    return JSObject()
      .put("deviceIdentifier", JSObject.NULL)
      .put("saystackDeviceIdentifier", JSObject.NULL)
      .put("sharedAccessData", JSObject.NULL)
      .put("sharedAccessDataRaw", JSObject.NULL)
  }

  // --- Legacy assets: face PNGs in filesDir/faces; the Easy Save profile is
  // always reported absent. ---

  private fun facesDir(): File = File(context.filesDir, FACES_DIR)

  /** A `.png` file in the faces dir, excluding `fallback.png`. */
  private fun isFaceAsset(file: File): Boolean =
    file.isFile && file.name.endsWith(".png", ignoreCase = true) && file.name != FALLBACK_FACE

  /** Enumerate legacy face PNGs, sorted by name, with hash and size but not
   * their bytes; bytes are pulled one asset at a time via [readLegacyAssetBytes]. */
  @PluginMethod
  fun enumerateLegacyAssets(call: PluginCall) {
    executor.execute {
      val assets = JSArray()
      // listFiles returns null when the faces dir is missing, which gives an empty assets list.
      facesDir().listFiles()?.filter(::isFaceAsset)?.sortedBy { it.name }?.forEach { file ->
        try {
          // The bytes are read only to hash and size the file. They are not returned here.
          val bytes = file.readBytes()
          assets.put(
            JSObject()
              .put("kind", "profilePhoto")
              .put("fileName", file.name)
              .put("sourceContainer", "filesDir")
              .put("sourceRelativePath", "$FACES_DIR/${file.name}")
              .put("sha256", sha256Hex(bytes))
              .put("sizeBytes", bytes.size)
          )
        } catch (_: Throwable) {
          // Unreadable file: omit.
        }
      }
      call.resolve(JSObject().put("assets", assets))
    }
  }

  /** Read one legacy asset's bytes. kind-scoped + path-safe: `fileName` must
   * be a bare profile PNG under `filesDir/faces` — anything else is
   * `present: false`. */
  @PluginMethod
  fun readLegacyAssetBytes(call: PluginCall) {
    val kind = call.getString("kind") ?: ""
    val fileName = call.getString("fileName") ?: ""
    // Names containing a separator are refused, so the file must sit directly in facesDir.
    if (kind != "profilePhoto" || fileName.isEmpty() || fileName.contains('/') || fileName.contains('\\')) {
      call.resolve(missingAssetBytes())
      return
    }
    executor.execute {
      val file = File(facesDir(), fileName)
      // The same filter as enumeration applies, so fallback.png and non-PNG files read as absent
      // here too.
      if (!isFaceAsset(file)) {
        call.resolve(missingAssetBytes())
        return@execute
      }
      try {
        val bytes = file.readBytes()
        call.resolve(
          JSObject()
            .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("sha256", sha256Hex(bytes))
            .put("present", true)
        )
      } catch (t: Throwable) {
        call.reject("legacy asset read failed for $fileName: ${t.javaClass.simpleName}: ${t.message ?: ""}")
      }
    }
  }

  /**
   * Absence uses empty strings here, unlike the nulls used for realm absence.
   */
  private fun missingAssetBytes(): JSObject = JSObject()
    .put("base64", "")
    .put("sha256", "")
    .put("present", false)

  /** No Easy Save profile on Android: always reports absence. */
  @PluginMethod
  fun readLegacyEasySaveProfile(call: PluginCall) {
    call.resolve(
      JSObject()
        .put("present", false)
        .put("raw", JSObject.NULL)
        .put("sha256", JSObject.NULL)
    )
  }

  /** Whole-data read: the dumped prefs suites and null keychain, with no
   * schema version and every realm reported absent with no objects. */
  @PluginMethod
  fun readLegacyData(call: PluginCall) {
    executor.execute {
      val errors = JSArray()
      val userDefaults = JSObject()
      for ((id, spec) in suiteSpecs()) {
        try {
          userDefaults.put(id, dumpPrefs(spec))
        } catch (t: Throwable) {
          errors.put("prefs $id: ${t.message ?: t.javaClass.simpleName}")
        }
      }
      fun emptyRealm() = JSObject().put("present", false).put("objects", JSObject())
      call.resolve(
        JSObject()
          .put("present", defaultRealmFile.isFile)
          .put("schemaVersion", JSObject.NULL)
          .put("errors", errors)
          .put("userRealm", emptyRealm())
          .put("settingsRealm", emptyRealm())
          .put("unityRealm", emptyRealm())
          .put("userDefaults", userDefaults)
          .put("keychain", nullKeychain())
      )
    }
  }

  /** Records the once-only consumed marker in its own preferences file. */
  @PluginMethod
  fun markConsumed(call: PluginCall) {
    // apply() writes asynchronously, so the call can resolve before the marker reaches disk.
    context.getSharedPreferences(ATLAS_MARKER_PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(ATLAS_CONSUMED_KEY, true)
      .apply()
    call.resolve()
  }

  private fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
    return digest.joinToString("") { "%02x".format(it) }
  }

  private data class SuiteSpec(val fileName: String, val urlEncoded: Boolean = false)

  companion object {
    const val DEFAULT_REALM = "default.realm"
    const val UNITY_DB = "unitydb"
    const val FACES_DIR = "faces"
    const val FALLBACK_FACE = "fallback.png"
    const val ATLAS_CONSUMED_KEY = "atlas.legacyDataBridge.consumed"
    const val ATLAS_MARKER_PREFS = "atlas_legacy_bridge"
  }
}
