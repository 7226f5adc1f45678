package com.zenvilix.big

import android.Manifest
import android.app.AlarmManager
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * Live status of the permissions and Android settings the big phone depends
 * on. Each item's [why] says, in plain language, what breaks without it.
 *
 * [snapshot] is the wire form of the same status, and [fromSnapshot] turns
 * it back into display items.
 */
object PermissionStatus {

    /**
     * key is the wire name used in snapshots, so it must stay stable; label and why are only for
     * display.
     */
    data class Item(val key: String, val label: String,
                    val granted: Boolean, val why: String)

    /** Non-usage, non-capture items; the usage item is [usageItem]. */
    private fun base(c: Context): List<Item> = listOf(
        Item("home", "Home screen", roleHeld(c, RoleManager.ROLE_HOME),
            "Without it this is just an app, not the phone's home screen."),
        Item("dialer", "Phone & call logs", roleHeld(c, RoleManager.ROLE_DIALER),
            "Calls are owned by another app, so the big in-call screen never appears."),
        Item("sms", "Messages", roleHeld(c, RoleManager.ROLE_SMS),
            "Messages are handled by another app and are not kept silent or copied."),
        Item("contacts", "Contacts",
            perm(c, Manifest.permission.READ_CONTACTS) &&
            perm(c, Manifest.permission.WRITE_CONTACTS),
            "Favourites cannot be matched to names, and new ones are not saved to the address book."),
        Item("notifications", "Notifications",
            if (Build.VERSION.SDK_INT >= 33)
                perm(c, Manifest.permission.POST_NOTIFICATIONS) else true,
            "Missed calls and alerts cannot be shown."),
        Item("settings", "Ring volume & brightness", canWrite(c),
            "Volume, brightness and ringtone cannot be set from here or from the portal."),
        Item("battery", "Ignore battery optimisation", batteryUnrestricted(c),
            "Android delays the background sync, sometimes by hours."),
        Item("alarms", "Exact alarms", exactAlarms(c),
            "Reminders still work but may arrive late, because Android batches them."),
    )

    private fun usageItem(c: Context) = Item("usage", "App tracking access",
        ForegroundMonitor.hasUsageAccess(c),
        "The administration log cannot record apps opened outside the app drawer.")

    /**
     * Camera and microphone, which only matter when the welfare captures are
     * switched on.
     */
    private fun captureItems(c: Context): List<Item> = listOf(
        Item("camera", "Camera", perm(c, Manifest.permission.CAMERA),
            "The welfare photo cannot be taken."),
        Item("mic", "Microphone", perm(c, Manifest.permission.RECORD_AUDIO),
            "The welfare audio cannot be recorded."),
    )

    /** The base items only, without usage access or capture items. */
    fun all(c: Context): List<Item> = base(c)

    /** The wire form: one JSON object, key to granted. */
    fun snapshot(c: Context): String {
        // Capture keys are left out entirely while captures are off, so the display does not list
        // camera or microphone as missing.
        val o = JSONObject()
        // Base + usage, capture items only when that feature is enabled.
        (base(c) + usageItem(c) +
            (if (BigConfig.captureEnabled(c)) captureItems(c) else emptyList()))
            .forEach { runCatching { o.put(it.key, it.granted) } }
        return o.toString()
    }

    /** Items from a snapshot string, ordered for the display. */
    fun fromSnapshot(c: Context, raw: String): List<Item> {
        // An unparseable snapshot yields no items rather than an error.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
        // Order follows the local item list, not the snapshot; keys the snapshot lacks are
        // dropped, and granted comes from the snapshot while label and why come from this device.
        return (base(c) + usageItem(c) + captureItems(c)).filter { o.has(it.key) }
            .map { it.copy(granted = o.optBoolean(it.key, false)) }
    }

    private fun perm(c: Context, p: String) =
        ContextCompat.checkSelfPermission(c, p) == PackageManager.PERMISSION_GRANTED

    private fun roleHeld(c: Context, role: String): Boolean = try {
        val rm = c.getSystemService(Context.ROLE_SERVICE) as RoleManager
        // A role this device does not offer counts as not held, and any exception reads as not
        // granted, so a failed lookup shows as a problem instead of crashing the check.
        rm.isRoleAvailable(role) && rm.isRoleHeld(role)
    } catch (e: Exception) {
        false
    }

    private fun canWrite(c: Context): Boolean = try {
        // Any exception here reports the setting as not granted.
        Settings.System.canWrite(c)
    } catch (e: Exception) {
        false
    }

    private fun batteryUnrestricted(c: Context): Boolean = try {
        (c.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .isIgnoringBatteryOptimizations(c.packageName)
    } catch (e: Exception) {
        false
    }

    private fun exactAlarms(c: Context): Boolean = try {
        // Before API 31 exact alarms need no user grant, so they count as granted.
        if (Build.VERSION.SDK_INT < 31) true
        else (c.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
    } catch (e: Exception) {
        false
    }

}
