/*
 * Runs a simple phone screen with four pages: a number pad with contact lookup, favorite contacts,
 * recent calls and text messages. showPage rebuilds each page in code when it is chosen. Intents
 * that start or reach the activity pick the page through open, and a tel: number or a SENDTO
 * address fills the pad or a new message. The builders share state in fields: the dialed digits
 * with their idle timer, the pad's result box, and the open thread and compose flag of the
 * Messages page. A content observer on the message store feeds a state flow whose collector runs
 * while the screen is started, and top-level functions send a text, save the do not disturb toggle
 * and build a row's long press menu.
 */
package com.zenvilix.big

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.Telephony
import android.telecom.TelecomManager
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.text.InputType
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** The pages of the big phone. */
enum class Page { KEYPAD, FAVORITES, RECENTS, SMS }

/** A contact's name and one of its numbers. */
data class ContactInfo(val name: String, val number: String)

/**
 * The big phone itself: the status header, one button per page (number pad, favorites, recent
 * calls, messages) and the Configuration button. Built in code like OnboardingActivity.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds one row of the message store; type holds the store's box constant and read its read
     * flag as a boolean.
     */
    data class SmsMsg(val id: Long, val threadId: Long, val address: String, val body: String,
                      val date: Long, val type: Int, val read: Boolean) {
        /**
         * Computed on each access: only an inbox message that is not read counts, so a message of
         * any other type is never unread.
         */
        val unread get() = type == Telephony.Sms.MESSAGE_TYPE_INBOX && !read
    }
    /**
     * One conversation for the Messages page; name is null when no contact matches or contacts
     * permission is missing, and msgs keeps the order loadSmsMessages sorted it into, so its first
     * entry supplies the address and the preview.
     */
    data class ThreadRowData(val threadId: Long, val address: String, val name: String?, val msgs: List<SmsMsg>)

    /**
     * Digits typed on the pad, shared by the display, the idle timer and the contact search; press
     * caps it at MAX_DIGITS characters.
     */
    val dialedNumber = StringBuilder()
    lateinit var numberDisplay: TextView
    /**
     * The page content shows; only showPage sets it, and the builders, onRestart and
     * loadSmsMessages compare against it.
     */
    var currentPage = Page.KEYPAD
        private set

    private lateinit var content: FrameLayout
    private val tabs = mutableMapOf<Page, Button>()
    /**
     * The results box of the pad built last, or null while another page shows, so
     * updateKeypadSearch does nothing off the pad.
     */
    private var keypadResults: LinearLayout? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs CLEAR_MS after the last change to the number and empties it, the display and the
     * results; typing 5 and then waiting 30 seconds leaves an empty pad.
     */
    private val clearDialed = Runnable {
        dialedNumber.setLength(0); numberDisplay.text = ""; updateKeypadSearch()
    }

    // Messages page: the thread that is open, or null for the list; composing leaves the page alone.
    private var openThread: Long? = null
    /**
     * While true, loadSmsMessages returns at once, so a redraw of the Messages page cannot replace
     * a message being written.
     */
    private var composing = false

    /** The time the message store last changed; 0 until it does. */
    private val smsChanged = MutableStateFlow(0L)
    /**
     * Built on the main looper handler, so onChange runs on the main thread; each change only
     * stamps the flow with the current time.
     */
    private val smsObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) { smsChanged.value = System.currentTimeMillis() }
    }

    fun dp(v: Int) = ScreenScale.px(this, v)
    fun sp(v: Float) = ScreenScale.sp(this, v)
    private fun color(id: Int) = ContextCompat.getColor(this, id)
    /**
     * True only when permission p is held at this moment, so each reader and sender checks it
     * right before it is used.
     */
    private fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        goImmersive(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(color(R.color.big_paper))
            addView(statusHeader(context))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false; setPadding(0, dp(6), 0, dp(6))
                // One tab per page in enum order, labelled from PAGE_LABELS by ordinal, so the
                // list and the enum must keep the same order and length.
                for (p in Page.values()) addView(Button(context).apply {
                    text = PAGE_LABELS[p.ordinal]; isAllCaps = false; textSize = sp(13f); setTypeface(typeface, Typeface.BOLD); stateListAnimator = null
                    setPadding(0, dp(10), 0, dp(10)); setOnClickListener { showPage(p) }
                    tabs[p] = this
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
            })
            // The page area gets zero height and weight 1, so it takes all the height that the
            // header, tabs and Configuration button leave.
            content = FrameLayout(context)
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bigButton("Configuration", R.color.big_paper_raised, color(R.color.big_ink)) {
                startActivity(Intent(this@MainActivity, AdminModeActivity::class.java))
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
        }
        setContentView(root)
        fitSystemBarsWithKeyboard(root)
        // Watches the whole message store, descendants included, for the life of the activity;
        // onDestroy unregisters it.
        contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver)
        // Collected while the screen exists, also under the in-call screen; the state a new collector is
        // handed is dropped, so only a call that ends clears the number.
        lifecycleScope.launch { HonuCallService.callState.drop(1).collect(KeypadResetCollector(this@MainActivity)) }
        // A state flow hands each new collector its current value, so each return to the started
        // state delivers one value even when nothing changed.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { smsChanged.collect(SmsBadgeCollector(this@MainActivity)) } }
        // Shows the page the launching intent asks for, then counts unread messages for the
        // Messages tab.
        open(intent)
        updateSmsBadge()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so getIntent returns the newest intent and not the one that created the activity.
        setIntent(intent)
        open(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Configuration may have changed the favorites while this screen was covered.
        if (currentPage == Page.FAVORITES) showPage(Page.FAVORITES)
    }

    override fun onDestroy() {
        // Unregistered, and the idle timer removed, so neither the observer nor clearDialed
        // reaches a destroyed screen.
        contentResolver.unregisterContentObserver(smsObserver)
        cancelClearTimer()
        super.onDestroy()
    }

    /** Shows what an intent asks for: SENDTO sms:/smsto: opens a new message to its number, anything else a page. */
    private fun open(i: Intent) {
        // For SENDTO the scheme-specific part is the address, so smsto:12345 gives 12345; with no
        // data it is empty and the form opens with no recipient.
        if (i.action == Intent.ACTION_SENDTO) composeTo(i.data?.schemeSpecificPart.orEmpty()) else showPage(pageFrom(i))
    }

    /** The page an intent asks for; a DIAL intent with a tel: number opens the number pad with it. */
    private fun pageFrom(i: Intent?): Page {
        // Only tel: data counts; the number is stripped to digits, plus, star and hash, so tel:+1
        // (234) 567-89 becomes +123456789. It replaces what was dialed and shows when the pad is
        // built.
        i?.data?.takeIf { it.scheme == "tel" }?.schemeSpecificPart?.let {
            dialedNumber.setLength(0); dialedNumber.append(it.filter { ch -> ch.isDigit() || ch in "+*#" })
            return Page.KEYPAD
        }
        // Otherwise the page name in EXTRA_PAGE is used; a missing or unknown name, or a null
        // intent, keeps the current page.
        return i?.getStringExtra(EXTRA_PAGE)?.let { runCatching { Page.valueOf(it) }.getOrNull() } ?: currentPage
    }

    private fun showPage(p: Page) {
        currentPage = p
        // Cleared before the old views go, so a later search skips the detached box until
        // buildKeypad makes a new one.
        keypadResults = null
        // Leaving Messages forgets the open thread and the compose flag, so coming back shows the
        // thread list.
        if (p != Page.SMS) { openThread = null; composing = false }
        // Repaints every tab: the chosen one is filled teal with white text, and the others are
        // raised paper with a thin outline.
        for ((page, b) in tabs) {
            val on = page == p
            b.setTextColor(if (on) Color.WHITE else color(R.color.big_ink))
            b.background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat(); setColor(color(if (on) R.color.big_teal else R.color.big_paper_raised))
                if (!on) setStroke(dp(1), color(R.color.big_line))
            }
        }
        content.removeAllViews()
        when (p) {
            Page.KEYPAD -> content.addView(buildKeypad())
            Page.FAVORITES -> content.addView(buildFavorites())
            Page.RECENTS -> content.addView(buildRecents())
            // The Messages page draws itself through loadSmsMessages, which replaces content on
            // its own.
            Page.SMS -> loadSmsMessages()
        }
    }

    /**
     * Shared large rounded button; a null state list animator drops the default pressed elevation
     * animation, and onClick runs on every tap.
     */
    private fun bigButton(label: String, bg: Int, fg: Int, onClick: () -> Unit): Button = Button(this).apply {
        text = label; setTextColor(fg); textSize = sp(17f); setTypeface(typeface, Typeface.BOLD); isAllCaps = false
        background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(color(bg)); setStroke(dp(1), color(R.color.big_line)) }
        stateListAnimator = null; setPadding(dp(12), dp(12), dp(12), dp(12)); setOnClickListener { onClick() }
    }

    /**
     * A rounded card with a bold title and, only when sub is not empty, a second text of at most
     * two lines; it starts clickable and long clickable so callers can attach listeners.
     */
    private fun rowView(title: String, sub: String, titleColor: Int = color(R.color.big_ink)): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(color(R.color.big_paper_raised)) }
        setPadding(dp(14), dp(10), dp(14), dp(10)); isClickable = true; isLongClickable = true
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) }
        addView(TextView(context).apply { text = title; setTextColor(titleColor); textSize = sp(18f); setTypeface(typeface, Typeface.BOLD) })
        if (sub.isNotEmpty()) addView(TextView(context).apply { text = sub; setTextColor(color(R.color.big_ink_soft)); textSize = sp(13f); maxLines = 2 })
    }

    /**
     * build runs with the inner vertical list as its receiver, so its addView calls fill that
     * list, which is the scroll view's only child.
     */
    private fun scrollList(build: LinearLayout.() -> Unit): View = ScrollView(this).apply {
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(4), dp(4), dp(4), dp(4)); build() })
    }

    fun placeCall(number: String) {
        // A blank number does nothing; without CALL_PHONE a toast shows instead, since
        // TelecomManager.placeCall needs that permission.
        if (number.isBlank()) return
        if (!granted(Manifest.permission.CALL_PHONE)) {
            Toast.makeText(this, "Calls need the phone permission", Toast.LENGTH_LONG).show(); return
        }
        (getSystemService(TELECOM_SERVICE) as TelecomManager).placeCall(Uri.fromParts("tel", number, null), null)
    }

    // ---- Number pad -----------------------------------------------------------------

    private fun buildKeypad(): View = object : LinearLayout(this) {
        // Keys start at the min size with gap margins on every side; keys collects each digit key
        // so onMeasure can resize them.
        val gap = dp(5); val min = dp(48); val keys = mutableListOf<View>()

        // The keys take the room that the search results leave, never under their minimum, so Delete and Call stay on screen.
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            keys.forEach { it.layoutParams.width = min; it.layoutParams.height = min }
            // First pass: keys at the minimum and unlimited height, to learn how tall everything
            // is when the keys are smallest.
            super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // Room for the four key rows is the height offered, minus the first pass, plus the
            // four rows at minimum. With min 48 and gap 5 in dp, an offer of 600 against a first
            // pass of 500 gives 100 + 4 × 58 = 332, which the cap brings down to 300.
            val room = MeasureSpec.getSize(heightSpec) - measuredHeight + 4 * (min + 2 * gap)
            val key = roundKeySize(context, 3, 4, min, gap, minOf(dp(300), room))
            keys.forEach { it.layoutParams.width = key; it.layoutParams.height = key }
            // Second pass with the real spec, after every key has taken the computed size.
            super.onMeasure(widthSpec, heightSpec)
        }
    }.apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        // Kept in a field so dialedChanged and clearDialed update the newest display.
        numberDisplay = TextView(context).apply {
            text = dialedNumber; setTextColor(color(R.color.big_ink)); textSize = sp(34f)
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setSingleLine()
        }
        addView(numberDisplay, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The results sit between the number and the keys, so their rows take height that
        // onMeasure then withholds from the keys.
        keypadResults = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        addView(keypadResults, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Four rows of three keys, with star, zero and hash last; each oval key calls press with
        // its character.
        for (row in listOf("123", "456", "789", "*0#")) addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            for (k in row) addView(TextView(context).apply {
                text = k.toString(); setTextColor(color(R.color.big_ink)); textSize = sp(28f); gravity = Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD); isClickable = true
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color(R.color.big_paper_raised)); setStroke(dp(1), color(R.color.big_ink)) }
                setOnClickListener { press(k) }
                keys += this
            }, LinearLayout.LayoutParams(min, min).apply { setMargins(gap, gap, gap, gap) })
        })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(dp(8), dp(6), dp(8), 0)
            addView(bigButton("⌫ Delete", R.color.big_paper_raised, color(R.color.big_ink)) {
                // Removes the last character only when there is one, then restarts the idle timer
                // through dialedChanged.
                if (dialedNumber.isNotEmpty()) { dialedNumber.deleteCharAt(dialedNumber.length - 1); dialedChanged() }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(5) })
            addView(bigButton("Call", R.color.big_call_green, Color.WHITE) { placeCall(dialedNumber.toString()) },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(5) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Fills the results at once, so a number set by an intent shows its matches as soon as the
        // pad appears.
        updateKeypadSearch()
    }

    private fun press(k: Char) {
        // Past MAX_DIGITS a press is ignored: with 20 characters already dialed, the 21st key does
        // nothing.
        if (dialedNumber.length < MAX_DIGITS) { dialedNumber.append(k); dialedChanged() }
    }

    private fun dialedChanged() {
        // Set again after every change so the display follows the builder.
        numberDisplay.text = dialedNumber
        cancelClearTimer()
        // Removing the old timer before posting a new one makes the 30 seconds count from the last
        // change; an empty number posts no timer.
        if (dialedNumber.isNotEmpty()) handler.postDelayed(clearDialed, CLEAR_MS)
        updateKeypadSearch()
    }

    /** Stops the timer that clears an idle dialed number. */
    fun cancelClearTimer() = handler.removeCallbacks(clearDialed)

    /** Lists the contacts whose numbers hold the dialed digits; a tap takes the number, a long press calls. */
    fun updateKeypadSearch() {
        val box = keypadResults ?: return
        box.removeAllViews()
        val digits = dialedNumber.filter { it.isDigit() }
        // Star and hash are ignored, and fewer than three digits shows no results, so 1*2 has two
        // digits and leaves the list empty.
        if (digits.length < 3) return
        // At most the first three matches are shown.
        for (info in searchContactsByText(digits.toString()).take(3)) box.addView(rowView(info.name, info.number).apply {
            // One line each, so three results leave the keys their room.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), dp(6), dp(14), dp(6))
            // Child 0 is the name and child 1 the number; the name keeps its own width and the
            // number follows it after a small gap.
            getChildAt(0).layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT; getChildAt(1).setPadding(dp(10), 0, 0, 0)
            // A tap replaces the dialed number with the contact's digits and plus, so +1 234-56
            // becomes +123456, and restarts the timer.
            setOnClickListener { dialedNumber.setLength(0); dialedNumber.append(info.number.filter { it.isDigit() || it == '+' }); dialedChanged() }
            setOnLongClickListener(MainActivityLongClickListener(this@MainActivity, -1L, info.name, info, false, true))
        })
    }

    /** Contacts whose name holds [q], or whose number holds its digits. */
    fun searchContactsByText(q: String): List<ContactInfo> {
        // Without contacts permission the search finds nothing.
        if (!granted(Manifest.permission.READ_CONTACTS)) return emptyList()
        val needle = q.trim()
        val digits = needle.filter { it.isDigit() }
        val out = mutableListOf<ContactInfo>()
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        // Reads every phone row with no selection and filters in code; a contact with several
        // numbers yields one row per number.
        contentResolver.query(phone, arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null)?.use {
            if (it.moveToFirst()) do {
                val name = it.getString(0) ?: ""; val number = it.getString(1) ?: ""
                // The name matches case-insensitively, or the number without separators holds the
                // digits: 555 matches (555) 010-99 through 55501099. An empty needle matches every
                // name.
                if (name.contains(needle, ignoreCase = true) || (digits.isNotEmpty() && number.filter { ch -> ch.isDigit() }.contains(digits)))
                    // A contact with no name is listed under its number.
                    out += ContactInfo(name.ifEmpty { number }, number)
            } while (it.moveToNext())
        }
        // Rows whose numbers share the same digits collapse to the first one read, so a number
        // saved twice shows once.
        return out.distinctBy { it.number.filter { ch -> ch.isDigit() } }
    }

    // ---- Favorites --------------------------------------------------------------------

    private fun buildFavorites(): View = scrollList {
        val favs = BigConfig.contacts(this@MainActivity)
        // With no favorites a hint row shows, and the do not disturb row is still added below it.
        if (favs.isEmpty()) addView(rowView("No favorites yet", "Add them from Configuration."))
        // A favorite with an empty label shows its number; a tap calls it.
        for (f in favs) addView(bigButton(f.label.ifEmpty { f.number }, R.color.big_teal, Color.WHITE) { placeCall(f.number) }.apply {
            textSize = sp(22f)
            setOnLongClickListener(MainActivityLongClickListener(this@MainActivity, -1L, f.label, ContactInfo(f.label, f.number), false, false))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
        addView(doNotDisturbRow())
    }

    /** "Do not disturb": while on, calls from anyone but the favorites stop ringing after the given seconds. */
    private fun doNotDisturbRow(): View {
        // The same "zenvilix" prefs that handleClick writes; a ring_duration above 0 shows the
        // option as on.
        val prefs = getSharedPreferences("zenvilix", MODE_PRIVATE)
        val seconds = prefs.getInt("ring_duration", 0)
        val field = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER; textSize = sp(17f); setTextColor(color(R.color.big_ink))
            // Shows the saved seconds when on, otherwise the default of 20.
            setText(if (seconds > 0) seconds.toString() else DEFAULT_RING_SECONDS)
        }
        val radio = RadioButton(this).apply {
            text = "Do not disturb"; textSize = sp(17f); setTextColor(color(R.color.big_ink)); isChecked = seconds > 0
        }
        // The counter's parity holds on or off and starts odd when the saved state is on; a lone
        // radio button cannot be unchecked by a tap, so handleClick sets its state from the
        // parity.
        val counter = Ref.IntRef().apply { element = if (seconds > 0) 1 else 0 }
        radio.setOnClickListener(MainActivityClickListener(counter, this, radio, field, prefs))
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), dp(10), dp(8), dp(10))
            addView(radio, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(field, LinearLayout.LayoutParams(dp(70), ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(TextView(context).apply { text = "seconds"; setTextColor(color(R.color.big_ink_soft)); textSize = sp(14f) })
        }
    }

    // ---- Recent calls -----------------------------------------------------------------

    private fun buildRecents(): View = scrollList {
        // Without call log permission the list holds only a notice row.
        if (!granted(Manifest.permission.READ_CALL_LOG)) { addView(rowView("Recent calls need the call log permission", "")); return@scrollList }
        // Each call's row id is kept beside it so a long press can delete that exact entry.
        val rows = mutableListOf<Pair<Long, RecentCallRow>>()
        contentResolver.query(CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE),
            null, null, null)?.use {
            if (it.moveToFirst()) do {
                // A missing number becomes empty, while the cached name may stay null.
                rows += it.getLong(0) to RecentCallRow(it.getString(1) ?: "", it.getString(2), it.getInt(3), it.getLong(4))
            } while (it.moveToNext())
        }
        if (rows.isEmpty()) addView(rowView("No calls yet", ""))
        // Newest first by call date, at most MAX_RECENTS (50) rows; the query passes no sort
        // order, so the sorting happens here.
        for ((id, r) in rows.sortedByDescending { it.second.date }.take(MAX_RECENTS)) {
            // A blank cached name falls back to the number, and an empty number to "Unknown
            // number".
            val label = r.name?.takeIf { it.isNotBlank() } ?: r.num.ifEmpty { "Unknown number" }
            // Missed, outgoing, rejected and blocked calls get their own words; any other type,
            // incoming included, reads "Answered".
            val kind = when (r.type) {
                CallLog.Calls.MISSED_TYPE -> "Missed"
                CallLog.Calls.OUTGOING_TYPE -> "Called"
                CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> "Declined"
                else -> "Answered"
            }
            // Relative time at minute resolution, such as "5 minutes ago".
            val ago = DateUtils.getRelativeTimeSpanString(r.date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
            addView(rowView(label, "$kind · $ago",
                if (r.type == CallLog.Calls.MISSED_TYPE) color(R.color.big_hangup_red) else color(R.color.big_ink)).apply {
                // An empty number does nothing on tap, since placeCall ignores blank numbers.
                setOnClickListener { placeCall(r.num) }
                // With no number there is nothing to call or write to, so the long press menu
                // offers only removal.
                val info = if (r.num.isNotEmpty()) ContactInfo(label, r.num) else null
                setOnLongClickListener(MainActivityLongClickListener(this@MainActivity, id, label, info, true, false))
            })
        }
    }

    fun removeCallLogRow(id: Long) {
        // Deletes the single log entry by id, then rebuilds the list if Recents still shows.
        contentResolver.delete(CallLog.Calls.CONTENT_URI, "${CallLog.Calls._ID}=?", arrayOf(id.toString()))
        if (currentPage == Page.RECENTS) showPage(Page.RECENTS)
    }

    // ---- Messages ---------------------------------------------------------------------

    private fun readSms(): List<SmsMsg> {
        // Returns every message of every box, unfiltered, or nothing without READ_SMS; both the
        // page and the badge read it fresh.
        if (!granted(Manifest.permission.READ_SMS)) return emptyList()
        val out = mutableListOf<SmsMsg>()
        contentResolver.query(Telephony.Sms.CONTENT_URI,
            arrayOf(Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
                Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ), null, null, null)?.use {
            if (it.moveToFirst()) do {
                // A null address or body becomes empty, and any read value other than 0 counts as
                // read.
                out += SmsMsg(it.getLong(0), it.getLong(1), it.getString(2) ?: "", it.getString(3) ?: "",
                    it.getLong(4), it.getInt(5), it.getInt(6) != 0)
            } while (it.moveToNext())
        }
        return out
    }

    private fun contactName(number: String): String? {
        // Returns null with an empty number or without contacts permission; otherwise returns the
        // first display name the phone lookup finds, or null.
        if (number.isEmpty() || !granted(Manifest.permission.READ_CONTACTS)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /** Reads the messages into threads and redraws the Messages page, unless a message is being written. */
    fun loadSmsMessages() {
        // Off the Messages page or while composing nothing is read, so store changes then do no
        // work here.
        if (currentPage != Page.SMS || composing) return
        // groupBy only makes groups that hold a message, so first() on each sorted group cannot
        // fail; the thread takes its address and name from that first message.
        val threads = readSms().groupBy { it.threadId }.map { (id, msgs) ->
            val sorted = msgs.sortedWith(SmsDateDescendingComparator())
            ThreadRowData(id, sorted.first().address, contactName(sorted.first().address), sorted)
        }.sortedWith(ThenByUnreadComparator(compareByDescending { it.msgs.first().date }))
        // If the open thread no longer exists, for instance after all its messages were deleted,
        // the list shows instead.
        val open = threads.firstOrNull { it.threadId == openThread }
        content.removeAllViews()
        content.addView(if (open != null) buildThread(open) else buildThreadList(threads))
    }

    private fun buildThreadList(threads: List<ThreadRowData>): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(bigButton("New message", R.color.big_teal, Color.WHITE) { composeTo("") },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(6) })
        addView(scrollList {
            if (threads.isEmpty()) addView(rowView("No messages", ""))
            for (t in threads) {
                // A thread counts as unread when any of its messages is; its title gets a dot and
                // teal color, and its preview is the first message's body.
                val unread = t.msgs.any { it.unread }
                addView(rowView((t.name ?: t.address) + if (unread) "  ●" else "", t.msgs.first().body,
                    if (unread) color(R.color.big_teal) else color(R.color.big_ink)).apply {
                    // Opening a thread only records its id and redraws, so the thread view comes
                    // from a fresh read.
                    setOnClickListener { openThread = t.threadId; loadSmsMessages() }
                })
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun buildThread(t: ThreadRowData): View {
        // Marks this thread's unread messages as read in the store and skips the write when there
        // are none; the rows built below still use the flags read before.
        if (t.msgs.any { it.unread }) {
            contentResolver.update(Telephony.Sms.CONTENT_URI, ContentValues().apply { put(Telephony.Sms.READ, 1) },
                "${Telephony.Sms.THREAD_ID}=? AND ${Telephony.Sms.READ}=?", arrayOf(t.threadId.toString(), "0"))
        }
        val reply = EditText(this).apply { hint = "Write a reply"; textSize = sp(17f); setTextColor(color(R.color.big_ink)) }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Back clears the open thread so the redraw shows the list.
            addView(bigButton("← ${t.name ?: t.address}", R.color.big_paper_raised, color(R.color.big_ink)) { openThread = null; loadSmsMessages() })
            addView(scrollList {
                // Each message is a row with its body as the title; any non-inbox message gets
                // "Sent · " before its relative time.
                for (m in t.msgs) addView(rowView(m.body,
                    (if (m.type == Telephony.Sms.MESSAGE_TYPE_INBOX) "" else "Sent · ") +
                        DateUtils.getRelativeTimeSpanString(m.date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)).apply {
                    // Message rows don't react to taps.
                    isClickable = false; isLongClickable = false
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(reply)
            addView(bigButton("Send", R.color.big_teal, Color.WHITE) {
                // The reply goes to the thread's address; the keyboard hides and the thread
                // redraws only when sendSms accepted it, so a refused send keeps the typed text.
                if (sendSms(t.address, reply.text.toString())) { reply.hideKeyboard(); loadSmsMessages() }
            })
        }
    }

    /** Opens a new message, to [number] when it is given. */
    fun composeTo(number: String) {
        // Switches tabs first so the Messages tab is highlighted; that may draw the list, which
        // the form then replaces.
        if (currentPage != Page.SMS) showPage(Page.SMS)
        // Stays set until Send succeeds or Cancel is tapped, so redraws of the Messages page leave
        // the form in place.
        composing = true
        content.removeAllViews(); content.addView(buildCompose(number))
    }

    private fun buildCompose(number: String): View {
        // Holds the recipient that Send uses, starting as number; it is handed to
        // ComposeRecipientWatcher together with the field and the suggestion box.
        val to = Ref.ObjectRef<String>().apply { element = number }
        val etTo = EditText(this).apply { hint = "To: name or number"; textSize = sp(18f); setTextColor(color(R.color.big_ink)); setText(number) }
        val suggestions = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(color(R.color.big_teal)) }
        }
        etTo.addTextChangedListener(ComposeRecipientWatcher(to, etTo, suggestions, this))
        val body = EditText(this).apply { hint = "Message"; textSize = sp(18f); setTextColor(color(R.color.big_ink)); minLines = 3 }
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(etTo); addView(suggestions); addView(body)
            addView(bigButton("Send", R.color.big_teal, Color.WHITE) {
                // Send reads the ref, not the To field's text; after a successful send the compose
                // flag drops and the Messages page is read again.
                if (sendSms(to.element, body.text.toString())) { body.hideKeyboard(); composing = false; loadSmsMessages() }
            })
            // Cancel drops the form without sending and redraws the list or the open thread.
            addView(bigButton("Cancel", R.color.big_paper_raised, color(R.color.big_ink)) { composing = false; loadSmsMessages() })
        }
        focusFieldOnOpen(etTo)
        return view
    }

    private fun sendSms(to: String, text: String): Boolean {
        // A blank recipient or blank text sends nothing and returns false without any message to
        // the user.
        if (to.isBlank() || text.isBlank()) return false
        if (!granted(Manifest.permission.SEND_SMS)) {
            Toast.makeText(this, "Sending needs the SMS permission", Toast.LENGTH_LONG).show(); return false
        }
        // No sent or delivery callbacks are passed, so true only means the text was handed to
        // SmsManager.
        sendText(this, to, text)
        return true
    }

    /** Shows the number of unread messages on the Messages button. */
    fun updateSmsBadge() {
        // Counts unread messages over the whole store on each call; 3 unread inbox messages make
        // the tab read "Messages (3)", and at 0 the plain label returns.
        val unread = readSms().count { it.unread }
        tabs[Page.SMS]?.text = if (unread > 0) "${PAGE_LABELS[Page.SMS.ordinal]} ($unread)" else PAGE_LABELS[Page.SMS.ordinal]
    }

    companion object {
        /**
         * Name of the string extra that pageFrom reads; its value must be a Page name such as SMS.
         */
        const val EXTRA_PAGE = "page"
        /**
         * Thirty seconds of idle time before the dialed number clears.
         */
        private const val CLEAR_MS = 30_000L
        private const val MAX_DIGITS = 20
        private const val MAX_RECENTS = 50
        private const val DEFAULT_RING_SECONDS = "20"
        private val PAGE_LABELS = listOf("Keypad", "Favorites", "Recents", "Messages")
    }
}

/** Sends a text and files it in the Sent box, which a default messaging app must do itself. */
fun sendText(c: Context, to: String, text: String) {
    // SmsManager.getDefault is deprecated, hence the suppression.
    @Suppress("DEPRECATION") val sms = SmsManager.getDefault()
    // The first entry from calculateLength is the number of parts the text needs; more than one
    // sends the divided parts as one multipart message.
    if (SmsMessage.calculateLength(text, false)[0] > 1) sms.sendMultipartTextMessage(to, null, sms.divideMessage(text), null, null)
    else sms.sendTextMessage(to, null, text, null, null)
    // Filed as read with the current time, so it shows in its thread as sent and never counts as
    // unread.
    c.contentResolver.insert(Telephony.Sms.Sent.CONTENT_URI, ContentValues().apply {
        put(Telephony.Sms.ADDRESS, to); put(Telephony.Sms.BODY, text); put(Telephony.Sms.DATE, System.currentTimeMillis())
        put(Telephony.Sms.READ, 1); put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT)
    })
    // Logs only the length, not the text or the number.
    BigLog.log(c, "sms", "sent ${text.length} chars")
}

/**
 * "Do not disturb" used as a toggle: each click flips the counter's parity. On saves the ring
 * timeout (the field's seconds) and the favorites' numbers as exempt, in the "zenvilix" prefs
 * that HonuCallService reads; off saves a timeout of 0.
 */
fun handleClick(counter: Ref.IntRef, activity: MainActivity, radio: RadioButton, field: EditText,
                prefs: SharedPreferences, v: View) {
    // Each click adds one, so an odd count is on and an even count is off.
    counter.element++
    val on = counter.element % 2 == 1
    radio.isChecked = on
    // When on, the digits of the field are used, so "15 s" gives 15; no digits, or a number too
    // large for Int, gives 0, the same value that off saves.
    val seconds = if (on) field.text.toString().filter { it.isDigit() }.toIntOrNull() ?: 0 else 0
    prefs.edit()
        .putInt("ring_duration", seconds)
        .putStringSet("dnd_exempt_numbers", BigConfig.contacts(activity).map { it.number.filter { c -> c.isDigit() } }.toSet())
        .apply()
    BigLog.log(activity, "dnd", if (on) "on, ring ${seconds}s" else "off")
}

/**
 * A long press on a row: calls at once when [placeCallOnLongPress], else offers to call or write
 * to the number and, in recents, to remove that call from the log.
 */
fun handleLongClick(activity: MainActivity, rowId: Long, label: String, info: ContactInfo?, isRecents: Boolean,
                    placeCallOnLongPress: Boolean, v: View): Boolean {
    // Calls right away only when there is a number to call.
    if (placeCallOnLongPress && info != null) { activity.placeCall(info.number); return true }
    val actions = mutableListOf<Pair<String, () -> Unit>>()
    if (info != null) {
        actions += "Call" to { activity.placeCall(info.number) }
        actions += "Send a message" to { activity.composeTo(info.number) }
    }
    // Removal is offered in recents even when the number is empty.
    if (isRecents) actions += "Remove from recents" to { activity.removeCallLogRow(rowId) }
    // With nothing to offer, the press is still consumed.
    if (actions.isEmpty()) return true
    // The title falls back to the number, or to empty when there is none.
    AlertDialog.Builder(activity).setTitle(label.ifEmpty { info?.number ?: "" })
        .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }
        .setNegativeButton("Cancel", null).show()
    // Returning true consumes the long press, so no click follows it.
    return true
}
