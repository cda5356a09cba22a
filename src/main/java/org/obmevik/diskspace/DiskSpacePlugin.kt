package org.obmevik.diskspace

import android.os.StatFs
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Reports free bytes on the volume backing the app's private storage
 * (filesDir), or null when it cannot be read.
 */
@CapacitorPlugin(name = "DiskSpace")
class DiskSpacePlugin : Plugin() {

  @PluginMethod
  fun getFreeBytes(call: PluginCall) {
    val freeBytes: Long? = try {
      // Counts bytes usable by the app, not total free space; any read failure gives null.
      StatFs(context.filesDir.path).availableBytes
    } catch (t: Throwable) {
      null
    }

    val ret = JSObject()

    // Zero free bytes is still reported as 0, not null.
    if (freeBytes != null) {
      ret.put("freeBytes", freeBytes)
    } else {
      ret.put("freeBytes", JSONObject.NULL)
    }

    call.resolve(ret)
  }
}
