/*
 * Collects advertising, app set and Android identifiers for one call on a single background
 * thread, writing each result into a shared JSObject before resolving it. Each reader catches its
 * own failures and records null fields, and the advertising reader also records a detail message,
 * so one missing identifier does not reject the call. Calls queue on the one thread and run in
 * order until handleOnDestroy shuts the executor down.
 */
package org.obmevik.deviceidentifiers

import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Resolves the device identifiers it can, and reports why when one is
 * unavailable.
 */
@CapacitorPlugin(name = "DeviceIdentifiers")
class DeviceIdentifiersPlugin : Plugin() {

  /**
   * An id equal to this is reported with status "zeroed" rather than "available".
   */
  private val zeroedAdvertisingId = "00000000-0000-0000-0000-000000000000"
  /**
   * Bounds the wait in readAppSetId; if the timeout passes, Tasks.await throws and both app set
   * fields become null.
   */
  private val appSetIdTimeoutSeconds = 5L

  // Fetching the advertising id and app set id blocks on Play services, so it
  // runs off the plugin's calling thread.
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  @PluginMethod
  fun getIdentifiers(call: PluginCall) {
    // With one worker thread, a second call waits until the first has resolved.
    executor.execute {
      val ret = JSObject()

      readAdvertisingId(ret)
      readAppSetId(ret)
      ret.putOrNull("androidId", readAndroidId())

      // No vendor identifier is reported on Android.
      ret.put("identifierForVendor", JSONObject.NULL)

      call.resolve(ret)
    }
  }

  private fun readAdvertisingId(ret: JSObject) {
    try {
      val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
      val adId = info.id
      val limited = info.isLimitAdTrackingEnabled

      ret.put("limitAdTracking", limited)

      // Null by default; only the empty-id branch and the catch overwrite it with a reason.
      ret.put("advertisingIdDetail", JSONObject.NULL)

      // Checks run in this order, so an all-zero id with limited tracking on is reported as
      // "zeroed", not "limited".
      if (adId.isNullOrEmpty()) {
        ret.put("advertisingId", JSONObject.NULL)
        ret.put("advertisingIdStatus", "unavailable")
        ret.put("advertisingIdDetail", "Play services returned an empty id")

        return
      }

      if (adId == zeroedAdvertisingId) {
        ret.put("advertisingId", adId)
        ret.put("advertisingIdStatus", "zeroed")

        return
      }

      if (limited) {
        ret.put("advertisingId", adId)
        ret.put("advertisingIdStatus", "limited")

        return
      }

      ret.put("advertisingId", adId)
      ret.put("advertisingIdStatus", "available")
    } catch (t: Throwable) {
      ret.put("advertisingId", JSONObject.NULL)
      ret.put("advertisingIdStatus", "unavailable")
      // Null here because the failure may come before the flag was read.
      ret.put("limitAdTracking", JSONObject.NULL)
      ret.put("advertisingIdDetail", describe(t))
    }
  }

  private fun readAppSetId(ret: JSObject) {
    try {
      val info = Tasks.await(
        AppSet.getClient(context).getAppSetIdInfo(),
        appSetIdTimeoutSeconds,
        TimeUnit.SECONDS
      )

      ret.putOrNull("appSetId", info.id)

      // Any scope value other than these two is stored as null.
      val scope: String? = when (info.scope) {
        AppSetIdInfo.SCOPE_APP -> "app"
        AppSetIdInfo.SCOPE_DEVELOPER -> "developer"
        else -> null
      }
      ret.putOrNull("appSetIdScope", scope)
    } catch (t: Throwable) {
      ret.put("appSetId", JSONObject.NULL)
      ret.put("appSetIdScope", JSONObject.NULL)
    }
  }

  private fun readAndroidId(): String? {
    return try {
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (t: Throwable) {
      null
    }
  }

  /**
   * Gives the exception's simple class name, followed by ": message" only when a message exists.
   */
  private fun describe(t: Throwable): String {
    val name = t::class.java.simpleName
    val msg = t.message
    return if (msg != null) "$name: $msg" else name
  }

  /**
   * An empty string is stored as JSON null, the same as a missing value.
   */
  private fun JSObject.putOrNull(key: String, value: String?) {
    if (value.isNullOrEmpty()) put(key, JSONObject.NULL) else put(key, value)
  }

  override fun handleOnDestroy() {
    // Queued tasks still finish, but no new ones are accepted.
    executor.shutdown()
    super.handleOnDestroy()
  }
}
