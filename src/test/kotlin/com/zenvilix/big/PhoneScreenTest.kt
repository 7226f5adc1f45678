/*
 * Drives MainActivity the way the launcher opens it: BigHomeActivity starts BigKeepAliveService
 * and forwards its own started intent, and MainActivity is built from that intent. The tests then
 * cover the phone screens: keypad dialing with contact matching, one-tap favourites, recents, SMS
 * threads, compose and badge, incoming multipart SMS, SENDTO and respond-via-message, the
 * do-not-disturb ring timeout enforced by HonuCallService, the status header, and system-bar and
 * keyboard handling. Before each test, StubServer is started and reset, the needed permissions are
 * granted, and a three-entry contacts cursor is installed for every Phone.CONTENT_URI query. Tests
 * that end by producing a call record wait for StubServer's call log, so that the upload lands in
 * the same test.
 */
package com.zenvilix.big

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.BatteryManager
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Telephony
import android.telecom.Call
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServer

/** The big phone: MainActivity as the HOME screen opens it, with the first commit's listeners and collectors. */
@RunWith(RobolectricTestRunner::class)
class PhoneScreenTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val resolver get() = shadowOf(app.contentResolver)

    @Before fun setUp() {
        StubServer.start(); StubServer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
        // Each number is stored in a different format (parentheses, dashes, a +1 prefix), so
        // matching typed digits against them has to look past the punctuation.
        resolver.setCursor(Phone.CONTENT_URI, rows(Phone.DISPLAY_NAME, Phone.NUMBER,
            data = listOf(arrayOf("Kai Akana", "(808) 555-0123"), arrayOf("Lani Kea", "808-555-0177"), arrayOf("Ikaika Lee", "+1 808 555 2718"))))
    }

    /** MainActivity as the app opens it: through the HOME screen, on the starting page. */
    private fun home(screen: BigConfig.HomeScreen = BigConfig.HomeScreen.KEYPAD): MainActivity {
        // The home-screen choice is saved before launch because it decides which page MainActivity
        // opens on.
        BigConfig.setHomeScreen(app, screen)
        val h = Robolectric.buildActivity(BigHomeActivity::class.java).setup().get()
        // Launching the home activity must start the keep-alive service before anything else is
        // checked.
        assertEquals(BigKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // MainActivity is built from the intent that BigHomeActivity actually started, so any
        // extras or flags it adds reach MainActivity as they would on a device.
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(h).nextStartedActivity).setup().get()
    }

    /**
     * Gives the numbers of all calls placed through TelecomManager, taking the scheme-specific
     * part of each tel: URI, which is the number without the "tel:" prefix.
     */
    private fun placed() = shadowOf(app.getSystemService(TelecomManager::class.java)).allOutgoingCalls.map { it.address.schemeSpecificPart }
    /**
     * Taps one key per character, so every digit goes through the same button path that a user's
     * finger would take.
     */
    private fun MainActivity.dial(digits: String) = digits.forEach { tap(it.toString()) }

    /**
     * A fixed 360x760dp screen makes the visibility check on the bottom keypad keys meaningful.
     */
    @Config(qualifiers = "w360dp-h760dp-xhdpi")
    @Test fun keypadDialsFindsContactsClearsWhenIdleAndResetsAfterACall() {
        val m = home()
        assertEquals(Page.KEYPAD, m.currentPage)
        m.dial("808555")
        // A six-digit prefix matches all three contacts despite their different number formats,
        // and the typed digits are shown as well.
        assertTrue(m.texts().containsAll(listOf("808555", "Kai Akana", "Lani Kea", "Ikaika Lee")))
        // Each key must be fully on screen: the visible rectangle must exist and be as tall as the
        // view, so a key clipped by the bottom edge fails with its own label as the message.
        for (key in listOf("#", "⌫ Delete", "Call")) m.find(key).let { val r = Rect(); assertTrue(key, it.getGlobalVisibleRect(r) && r.height() == it.height) }
        m.dial("0123")
        // Four more digits narrow the list to the one contact whose number ends with them.
        assertTrue("Kai Akana" in m.texts() && "Lani Kea" !in m.texts())
        m.tap("Call")
        assertEquals(listOf("8085550123"), placed())
        // Thirty seconds of main-looper time pass with no input, after which the number display
        // must have cleared on its own.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals("", m.numberDisplay.text.toString())

        m.dial("555")
        val service = Robolectric.buildService(HonuCallService::class.java).create().get()
        val t = Telecom("8085550123", Call.STATE_DIALING)
        service.onCallAdded(t.call)
        t.state(Call.STATE_DISCONNECTED); service.onCallRemoved(t.call); idle()
        // A dialing call that disconnects and is removed from the call service must also wipe
        // digits typed afterwards, both in the stored number and in the display.
        assertEquals(0, m.dialedNumber.length)
        assertEquals("", m.numberDisplay.text.toString())

        // ACTION_DIAL with a tel: URI prefills the display with the number as given, plus sign
        // included.
        val d = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_DIAL, Uri.parse("tel:+18085552718"))).setup()
        assertEquals("+18085552718", d.get().numberDisplay.text.toString())
        // After a digit is added, a full pause, stop, restart, start and resume cycle must keep
        // the edited number rather than reload it from the intent, giving the original number plus
        // 9.
        d.get().dial("9"); d.pause().stop().restart().start().resume(); idle()
        assertEquals("+180855527189", d.get().numberDisplay.text.toString())
        // The call's history lands here, not in the next test.
        idleUntil { StubServer.callLog.size == 2 }
    }

    @Test fun aFavoriteCallsWithOneTap() {
        BigConfig.setContacts(app, listOf(BigConfig.BigContact("Mom", "8085550100")))
        // FAVORITES as the home screen opens straight on the favourites page, and one tap on a
        // saved favourite places the call with no further step.
        val m = home(BigConfig.HomeScreen.FAVORITES)
        assertEquals(Page.FAVORITES, m.currentPage)
        m.tap("Mom")
        assertEquals(listOf("8085550100"), placed())
    }

    @Test fun recentsListNewestFirstAndALongPressRemovesACall() {
        // The older row is a missed call with no name, and the newer one is incoming and named.
        // Ordering by date alone must put the named row first.
        resolver.setCursor(CallLog.Calls.CONTENT_URI, rows("_id", "number", "name", "type", "date", data = listOf(
            arrayOf(1L, "8085550177", null, CallLog.Calls.MISSED_TYPE, 1_000L),
            arrayOf(2L, "8085550123", "Kai Akana", CallLog.Calls.INCOMING_TYPE, 5_000L))))
        val m = home()
        m.tap("Recents")
        val texts = m.texts()
        assertTrue(texts.indexOf("Kai Akana") in 0 until texts.indexOf("8085550177"))
        (m.find("8085550177").parent as View).performLongClick(); idle()
        assertEquals(listOf("Call", "Send a message", "Remove from recents"), dialog().listView.tree().filterIsInstance<android.widget.TextView>().map { it.text.toString() })
        // Position 2 is "Remove from recents". The delete must target the call log with the row's
        // _id, 1, as its only selection argument.
        dialog().listView.performItemClick(null, 2, 2L); idle()
        val deleted = resolver.deleteStatements.single()
        assertEquals(CallLog.Calls.CONTENT_URI, deleted.uri)
        assertEquals(listOf("1"), deleted.selectionArgs.toList())
    }

    /**
     * Builds an SMS cursor whose columns are, in order: id, thread, address, body, date, type and
     * read flag.
     */
    private fun sms(vararg data: Array<Any?>) = rows("_id", "thread_id", "address", "body", "date", "type", "read", data = data.toList())

    @Test fun messagesThreadsOrderComposeSendAndBadge() {
        val inbox = Telephony.Sms.MESSAGE_TYPE_INBOX; val sent = Telephony.Sms.MESSAGE_TYPE_SENT
        // Four messages in three threads. The two newest share date 3000, so the order between the
        // unread inbox message and the read sent one cannot come from the date alone.
        resolver.setCursor(Telephony.Sms.CONTENT_URI, sms(
            arrayOf(1L, 10L, "8085550123", "old from Kai", 1_000L, inbox, 1),
            arrayOf(4L, 10L, "8085550123", "hi Kai", 2_000L, sent, 1),
            arrayOf(3L, 30L, "8085550199", "newest, read", 3_000L, sent, 1),
            arrayOf(2L, 20L, "8085550177", "newest, unread", 3_000L, inbox, 0)))
        val m = home()
        // The badge counts unread messages: only one row has read = 0.
        m.tap("Messages (1)")
        val texts = m.texts()
        // Each thread is listed once by its latest message, so thread 10 shows its sent reply, not
        // its older inbox message. The unread thread comes first in the tie at 3000.
        assertEquals(listOf("newest, unread", "newest, read", "hi Kai"), texts.filter { it.startsWith("newest") || it == "hi Kai" })

        m.tap("New message")
        m.type("To: name or number", "lani")
        // Typing part of a lowercase name brings up a suggestion labelled with the name, two
        // spaces and the number in parentheses.
        m.tap("Lani Kea  (808-555-0177)")
        // Picking the suggestion fills the recipient field with the contact's number exactly as
        // stored, dashes included.
        assertEquals("808-555-0177", m.window.decorView.tree().filterIsInstance<EditText>().first().text.toString())
        m.type("Message", "On my way")
        m.tap("Send")
        val out = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("808-555-0177" to "On my way", out.destinationAddress to out.text)
        // After sending, the outgoing text is recorded in the Sent box as the latest insert.
        assertEquals(Telephony.Sms.Sent.CONTENT_URI, resolver.insertStatements.last().uri)

        // Two unread messages in a single thread, followed by a change notification, must raise
        // the badge to 2. This shows that the badge counts messages, not threads.
        resolver.setCursor(Telephony.Sms.CONTENT_URI, sms(arrayOf(5L, 20L, "8085550177", "a", 4_000L, inbox, 0),
            arrayOf(6L, 20L, "8085550177", "b", 5_000L, inbox, 0)))
        app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null); idle()
        assertTrue("Messages (2)" in m.texts())
    }

    /** One part of a two-part UCS-2 SMS-DELIVER from +18085550177, as the radio hands it on. */
    private fun deliverPdu(seq: Int, text: String): ByteArray {
        // UTF-16BE gives two bytes per character for this text, so "Aloha, " becomes a 14-byte
        // body.
        val body = text.toByteArray(Charsets.UTF_16BE)
        return (listOf(0, 0x44, 11, 0x91, 0x81, 0x80, 0x55, 0x05, 0x71, 0xF7, 0, 8, 0x62, 0x21, 0x71, 0x01, 0, 0, 0,
            6 + body.size, 5, 0, 3, 42, 2, seq).map { it.toByte() }.toByteArray()) + body
    }

    @Test fun anIncomingTwoPartTextIsStoredUnreadAndCounted() {
        val m = home()
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
            .putExtra("pdus", arrayOf<Any>(deliverPdu(1, "Aloha, "), deliverPdu(2, "see you soon"))))
        idle()
        // Both parts must be joined into exactly one inbox row, in arrival order, saved as unread
        // with read = "0".
        val row = resolver.insertStatements.single().also { assertEquals(Telephony.Sms.Inbox.CONTENT_URI, it.uri) }.contentValues
        assertEquals(listOf("+18085550177", "Aloha, see you soon", "0"), listOf("address", "body", "read").map { row.getAsString(it) })
        // The stored row is fed back as the SMS query result, so that the badge refresh triggered
        // by the notification sees the new unread message.
        resolver.setCursor(Telephony.Sms.CONTENT_URI, sms(arrayOf(1L, 20L, row.getAsString("address"), row.getAsString("body"),
            row.getAsLong("date"), row.getAsInteger("type"), row.getAsInteger("read"))))
        app.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null); idle()
        assertTrue("Messages (1)" in m.texts())
    }

    @Test fun sendToOpensANewMessageToItsNumber() {
        val i = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:8085550177"))
        // The manifest must route SENDTO with an smsto: URI to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(i, 0)?.activityInfo?.name)
        val m = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        assertEquals(Page.SMS, m.currentPage)
        // The number from the URI is prefilled into the first text field on the SMS page.
        assertEquals("8085550177", m.window.decorView.tree().filterIsInstance<EditText>().first().text.toString())
    }

    @Test fun respondViaMessageSendsTheTextFilesItAndStops() {
        val i = Intent("android.intent.action.RESPOND_VIA_MESSAGE", Uri.parse("smsto:8085550177")).putExtra(Intent.EXTRA_TEXT, "Can't talk now")
        // The service must be declared for the respond-via-message action, since the system
        // reaches it only through that declaration.
        assertEquals(RespondViaMessageService::class.java.name, app.packageManager.resolveService(i, 0)?.serviceInfo?.name)
        val service = Robolectric.buildService(RespondViaMessageService::class.java, i).create().startCommand(0, 1).get()
        val out = shadowOf(SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("8085550177" to "Can't talk now", out.destinationAddress to out.text)
        // The single insert is into Sent, and the service stops itself once the one text is
        // handled.
        assertEquals(Telephony.Sms.Sent.CONTENT_URI, resolver.insertStatements.single().uri)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun doNotDisturbSavesTheRingTimeoutAndTheServiceDeclinesAfterIt() {
        BigConfig.setContacts(app, listOf(BigConfig.BigContact("Mom", "(808) 555-0100")))
        val m = home(BigConfig.HomeScreen.FAVORITES)
        // The favourites page has exactly one text field, the ring timeout in seconds, and
        // single() fails if a second field appears.
        m.window.decorView.tree().filterIsInstance<EditText>().single().setText("15")
        m.tap("Do not disturb")
        val prefs = app.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        assertEquals(15, prefs.getInt("ring_duration", -1))
        // The favourite is stored with punctuation, but the exemption set holds only its digits,
        // giving the format that incoming numbers are compared in.
        assertEquals(setOf("8085550100"), prefs.getStringSet("dnd_exempt_numbers", null))

        val service = Robolectric.buildService(HonuCallService::class.java).create().get()
        // The ringing number is not in the exemption set, so the timeout applies to it.
        val t = Telecom("8085550177", Call.STATE_RINGING)
        service.onCallAdded(t.call)
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS)
        // At 14 of the 15 seconds the call has not been acted on. One second later it must be
        // rejected once, and the method name is the part of the recorded request before the colon.
        assertTrue(t.asked.isEmpty())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("rejectCall", t.asked.single().substringBefore(":"))

        // Tapping again turns the mode off, which saves a ring duration of 0.
        m.tap("Do not disturb")
        assertEquals(0, prefs.getInt("ring_duration", -1))
        idleUntil { StubServer.callLog.size == 1 }
    }

    @Test fun statusHeaderShowsClockDateAndBatteryColour() {
        fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
        // The thresholds tested: 20 gives red, 50 is still amber, and green starts at 51.
        val expect = mapOf(20 to R.color.big_hangup_red, 50 to R.color.big_amber, 51 to R.color.big_call_green)
        for ((level, colour) in expect) {
            battery(level)
            val m = home()
            val pct = m.find("$level%")
            // The coloured fill is the first child of the container that holds the percentage
            // text.
            val fill = (pct.parent as ViewGroup).getChildAt(0)
            assertEquals(ContextCompat.getColor(app, colour), (fill.background as ColorDrawable).color)
            val now = java.util.Date()
            // The date must appear as weekday, month and day in the default locale, and the clock
            // must use a 12-hour format with AM or PM.
            assertTrue(java.text.SimpleDateFormat("EEEE, MMMM d", java.util.Locale.getDefault()).format(now) in m.texts())
            assertTrue(m.texts().any { it.matches(Regex("\\d{1,2}:\\d{2} [AP]M")) })
        }
    }

    @Test fun systemBarsPadTheScreenAndFollowTheKeyboard() {
        val m = home()
        val root = m.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val res = m.resources
        // Reads a framework dimension by name, which is the bar height the root padding is
        // expected to match.
        val bar = { name: String -> res.getDimensionPixelSize(res.getIdentifier(name, "dimen", "android")) }
        assertEquals(bar("status_bar_height"), root.paddingTop)
        assertEquals(bar("navigation_bar_height"), root.paddingBottom)
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 700)).build())
        assertEquals(700, root.paddingBottom)
        // With empty insets, the bottom padding returns to the navigation bar's dimension instead
        // of dropping to zero.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder().build())
        assertEquals(bar("navigation_bar_height"), root.paddingBottom)
    }

    @Test fun typingScreensRaiseTheKeyboardAndSendingLowersIt() {
        val imm = shadowOf(app.getSystemService(InputMethodManager::class.java))
        val m = home()
        m.tap("Messages"); m.tap("New message")
        val to = m.window.decorView.tree().filterIsInstance<EditText>().first()
        // Opening a new message focuses the recipient field and raises the soft keyboard at once.
        assertTrue(to.isFocused && imm.isSoftInputVisible)
        to.setText("8085550123"); m.type("Message", "hi")
        m.tap("Send")
        // Sending must lower the keyboard again.
        assertFalse(imm.isSoftInputVisible)
    }
}
