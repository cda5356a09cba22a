package org.obmevik.backupexclusion

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * setExcludedFromBackup changes nothing on Android and always resolves with
 * "excluded" set to false.
 */
@CapacitorPlugin(name = "BackupExclusion")
class BackupExclusionPlugin : Plugin() {

  @PluginMethod
  fun setExcludedFromBackup(call: PluginCall) {
    // Never rejects: every call resolves, and callers always see excluded as false.
    call.resolve(JSObject().put("excluded", false))
  }
}
