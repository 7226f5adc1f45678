/*
 * Runs first-run setup as one activity that swaps whole screens. A Step value picks which build
 * function makes the view, and render() installs it; most buttons change step and call render()
 * again. Typed values are copied out of the current screen's EditTexts into the email, phoneNumber
 * and deviceName fields (by captureFields and the phone field's watcher), so they outlive the
 * screen that collected them. Finishing steps then write them through BigConfig. The phone path
 * runs from disclaimers, number detection, PINs and sign-in to permission rows, a few defaults and
 * the home-role request. The administrator path collects everything on one screen and hands off to
 * AdminModeActivity.
 */
package com.zenvilix.big

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Guided, LARGE-TEXT first-run setup. Walks through one step at a time: a splash,
 * who you set this up for, the disclosures, the phone's identity, the RUNTIME
 * permissions, a few defaults and finally the HOME role. Each screen explains
 * what's being asked in plain English and has one obvious main action.
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Navigation does not follow the order of these constants: each move is written out in a
     * button handler or in onBackPressed. The when in render() is an expression, so a new constant
     * will not compile until it has a builder there.
     */
    private enum class Step { SPLASH, WHO, ROLE, ADMIN_CONSENT, ADMIN_LOGIN, INSTALL_DISCLAIMER, DISCLOSURE, READ_NUMBER, USER_IDENTITY, AUTHORIZE, PERMISSIONS, SETUP_AUDIO, SETUP_START, SETUP_FAVORITES, PIN_SET, PIN_CONFIRM, HOME_ROLE }
    /**
     * Starts at SPLASH so the delayed runnable posted in onCreate can tell whether anything has
     * moved on before it fires. Step is not written to savedInstanceState, so a recreated activity
     * starts again from the splash and resumeStep().
     */
    private var step = Step.SPLASH
    /**
     * Digits typed on the current keypad screen. buildPin appends only while the length is under
     * 4, and the buffer is cleared whenever the flow moves between PIN_SET and PIN_CONFIRM.
     */
    private var pin = StringBuilder()
    /**
     * First entry from PIN_SET, kept for comparison on PIN_CONFIRM. It is reset to empty when the
     * two entries differ.
     */
    private var pendingPin = ""
    /**
     * Set true only when authorizeAdmin reports success. "Continue anyway" and goLocalOnly set it
     * false. buildPermissions uses it to choose between the signed-in and not-signed-in status
     * sentence.
     */
    private var authorized = false

    // Computed once, on first use.
    private val permItems: List<PermItem> by lazy { listOf(
        PermItem.Role("📞", "Phone & call logs", RoleManager.ROLE_DIALER),
        PermItem.Role("💬", "Messages (SMS)", RoleManager.ROLE_SMS),
        PermItem.Runtime("🎤", "Microphone", arrayOf(Manifest.permission.RECORD_AUDIO)),
        PermItem.Runtime("👤", "Contacts", arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)),
        PermItem.Runtime("📱", "Read this phone's own number", arrayOf(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE)),
        PermItem.Runtime("🔔", "Notifications", arrayOf(Manifest.permission.POST_NOTIFICATIONS)),
        PermItem.WriteSettings("🔊", "Ring volume & brightness"),
        PermItem.BatteryOpt("🔋", "Keep working in the background")
    ) }

    // Who the phone is for, and the identity we've collected so far. Edits live
    // here rather than in fields that might not exist on the current screen.
    private var email = ""
    /**
     * Digits only. It comes from stored config or detectOwnNumber (10 digits or empty), and
     * captureFields and the phone field's watcher both keep only the last 10 digits typed.
     */
    private var phoneNumber = ""
    /**
     * Trimmed and cut to 40 characters by captureFields. Only pushDeviceNameIfAny sends it
     * anywhere.
     */
    private var deviceName = ""
    /**
     * Each of these refers to the view last built for it and is not cleared when the screen
     * changes. captureFields reads whichever ones are non-null, even if their screen has already
     * been replaced.
     */
    private var phoneInput: EditText? = null
    private var deviceNameField: EditText? = null
    private var emailField: EditText? = null
    private var emailField2: EditText? = null
    /**
     * buildAdminLogin and buildAuthorize both assign adminPinField, so whichever screen was built
     * last owns it.
     */
    private var adminPinField: EditText? = null
    private var adminPin2Field: EditText? = null

    /**
     * Every pixel and text size in the builders goes through these two helpers, except bodyText's
     * size argument.
     */
    private fun dp(v: Int) = ScreenScale.px(this, v)
    private fun sp(v: Float) = ScreenScale.sp(this, v)

    private var askedPhoneState = false

    /**
     * Opens this app's details page in system Settings through a package: URI. If no activity
     * handles the intent, the exception falls through to a toast that names the path by hand.
     */
    private fun openAppSettings() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(this, "Open Settings > Apps > honuBIGfon", Toast.LENGTH_LONG).show()
        }
    }

    /** True when this build came from the Play Store. Play-delivered builds aren't
     *  subject to Android's "restricted settings" lock. */
    private fun installedFromPlay(): Boolean = try {
        // API 30 and up asks getInstallSourceInfo; older releases use the deprecated
        // getInstallerPackageName. Any exception, such as the package not being found, makes the
        // result false. The permissions screen then shows the restricted-settings help.
        val installer = if (Build.VERSION.SDK_INT >= 30) {
            packageManager.getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") packageManager.getInstallerPackageName(packageName)
        }
        // An installer name of null compares unequal, so an install with no recorded installer
        // also counts as not from Play.
        installer == "com.android.vending"
    } catch (e: Exception) { false }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A stored number wins. Detection runs only when none is stored, and it returns empty
        // unless a phone permission is already granted.
        phoneNumber = BigConfig.phone(this).ifEmpty { detectOwnNumber() }
        email = BigConfig.email(this)
        // A completed admin device opens straight into the Administration screen.
        if (BigConfig.appMode(this) == BigConfig.AppMode.ADMIN &&
            BigConfig.email(this).isNotBlank()) {
            startActivity(Intent(this, AdminModeActivity::class.java))
            // finish() followed by return keeps render() and the splash timer from being set up on
            // an activity that is already closing.
            finish()
            return
        }
        // Checked only after the admin branch, so a device reaches the home screen directly only
        // when the number, email, PIN and home role are all present.
        if (setupComplete()) {
            startActivity(Intent(this, BigHomeActivity::class.java)); finish(); return
        }
        // Draws the splash first. The runnable below fires after SPLASH_MS (2500 ms) and replaces
        // it with resumeStep's choice; the step guard keeps it from overriding a screen the user
        // already reached.
        render()
        // Show the splash, then move on.
        Handler(Looper.getMainLooper()).postDelayed({
            // Move on only if still on the splash.
            if (step == Step.SPLASH) { step = resumeStep(); render() }
        }, SPLASH_MS)
    }

    /** Setup is complete once the number, the email, the PIN and the HOME role
     *  are all in place. */
    private fun setupComplete(): Boolean =
        BigConfig.phone(this).isNotEmpty() && BigConfig.email(this).isNotBlank() &&
            BigConfig.adminPasswordSet(this) && roleHeld(RoleManager.ROLE_HOME)

    /** Where to resume after the splash: skip finished steps, but never skip
     *  past a required one. */
    private fun resumeStep(): Step {
        // Reached in admin mode only when the email is blank, since onCreate has already left for
        // AdminModeActivity when it was set.
        if (BigConfig.appMode(this) == BigConfig.AppMode.ADMIN) return Step.ADMIN_LOGIN
        val hasNumber = BigConfig.phone(this).isNotEmpty()
        val hasPin = BigConfig.adminPasswordSet(this)
        val hasEmail = BigConfig.email(this).isNotBlank()
        // Example: number and PIN stored but no email gives AUTHORIZE. All three stored gives
        // PERMISSIONS, which happens when only the home role is missing, because setupComplete()
        // failed.
        return when {
            !hasNumber || !hasPin -> Step.WHO
            !hasEmail -> Step.AUTHORIZE
            else -> Step.PERMISSIONS
        }
    }

    /** Back follows the setup flow rather than the activity stack. */
    override fun onBackPressed() {
        // super is never called, so system Back never closes this activity. On SPLASH, WHO and
        // HOME_ROLE it does nothing at all, and on every other step it moves to a fixed earlier
        // step and redraws.
        when (step) {
            Step.SPLASH, Step.WHO, Step.HOME_ROLE -> { /* ends here */ }
            Step.ROLE -> { step = Step.WHO; render() }
            Step.ADMIN_CONSENT -> { step = Step.ROLE; render() }
            Step.ADMIN_LOGIN -> { step = Step.ADMIN_CONSENT; render() }
            // Mirrors the WHO buttons: "Myself" went through ROLE, while "Someone else" came
            // straight here.
            Step.INSTALL_DISCLAIMER -> { step = if (BigConfig.setupFor(this) == "self") Step.ROLE else Step.WHO; render() }
            Step.DISCLOSURE -> { step = Step.INSTALL_DISCLAIMER; render() }
            Step.READ_NUMBER -> { step = Step.DISCLOSURE; render() }
            // Back from the identity screen goes to DISCLOSURE and skips READ_NUMBER, the screen
            // that came before it going forward.
            Step.USER_IDENTITY -> { step = Step.DISCLOSURE; render() }
            Step.AUTHORIZE -> { step = Step.USER_IDENTITY; render() }
            Step.PERMISSIONS -> { step = Step.AUTHORIZE; render() }
            Step.SETUP_AUDIO -> { step = Step.PERMISSIONS; render() }
            Step.SETUP_START -> { step = Step.SETUP_AUDIO; render() }
            Step.SETUP_FAVORITES -> { step = Step.SETUP_START; render() }
            Step.PIN_SET -> { step = Step.PERMISSIONS; render() }
            // Clears the half-typed confirmation so PIN_SET starts empty. pendingPin is left as it
            // was and is replaced when the new first entry completes.
            Step.PIN_CONFIRM -> { pin.clear(); step = Step.PIN_SET; render() }
        }
    }

    // ---- Rendering ------------------------------------------------------------

    private fun render() {
        BigLog.log(this, "onboard", "step=$step for=${BigConfig.setupFor(this)} mode=${BigConfig.appMode(this)}")
        // Every call builds a fresh view tree. Text in an EditText that has not been copied into
        // the fields above is lost on redraw, which is why leaving handlers call captureFields
        // first.
        val root = when (step) {
            Step.SPLASH -> buildSplash()
            Step.WHO -> buildWho()
            Step.ROLE -> buildRole()
            Step.ADMIN_CONSENT -> buildAdminConsent()
            Step.ADMIN_LOGIN -> buildAdminLogin()
            Step.INSTALL_DISCLAIMER -> buildInstallDisclaimer()
            Step.DISCLOSURE -> buildDisclosure()
            Step.READ_NUMBER -> buildReadNumber()
            Step.USER_IDENTITY -> buildUserIdentity()
            Step.AUTHORIZE -> buildAuthorize()
            Step.PERMISSIONS -> buildPermissions()
            Step.SETUP_AUDIO -> buildSetupAudio()
            Step.SETUP_START -> buildSetupStart()
            Step.SETUP_FAVORITES -> buildSetupFavorites()
            // Keeps the first four digits in pendingPin and empties the buffer so the confirm
            // screen starts with four hollow dots.
            Step.PIN_SET -> buildPin("Set this phone's PIN",
                "Four digits. This opens the Administration screen ON THIS PHONE and nothing else. It is safe to share with whoever uses this phone.") { p ->
                pendingPin = p; pin.clear(); step = Step.PIN_CONFIRM; render()
            }
            // On a match, the PIN, email, number (if known) and setup-done flag are written before
            // BigConfig.push, then the home-role screen follows. A mismatch drops both entries and
            // restarts at PIN_SET. Example: 1234 then 1243 goes back to PIN_SET.
            Step.PIN_CONFIRM -> buildPin("Confirm this phone's PIN", "Enter it once more.") { p ->
                if (p == pendingPin) {
                    BigConfig.setAdminPassword(this, p)
                    BigConfig.setEmail(this, email)
                    if (phoneNumber.isNotEmpty()) BigConfig.setPhone(this, phoneNumber)
                    BigConfig.setSetupDone(this, true)
                    // Ship the first config now.
                    BigConfig.push(this)
                    step = Step.HOME_ROLE; render()
                } else {
                    Toast.makeText(this, "Those didn't match — try again", Toast.LENGTH_SHORT).show()
                    pin.clear(); pendingPin = ""; step = Step.PIN_SET; render()
                }
            }
            Step.HOME_ROLE -> buildHomeRole()
        }
        // Replaces the whole content view, so no view from the previous screen stays attached.
        setContentView(root)
        // Fit to the system bars and leave room for the keyboard on every screen
        // but the splash.
        if (step != Step.SPLASH) fitSystemBarsWithKeyboard(root)
    }

    /**
     * Colours are read from resources on each call rather than cached.
     */
    private fun paper() = ContextCompat.getColor(this, R.color.big_paper)
    private fun paperRaised() = ContextCompat.getColor(this, R.color.big_paper_raised)
    private fun ink() = ContextCompat.getColor(this, R.color.big_ink)
    private fun inkSoft() = ContextCompat.getColor(this, R.color.big_ink_soft)
    private fun teal() = ContextCompat.getColor(this, R.color.big_teal)
    private fun line() = ContextCompat.getColor(this, R.color.big_line)

    /**
     * Centred screens get 30dp padding and centre gravity. Non-centred screens get none, so their
     * title bar, scroll area and button bar each pad themselves.
     */
    private fun screenRoot(centered: Boolean): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setBackgroundColor(paper())
        if (centered) { gravity = Gravity.CENTER; setPadding(dp(30), dp(30), dp(30), dp(30)) }
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * The title is upper-cased before display, so callers pass ordinary case.
     */
    private fun titleBar(text: String): View = TextView(this).apply {
        setText(text.uppercase()); setTextColor(inkSoft()); textSize = sp(15f); setTypeface(typeface, Typeface.BOLD)
        letterSpacing = 0.02f; setPadding(dp(18), dp(18), dp(18), dp(10))
    }

    /**
     * The label is upper-cased. stateListAnimator is nulled so the button shows the flat rounded
     * teal shape without the platform's press elevation.
     */
    private fun primaryButton(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label.uppercase(); setTextColor(Color.WHITE); textSize = sp(16f); setTypeface(typeface, Typeface.BOLD)
        background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(teal()) }
        stateListAnimator = null; setPadding(0, dp(10), 0, dp(10)); setOnClickListener { onClick() }
    }

    /**
     * Same shape and metrics as primaryButton, but filled with the raised paper colour and
     * outlined with a 2dp line-colour stroke.
     */
    private fun outlineButton(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label.uppercase(); setTextColor(ink()); textSize = sp(15f); setTypeface(typeface, Typeface.BOLD)
        background = GradientDrawable().apply { cornerRadius = dp(20).toFloat(); setColor(paperRaised()); setStroke(dp(2), line()) }
        stateListAnimator = null; setPadding(0, dp(9), 0, dp(9)); setOnClickListener { onClick() }
    }

    /**
     * Unlike the other helpers, size goes straight to textSize rather than through sp(), so
     * callers pass plain values such as 15f.
     */
    private fun bodyText(text: String, size: Float = 13.5f): TextView =
        TextView(this).apply { this.text = text; setTextColor(inkSoft()); textSize = size; setLineSpacing(dp(4).toFloat(), 1f) }

    /**
     * A rounded card with a bold label over smaller secondary text. The 8dp bottom margin spaces
     * stacked cards.
     */
    private fun infoRow(label: String, sub: String): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
        setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
        addView(TextView(context).apply { text = label; setTextColor(ink()); textSize = sp(14.5f); setTypeface(typeface, Typeface.BOLD) })
        addView(TextView(context).apply { text = sub; setTextColor(inkSoft()); textSize = sp(12f); setPadding(0, dp(3), 0, 0); setLineSpacing(dp(3).toFloat(), 1f) })
    }

    // ---- Step: splash (briefly shown as a logo, then continues on its own) ----
    private fun buildSplash(): View = splashView(this, SPLASH_MS)

    // ---- Step: who it's for ---------------------------------------------------
    private fun buildWho(): View = screenRoot(true).apply {
        // The launcher icon is drawn at 96dp and centred above the explanation.
        addView(ImageView(context).apply { setImageResource(R.mipmap.ic_launcher_round); contentDescription = "honuBIGfon" },
            LinearLayout.LayoutParams(dp(96), dp(96)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(18) })
        addView(bodyText("honuBIGfon replaces the home screen so the person using it can't accidentally tap into settings or other apps. Favorites stay available for calling the people who matter most, and an Administration screen lets a caregiver make changes when needed.").apply { gravity = Gravity.CENTER })
        addView(TextView(context).apply { text = "Who is this phone for?"; setTextColor(ink()); textSize = sp(25f);
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(22)) })
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Records "self" and continues to the role choice. The strings "self" and "other" are
            // compared in onBackPressed, buildInstallDisclaimer, buildDisclosure and the
            // device-name hint, so all of them must stay in step.
            addView(primaryButton("Myself") { BigConfig.setSetupFor(this@OnboardingActivity, "self"); step = Step.ROLE; render() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(5) })
            // Records "other" and skips ROLE entirely, so app mode is not set on this path.
            addView(outlineButton("Someone else") { BigConfig.setSetupFor(this@OnboardingActivity, "other"); step = Step.INSTALL_DISCLAIMER; render() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(5) })
        })
    }

    // ---- Step: how the phone will be used ----------------------------------------

    private fun buildRole(): View = screenRoot(true).apply {
        addView(TextView(context).apply { text = "How will you use it?"; setTextColor(ink()); textSize = sp(25f)
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(18)) })
        addView(bodyText(
            "As the phone — this becomes your home screen with big buttons.\n\n" +
            "As an administrator — this stays your normal phone. honuBIGfon becomes a private window " +
            "for managing someone else's handset, and asks for no permissions.", 13.5f).apply {
            gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(24))
        })
        // Only this button sets USER mode before continuing to the disclaimer.
        addView(primaryButton("As the phone") {
            BigConfig.setAppMode(this@OnboardingActivity, BigConfig.AppMode.USER)
            step = Step.INSTALL_DISCLAIMER; render()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // ADMIN mode is not set here; it is written only when Finish succeeds on the sign-in
        // screen, so backing out leaves the mode as it was.
        addView(outlineButton("As an administrator") { step = Step.ADMIN_CONSENT; render() }
            .apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) } })
    }

    // ---- Step: what administering involves ----------------------------------------

    private fun buildAdminConsent(): View = screenRoot(false).apply {
        addView(titleBar("Before you continue"))
        addView(ScrollView(context).apply {
            // Height 0 with weight 1 lets the scroll area take the leftover space, which keeps the
            // button bar pinned below it. The same pattern repeats on the other scrolling screens.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                addView(bodyText("As an administrator you will be able to see who has called the phones " +
                    "you manage, read their text messages, and change how their phone behaves.").apply {
                    setPadding(0, 0, 0, dp(14))
                })
                addView(infoRow("Their permission is required",
                    "This is only for phones you are authorised to manage. That permission " +
                    "should have been given when honuBIGfon was set up on their handset."))
                addView(infoRow("You will choose a PIN",
                    "This app asks for it every time it is opened. Phones get picked up " +
                    "and phones get lost, and without a PIN anyone holding yours could " +
                    "read somebody else's messages."))
                addView(bodyText("This phone will not become a big-button phone and will not ask " +
                    "for any permissions.").apply { setPadding(0, dp(12), 0, 0) })
            })
        })
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(20), 0, dp(20), dp(20))
            // Both buttons only change step. Nothing is stored until sign-in finishes.
            addView(primaryButton("I understand") { step = Step.ADMIN_LOGIN; render() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(5) })
            addView(outlineButton("Back") { step = Step.ROLE; render() },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(5) })
        })
    }

    // ---- Step: sign in to administer ----------------------------------------------

    /** An administration-only device asks directly for this phone's number, the
     *  administrator's email and a PIN for the app. */
    private fun buildAdminLogin(): View = screenRoot(false).apply {
        addView(titleBar("Administrator sign-in"))
        val scroll = ScrollView(context).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) }
        scroll.addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
            addView(bodyText(
                "Your email address is how the server knows which phones you manage. " +
                "This phone's own number registers it as yours, so it can be managed too."
            ).apply { setPadding(0, 0, 0, dp(14)) })
            addView(phoneField())
            addView(emailFieldRow())
            addView(bodyText("Now choose a PIN for this app. You will be asked for it every time you open it.")
                .apply { setPadding(0, dp(16), 0, dp(6)) })
            // This PIN field is built inline rather than through bigField. Its input type is plain
            // numeric, so the digits stay visible, and LengthFilter caps it at 4.
            adminPinField = EditText(context).apply {
                hint = "4-digit PIN"; inputType = InputType.TYPE_CLASS_NUMBER
                filters = arrayOf(InputFilter.LengthFilter(4))
                setTextColor(ink()); textSize = sp(16f)
                // Inside this apply the receiver is the EditText, which has no addView. The call
                // resolves to the enclosing column, which adds the field to it.
                addView(this)
            }
        })
        addView(scroll)
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(20))
            // captureFields runs first so email and phoneNumber reflect what is on screen. Checks
            // run PIN, then email, then number; the first failure toasts and returns without
            // saving anything.
            addView(primaryButton("Finish") {
                captureFields()
                // Non-digits are dropped before the length test, so only exactly four digits pass.
                val p = adminPinField?.text?.toString()?.filter { it.isDigit() } ?: ""
                if (p.length != 4) { Toast.makeText(this@OnboardingActivity, "The PIN needs 4 digits", Toast.LENGTH_SHORT).show(); return@primaryButton }
                if (email.isEmpty()) { Toast.makeText(this@OnboardingActivity, "An email address is needed", Toast.LENGTH_SHORT).show(); return@primaryButton }
                if (phoneNumber.isEmpty()) { Toast.makeText(this@OnboardingActivity, "This phone's number is needed", Toast.LENGTH_SHORT).show(); return@primaryButton }
                // Email, number and PIN are written before the mode flips to ADMIN and setup is
                // marked done. push then runs with all of them in place.
                BigConfig.setEmail(this@OnboardingActivity, email)
                BigConfig.setPhone(this@OnboardingActivity, phoneNumber)
                BigConfig.setAdminPassword(this@OnboardingActivity, p)
                BigConfig.setAppMode(this@OnboardingActivity, BigConfig.AppMode.ADMIN)
                BigConfig.setSetupDone(this@OnboardingActivity, true)
                BigConfig.push(this@OnboardingActivity)
                // NEW_TASK with CLEAR_TASK empties the task, so Back from AdminModeActivity cannot
                // return to onboarding.
                startActivity(Intent(this@OnboardingActivity, AdminModeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    // ---- Step: install-time disclaimer ("Thank you for installing honuBIGfon") ----

    /** Shown before the disclosure. When the phone is being set up for someone
     *  else, it also asks that they understand it and have agreed. */
    private fun buildInstallDisclaimer(): View {
        // Read once per build. Only "other" adds the second paragraph about permission and
        // responsibility.
        val forOther = BigConfig.setupFor(this) == "other"
        return screenRoot(false).apply {
            addView(titleBar("Thank you for installing honuBIGfon"))
            addView(ScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                    addView(bodyText(
                        "honuBIGfon is an ease-of-use care device. This app is for individuals who " +
                        "have difficulty with a complex smart phone. It is designed to be easier to " +
                        "use, but perhaps more restrictive than a normal phone. Opening other apps " +
                        "is limited. Text messages and the ringtone are controlled from Configuration. " +
                        "All of it can be changed later.", 15f).apply { setPadding(0, 0, 0, dp(14)) })
                    // Added only when setting up for someone else.
                    if (forOther) addView(bodyText(
                        "Please go over what this does with the person you are setting it up for, so " +
                        "they understand it, and make sure you have their permission. If they are not " +
                        "able to understand it, you are taking responsibility for this on their behalf " +
                        "and will act in their interest.", 15f))
                })
            })
            addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(20), 0, dp(20), dp(20))
                addView(primaryButton("Acknowledged") {
                    step = Step.DISCLOSURE; render()
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(5) })
                // The confirm dialog's "Go back" has no listener and only dismisses. "Stop setup"
                // calls finishAffinity, which closes this activity and the ones below it in the
                // task that share its affinity.
                addView(outlineButton("Decline") {
                    AlertDialog.Builder(this@OnboardingActivity)
                        .setTitle("Stop setup?")
                        .setMessage("Setup will not continue and this phone will not be set up. You can open honuBIGfon again later to set it up.")
                        .setPositiveButton("Stop setup") { _, _ -> Toast.makeText(this@OnboardingActivity, "Setup stopped.", Toast.LENGTH_LONG).show(); finishAffinity() }
                        .setNegativeButton("Go back", null)
                        .show()
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(5) })
            })
        }
    }

    // ---- Step: how the phone works / what's sent ----------------------------------

    private fun buildDisclosure(): View = screenRoot(false).apply {
        addView(titleBar("How honuBIGfon Works"))
        addView(ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                addView(bodyText("This phone is made for a person who, for whatever reason, cannot " +
                    "use an ordinary phone on their own and needs a caregiver's help. A trusted " +
                    "caregiver helps set it up and can see the calls and messages on this phone " +
                    "so they can assist and keep them safe. Features that are not needed can be " +
                    "turned off, but this is what the phone is for.").apply { setPadding(0, 0, 0, dp(16)) })
                // Only "self" gets the first-person sentence. Any other value, including "other"
                // or nothing stored, gets the authorization wording.
                addView(bodyText(if (BigConfig.setupFor(this@OnboardingActivity) == "self")
                    "honuBIGfon copies text messages, call history, and the favorite contacts list to our secure servers. Here's exactly why each one leaves the device:"
                else
                    "Before you continue: make sure you're authorized to set this phone up for them, " +
                    "and that you both understand what's collected below and why it leaves the device."
                ).apply { setPadding(0, 0, 0, dp(16)) })
                addView(infoRow("Text messages", "A copy of every message sent or received. " +
                    "This is so a caregiver can read it from the server, for example reading back a " +
                    "verification code when help is needed, or noticing a message that looks like a scam."))
                addView(infoRow("Call history", "Who called, who was called, when, and how long. " +
                    "This is so a caregiver can catch things like a scam call after the fact — the " +
                    "phone can't be watched every minute, but the record can be checked."))
                addView(infoRow("Favorite contacts", "The names added as one-tap buttons. This is " +
                    "so that list can be added to or edited from the admin panel, on this phone or " +
                    "on the server, without a caregiver ever needing to touch the handset itself."))
                addView(infoRow("Your contact list", "Names and phone numbers from the phone's " +
                    "contacts. This is only so the server can show who a call or message was with " +
                    "instead of a bare phone number. Nothing else from a contact is sent — no email " +
                    "addresses, no home addresses, no photos, no notes."))
                addView(bodyText("This data leaves the device to the server so the caregiver can access it.").apply {
                    setPadding(0, dp(12), 0, dp(10))
                })
                addView(bodyText("We use it for nothing else. We do not sell it, share it, or use it for advertising.")
                    .apply { setPadding(0, 0, 0, dp(10)) })
                addView(bodyText("If you decline, nothing is copied. honuBIGfon is never fully installed. It will not become the phone's dialer, and you can continue setup any time by reopening it."))

                addView(infoRow("In an emergency", "This phone must not be the only way to " +
                    "call for help. Software can fail, an update can go wrong, a permission can " +
                    "be lost, and no app can promise a call will connect. Make sure there is " +
                    "another way to reach help — another phone in the house, a neighbour, a " +
                    "medical alert button — and that whoever uses this phone knows what it is."))

                addView(infoRow("What we can and cannot promise", "We work to keep this " +
                    "reliable and we fix what we find. We cannot promise it will be free of " +
                    "errors, that every Android version and handset will behave the same, or " +
                    "that a message or call will always get through — those depend on the " +
                    "device, the network and the carrier as much as on us. We cannot accept " +
                    "liability for lost data, undelivered messages, or a call that fails to " +
                    "connect. Development may also be interrupted at any time. By continuing " +
                    "you accept this."))
            })
        })
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(20), 0, dp(20), dp(20))
            // Accepting goes to the number screen. Nothing is stored at this point.
            addView(primaryButton("Accept") {
                step = Step.READ_NUMBER; render()
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(5) })
            addView(outlineButton("Decline") {
                AlertDialog.Builder(this@OnboardingActivity)
                    .setTitle("Stop setup?")
                    .setMessage("Setup will not continue and this phone will not be set up. You can open honuBIGfon again later to set it up.")
                    .setPositiveButton("Stop setup") { _, _ -> Toast.makeText(this@OnboardingActivity, "Setup stopped.", Toast.LENGTH_LONG).show(); finishAffinity() }
                    .setNegativeButton("Go back", null)
                    .show()
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(5) })
        })
    }

    // ---- Step: read this phone's own number ----------------------------------------

    private fun buildReadNumber(): View {
        // The button label checks only READ_PHONE_NUMBERS; the click handler below checks both
        // phone permissions.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) ==
            PackageManager.PERMISSION_GRANTED
        return screenRoot(true).apply {
            addView(TextView(context).apply { text = "📱"; textSize = sp(42f); gravity = Gravity.CENTER })
            addView(TextView(context).apply { text = "This phone's number"; setTextColor(ink()); textSize = sp(25f)
                setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(10)) })
            addView(bodyText("We can read this phone's own number straight from its SIM so you do " +
                "not have to type it in. That matters most when you are setting this up on someone " +
                "else's phone and do not know their number. Please allow the next permission so " +
                "honuBIGfon can read it.", 14.5f).apply { gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), dp(26)) })
            addView(primaryButton(if (granted) "Continue" else "Allow") {
                // Requests only the phone permissions still missing. When both are already granted
                // it skips the request, fills phoneNumber if it is still empty, and moves on.
                val needed = listOf(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE)
                    .filter { ContextCompat.checkSelfPermission(this@OnboardingActivity, it) != PackageManager.PERMISSION_GRANTED }
                // When a request is made, onRequestPermissionsResult moves READ_NUMBER on to
                // USER_IDENTITY whatever the user chose. A denial still reaches the screen where
                // the number can be typed.
                if (needed.isEmpty()) {
                    if (phoneNumber.isEmpty()) phoneNumber = detectOwnNumber()
                    step = Step.USER_IDENTITY; render()
                } else requestPermissions(needed.toTypedArray(), REQ_PHONE_STATE)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Permission granted but no number came back: offer to type it in.
            if (granted && detectOwnNumber().isEmpty()) {
                // Shown only when permission is held but detection came back empty. It calls
                // detectOwnNumber again during the build.
                addView(TextView(context).apply { text = "I'll enter it myself"; setTextColor(inkSoft()); textSize = sp(13f)
                    gravity = Gravity.CENTER; setPadding(0, dp(20), 0, 0); isClickable = true
                    setOnClickListener { step = Step.USER_IDENTITY; render() } })
            }
        }
    }

    // ---- Step: who the phone is for ------------------------------------------------

    private fun buildUserIdentity(): View = screenRoot(false).apply {
        addView(titleBar("Set up this phone"))
        addView(ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                addView(bodyText("This is the person you are setting the phone up for. Enter this phone's " +
                    "number and choose a Configuration PIN for it. The Configuration PIN opens this phone's " +
                    "settings and can be shared with whoever uses the phone.", 15f).apply { setPadding(0, 0, 0, dp(14)) })

                addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL
                    background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
                    addView(TextView(context).apply { text = "What is this phone called?"; setTextColor(ink()); textSize = sp(16f)
                        setTypeface(typeface, Typeface.BOLD) })
                    addView(TextView(context).apply { text = "Shown only to whoever administers it, e.g. \"Dad\" or \"Test phone\"."
                        setTextColor(inkSoft()); textSize = sp(12f); setPadding(0, dp(2), 0, dp(4)) })
                    // setText(deviceName) restores whatever was captured before a redraw. The hint
                    // follows the who-for choice, and addView(this) again resolves to the
                    // enclosing card.
                    deviceNameField = EditText(context).apply {
                        hint = if (BigConfig.setupFor(this@OnboardingActivity) == "other") "Dad" else "My phone"
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        setTextColor(ink()); textSize = sp(19f); setText(deviceName); addView(this)
                    }
                })

                addView(phoneField())
                // numeric plus secure gives a masked number field capped at 4 characters.
                val (ccView, ccField) = bigField("Configuration PIN", "4-digit PIN", numeric = true, secure = true)
                configPin1Field = ccField; addView(ccView)
                val (cc2, cc2f) = bigField("Enter the Configuration PIN again", "4-digit PIN", numeric = true, secure = true)
                configPin2Field = cc2f; addView(cc2)
            })
        })
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(20))
            // captureFields copies the number and device name first. The checks run in order:
            // number present, PIN length 4, then the two PINs equal.
            addView(primaryButton("Continue") {
                captureFields()
                val pin1 = configPin1Field?.text?.toString()?.filter { it.isDigit() } ?: ""
                val pin2 = configPin2Field?.text?.toString()?.filter { it.isDigit() } ?: ""
                when {
                    phoneNumber.isEmpty() -> toastIt("This phone's number is needed")
                    pin1.length != 4 -> toastIt("The Configuration PIN needs 4 digits")
                    pin1 != pin2 -> toastIt("The two Configuration PINs do not match")
                    else -> {
                        // This Configuration PIN is what adminPasswordSet reports in setupComplete
                        // and resumeStep. deviceName is not saved here; pushDeviceNameIfAny sends
                        // it after the next screen.
                        BigConfig.setPhone(this@OnboardingActivity, phoneNumber)
                        BigConfig.setAdminPassword(this@OnboardingActivity, pin1)
                        step = Step.AUTHORIZE; render()
                    }
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
    }

    /**
     * Declared below their first use, which member order in a class allows. They are set each time
     * buildUserIdentity runs.
     */
    private var configPin1Field: EditText? = null
    private var configPin2Field: EditText? = null

    // ---- Step: authorize the caregiver (email + Administrator PIN) -----------------

    private fun buildAuthorize(): View = screenRoot(false).apply {
        addView(titleBar("Administrator sign-in"))
        // Starts hidden. Continue makes it visible with a progress word and, on failure, reuses it
        // for the amber message.
        val status = TextView(context).apply { textSize = sp(14f); setPadding(dp(2), dp(12), dp(2), 0); visibility = View.GONE }
        addView(ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                addView(bodyText("This is you, the person who administers this phone. If you are the " +
                    "person who will use it, this is your email. If you are an administrator who does " +
                    "not use this phone, it is still your email, not theirs.", 15f).apply { setPadding(0, 0, 0, dp(10)) })
                addView(bodyText("Signing in enables features that let you do deeper configuration of " +
                    "this phone and manage its configuration remotely. These are optional. You never " +
                    "have to use them, and they are not needed to use this phone as a simple phone.", 14f).apply {
                    setPadding(0, 0, 0, dp(14))
                })
                // The in-memory email wins; the stored one fills the field only when nothing has
                // been typed yet.
                val prefill = if (email.isEmpty()) BigConfig.email(this@OnboardingActivity) else email
                val (eView, eField) = bigField("Email address", "you@example.com", numeric = false, prefill = prefill)
                emailField = eField; addView(eView)
                // The confirmation field has no prefill, so the address must always be typed a
                // second time.
                val (e2View, e2Field) = bigField("Enter the email again", "you@example.com", numeric = false)
                emailField2 = e2Field; addView(e2View)
                val (apView, apField) = bigField("Administrator PIN", "4-digit PIN", numeric = true, secure = true)
                adminPinField = apField; addView(apView)
                val (ap2View, ap2Field) = bigField("Enter the administrator PIN again", "4-digit PIN", numeric = true, secure = true)
                adminPin2Field = ap2Field; addView(ap2View)
                addView(bodyText("This is not this phone's Configuration PIN. It opens the administration for every " +
                                     "phone on your account, so keep it to yourself.", 13f)
                            .apply { setPadding(dp(2), dp(10), dp(2), 0) })
                addView(status)
            })
        })
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(20))
            // This handler reads the fields directly rather than through captureFields. Emails are
            // trimmed, PINs keep only digits, and the first failing check toasts.
            addView(primaryButton("Continue") {
                val entered = emailField?.text?.toString()?.trim() ?: ""
                val confirmed = emailField2?.text?.toString()?.trim() ?: ""
                val pin1 = adminPinField?.text?.toString()?.filter { it.isDigit() } ?: ""
                val pin2 = adminPin2Field?.text?.toString()?.filter { it.isDigit() } ?: ""
                when {
                    entered.isEmpty() -> toastIt("An email address is needed")
                    entered != confirmed -> toastIt("The two email addresses do not match")
                    pin1.length != 4 -> toastIt("The administrator PIN needs 4 digits")
                    pin1 != pin2 -> toastIt("The two administrator PINs do not match")
                    else -> {
                        // The email is kept and saved and local-only is cleared before
                        // verification runs, so they stay set even if it fails. pin1 goes only to
                        // authorizeAdmin; it is never passed to setAdminPassword, which holds the
                        // Configuration PIN.
                        email = entered
                        BigConfig.setEmail(this@OnboardingActivity, entered)
                        BigConfig.setLocalOnly(this@OnboardingActivity, false)
                        status.visibility = View.VISIBLE; status.setTextColor(inkSoft()); status.text = "Checking…"
                        // The result arrives through this callback; only its first two values are
                        // used. Success moves straight on; failure leaves the screen up with the
                        // message shown.
                        BigConfig.authorizeAdmin(this@OnboardingActivity, entered, pin1) { ok, msg, _ ->
                            if (ok) {
                                authorized = true; pushDeviceNameIfAny(); step = Step.PERMISSIONS; render()
                                return@authorizeAdmin
                            }
                            // On failure the user decides. "Try again" dismisses the dialog and
                            // keeps the screen, while "Continue anyway" moves on with authorized
                            // false.
                            status.setTextColor(ContextCompat.getColor(this@OnboardingActivity, R.color.big_amber))
                            status.text = msg
                            // Never advance silently: say what couldn't be verified and
                            // ask whether to continue unverified.
                            AlertDialog.Builder(this@OnboardingActivity).setTitle("Not verified yet")
                                .setMessage(msg + "\n\nYou can try again, or continue now and this phone will connect to your account when it has signal.")
                                .setPositiveButton("Try again", null)
                                .setNegativeButton("Continue anyway") { _, _ ->
                                    authorized = false; pushDeviceNameIfAny(); step = Step.PERMISSIONS; render()
                                }
                                .show()
                        }
                    }
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Skips every check on this screen and goes straight to goLocalOnly.
            addView(outlineButton("Keep everything on this phone") { goLocalOnly() },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        })
    }

    /** Keeps everything on this phone: nothing is uploaded. */
    private fun goLocalOnly() {
        // Captures the fields and saves the number and email only if non-empty, then switches to
        // local-only with call and SMS upload off before reaching the permissions screen.
        captureFields()
        if (phoneNumber.isNotEmpty()) BigConfig.setPhone(this, phoneNumber)
        if (email.isNotEmpty()) BigConfig.setEmail(this, email)
        // The three flags are written in a fixed set of calls, so choosing this option always
        // turns both uploads off even if they were on before.
        BigConfig.setLocalOnly(this, true)
        BigConfig.setUploadCalls(this, false)
        BigConfig.setUploadSms(this, false)
        authorized = false
        Toast.makeText(this, "Local only — nothing will leave this phone", Toast.LENGTH_LONG).show()
        step = Step.PERMISSIONS; render()
    }

    private fun toastIt(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()

    /**
     * Continue is always enabled: setup is marked done and pushed even if some rows are still
     * ungranted.
     */
    private fun buildPermissions(): View {
        // Built before the layout so the bottom bar can hold it outside the scroll area. It saves
        // the known email and number, marks setup done, pushes, then moves to the audio choice.
        val continueBtn = primaryButton("Continue") {
            captureFields()
            if (email.isNotEmpty()) BigConfig.setEmail(this@OnboardingActivity, email)
            if (phoneNumber.isNotEmpty()) BigConfig.setPhone(this@OnboardingActivity, phoneNumber)
            BigConfig.setSetupDone(this@OnboardingActivity, true)
            BigConfig.push(this@OnboardingActivity)
            step = Step.SETUP_AUDIO
            render()
        }
        return screenRoot(false).apply {
            addView(titleBar("Permissions & Login"))
            addView(ScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                    addView(bodyText("Next, Android will ask permission for a few things. All of them " +
                        "are required for honuBIGfon to work as the phone's dialer and messenger:").apply {
                        setPadding(0, 0, 0, dp(14))
                    })
                    for (item in permItems) addView(permRow(item))
                    // Say plainly what's still missing.
                    val stillNeeded = permItems.filter { !isGranted(it) }
                    // The list keeps permItems order. Example: with microphone and notifications
                    // missing it reads "Still needed: Microphone, Notifications".
                    if (stillNeeded.isNotEmpty()) {
                        addView(TextView(context).apply {
                            text = "Still needed: " + stillNeeded.joinToString(", ") { it.label }
                            setTextColor(ContextCompat.getColor(context, R.color.big_amber)); textSize = sp(12.5f)
                            setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(10), 0, dp(4)); setLineSpacing(dp(3).toFloat(), 1f)
                        })
                        // Builds from outside the Play Store can hit Android's
                        // restricted-settings lock; point the way to lifting it.
                        if (!installedFromPlay()) {
                        // Shown only when something is still missing and the install source is not
                        // Play.
                        addView(bodyText("Seeing “App was denied access”? Android blocks these for " +
                            "apps installed outside the Play Store. Tap the button below, then the ⋮ " +
                            "menu at the top right, then “Allow restricted settings” — and come back " +
                            "and tap the rows again.", 12.5f))
                        addView(Button(context).apply {
                            text = "OPEN APP SETTINGS"; setTextColor(Color.WHITE); textSize = sp(14f)
                            setTypeface(typeface, Typeface.BOLD)
                            background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(ContextCompat.getColor(context, R.color.big_amber)) }
                            stateListAnimator = null; setPadding(0, dp(15), 0, dp(15))
                            setOnClickListener { openAppSettings() }
                        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
                        }
                    }
                    // Because onResume redraws this step, rows and this sentence refresh after
                    // returning from any system permission screen.
                    addView(bodyText(
                        if (authorized) "Signed in as $email. This phone (${prettyPhone(phoneNumber)}) can send its settings and history to the server."
                        else "This phone is ${prettyPhone(phoneNumber)}. Nobody signed in as an administrator, so it can read its settings but may not be able to send changes back. That can be fixed later from the server."
                    ).apply { setPadding(0, dp(18), 0, dp(10)) })
                })
            })
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(20))
                addView(continueBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            })
        }
    }

    // ---- Step: call audio route ------------------------------------------------------

    /** Where a call's sound comes out on a fresh phone. Bluetooth overrides this
     *  whenever it's connected; it can be changed later. */
    private fun buildSetupAudio(): View = screenRoot(true).apply {
        addView(TextView(context).apply { text = "Call sound"; setTextColor(ink()); textSize = sp(25f)
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(10)) })
        addView(bodyText("When a call starts, should the sound come out of the speaker or the " +
            "handset? Bluetooth takes over whenever it is connected. This can be changed later.", 14.5f).apply {
            gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), dp(24))
        })
        // The current route gets a check mark; both buttons save their route and continue, so
        // leaving this screen always records a choice.
        val route = BigConfig.defaultRoute(this@OnboardingActivity)
        // Speaker always has the primary style, whichever route is stored.
        addView(primaryButton(if (route == BigConfig.AudioRoute.SPEAKER) "Speaker  ✓" else "Speaker") {
            BigConfig.setDefaultRoute(this@OnboardingActivity, BigConfig.AudioRoute.SPEAKER)
            step = Step.SETUP_START; render()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(outlineButton(if (route == BigConfig.AudioRoute.EARPIECE) "Handset  ✓" else "Handset") {
            BigConfig.setDefaultRoute(this@OnboardingActivity, BigConfig.AudioRoute.EARPIECE)
            step = Step.SETUP_START; render()
        }.apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) } })
    }

    // ---- Step: starting screen ---------------------------------------------------------

    private fun buildSetupStart(): View = screenRoot(true).apply {
        addView(TextView(context).apply { text = "Starting screen"; setTextColor(ink()); textSize = sp(25f)
            setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(10)) })
        addView(bodyText("Which screen should the phone open to: the number pad for dialing, or " +
            "the favorites list of one-tap people? Home, waking the phone, and a restart all land " +
            "here. It can be changed later.", 14.5f).apply {
            gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), dp(24))
        })
        // Works like the audio screen: the stored screen is ticked, and either button saves and
        // moves to favourites.
        val screen = BigConfig.homeScreen(this@OnboardingActivity)
        addView(primaryButton(if (screen == BigConfig.HomeScreen.KEYPAD) "Number pad  ✓" else "Number pad") {
            BigConfig.setHomeScreen(this@OnboardingActivity, BigConfig.HomeScreen.KEYPAD)
            step = Step.SETUP_FAVORITES; render()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(outlineButton(if (screen == BigConfig.HomeScreen.FAVORITES) "Favorites  ✓" else "Favorites") {
            BigConfig.setHomeScreen(this@OnboardingActivity, BigConfig.HomeScreen.FAVORITES)
            step = Step.SETUP_FAVORITES; render()
        }.apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) } })
    }

    // ---- Step: default favorites ---------------------------------------------------------

    /** Up to 6 one-tap favorites, seeded once from the configured contacts. */
    private val setupFavorites = mutableListOf<BigConfig.BigContact>()
    /**
     * The flag lives on the instance, so seeding happens on the first build only, and removals and
     * additions survive redraws. A recreated activity seeds again.
     */
    private var setupFavoritesSeeded = false

    /**
     * Seeding copies at most the first 6 stored contacts. Continue later passes only this list on,
     * so stored contacts beyond the sixth are not included in it.
     */
    private fun buildSetupFavorites(): View {
        if (!setupFavoritesSeeded) {
            setupFavorites.clear()
            // take(6) on a list of 9 keeps items 0 to 5.
            setupFavorites.addAll(BigConfig.contacts(this).take(6))
            setupFavoritesSeeded = true
        }
        return screenRoot(false).apply {
            addView(titleBar("Favorites"))
            addView(ScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(24))
                    addView(bodyText("Add up to 6 people this phone can call with one tap. You can add " +
                        "to or change these later from Configuration.", 14.5f).apply {
                        setPadding(0, 0, 0, dp(14))
                    })
                    if (setupFavorites.isEmpty())
                        addView(bodyText("No favorites added yet.", 13f).apply { setPadding(0, 0, 0, dp(8)) })
                    // Each row shows the label, or the number when the label is empty, over the
                    // formatted number.
                    setupFavorites.forEachIndexed { i, c ->
                        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
                            setPadding(dp(14), dp(12), dp(14), dp(12))
                            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
                            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL
                                addView(TextView(context).apply { text = c.label.ifEmpty { c.number }; setTextColor(ink()); textSize = sp(16f); setTypeface(typeface, Typeface.BOLD) })
                                addView(TextView(context).apply { text = prettyPhone(c.number); setTextColor(inkSoft()); textSize = sp(12.5f) })
                            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                            addView(TextView(context).apply { text = "✕  Remove"; setTextColor(inkSoft()); textSize = sp(13f)
                                setTypeface(typeface, Typeface.BOLD); isClickable = true
                                // The index is captured at build time. Each removal redraws at
                                // once, so later rows get fresh indexes before they can be tapped
                                // again.
                                setOnClickListener { setupFavorites.removeAt(i); render() } })
                        })
                    }
                    // The add buttons appear only under 6; both add paths also check the size
                    // again before adding.
                    if (setupFavorites.size < 6) {
                        addView(primaryButton("Add from contacts") {
                            pickSetupContact()
                        }.apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) } })
                        addView(outlineButton("Type one in") { showAddFavoriteDialog() }
                            .apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) } })
                    } else {
                        addView(bodyText("That's 6, the most you can add here. Remove one to change it.", 12.5f).apply { setPadding(0, dp(8), 0, 0) })
                    }
                })
            })
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), 0, dp(20), dp(20))
                // Passes a copy of the list to setContacts, then pushes before the home-role
                // screen.
                addView(primaryButton("Continue") {
                    BigConfig.setContacts(this@OnboardingActivity, setupFavorites.toList())
                    BigConfig.push(this@OnboardingActivity)
                    step = Step.HOME_ROLE; render()
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            })
        }
    }

    /**
     * ACTION_PICK on the phone-data URI returns one number row rather than a whole contact.
     * onActivityResult reads it under REQ_PICK_CONTACT, and a missing picker app falls to the
     * toast.
     */
    private fun pickSetupContact() {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(
                Intent(Intent.ACTION_PICK,
                    android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                REQ_PICK_CONTACT)
        } catch (e: Exception) {
            Toast.makeText(this, "No contacts app to pick from", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a two-field dialog. Add keeps the name trimmed and the number reduced to digits and
     * '+'; Cancel does nothing.
     */
    private fun showAddFavoriteDialog() {
        val nameField = EditText(this).apply { hint = "Name"; textSize = sp(18f); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
        val numField = EditText(this).apply { hint = "Phone number"; textSize = sp(18f); inputType = InputType.TYPE_CLASS_PHONE }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(nameField); addView(numField)
        }
        AlertDialog.Builder(this).setTitle("Add a favorite").setView(box)
            .setPositiveButton("Add") { _, _ ->
                val n = nameField.text.toString().trim()
                // Example: "+1 (234) 567-8901" becomes "+12345678901".
                val num = numField.text.toString().filter { it.isDigit() || it == '+' }
                // An empty number adds nothing, and an empty name falls back to the number.
                // render() runs either way and redraws the list.
                if (num.isNotEmpty() && setupFavorites.size < 6) setupFavorites.add(BigConfig.BigContact(n.ifEmpty { num }, num))
                render()
            }
            .setNegativeButton("Cancel", null).create().focusField(nameField).show()
    }

    /**
     * Four kinds of row: a role request, one or more runtime permissions, the write-settings
     * screen, and the battery exemption. isGranted is a when expression over these, so a new
     * subclass will not compile without a branch there.
     */
    private sealed class PermItem(val icon: String, val label: String) {
        class Role(icon: String, label: String, val role: String) : PermItem(icon, label)
        class Runtime(icon: String, label: String, val perms: Array<String>) : PermItem(icon, label)
        class WriteSettings(icon: String, label: String) : PermItem(icon, label)
        class BatteryOpt(icon: String, label: String) : PermItem(icon, label)
    }

    /**
     * A Runtime item counts only when every permission in it passes; the contacts row, for
     * example, needs both read and write.
     */
    private fun isGranted(item: PermItem): Boolean = when (item) {
        // Before Android 13 there is no notification permission to ask for: notifications are allowed.
        is PermItem.Runtime -> item.perms.all { (it == Manifest.permission.POST_NOTIFICATIONS && Build.VERSION.SDK_INT < 33) ||
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
        is PermItem.Role -> roleHeld(item.role)
        is PermItem.WriteSettings -> Settings.System.canWrite(this)
        is PermItem.BatteryOpt -> batteryOptIgnored()
    }

    /**
     * A missing PowerManager or any exception counts as not exempt.
     */
    private fun batteryOptIgnored(): Boolean = try {
        val pm = getSystemService(android.os.PowerManager::class.java)
        pm != null && pm.isIgnoringBatteryOptimizations(packageName)
    } catch (e: Exception) { false }


    /**
     * A role the device does not offer counts as not held. Its row stays "Tap to grant", and
     * requestRole answers a tap with a toast.
     */
    private fun roleHeld(role: String): Boolean {
        val rm = getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleAvailable(role) && rm.isRoleHeld(role)
    }

    /**
     * Typed text is captured first because the system screen or dialog can lead to a redraw on
     * return.
     */
    private fun requestItem(item: PermItem) {
        // Remember what was typed before the permission screen takes over.
        captureFields()
        when (item) {
            is PermItem.Runtime -> {
                val missing = item.perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
                // Only the missing permissions are requested. The result comes back through
                // onRequestPermissionsResult, which redraws.
                if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_PERMS)
            }
            is PermItem.Role -> requestRole(item.role)
            is PermItem.BatteryOpt -> try {
                // Started without a result code, so only the redraw in onResume on this step shows
                // the change.
                @Suppress("BatteryLife")
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            } catch (e: Exception) {
                Toast.makeText(this, "Settings > Apps > honuBIGfon > Battery > Unrestricted", Toast.LENGTH_LONG).show()
            }
            is PermItem.WriteSettings -> try {
                // Returns under REQ_WRITE_SETTINGS, and onActivityResult redraws.
                startActivityForResult(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName")), REQ_WRITE_SETTINGS)
            } catch (e: Exception) {
                Toast.makeText(this, "Open Settings > Apps > honuBIGfon > Modify system settings", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Unavailable gives a toast, already held does nothing, and otherwise the system request is
     * launched under REQ_ROLE.
     */
    private fun requestRole(role: String) {
        val rm = getSystemService(RoleManager::class.java)
        if (rm == null || !rm.isRoleAvailable(role)) { Toast.makeText(this, "Not available on this phone", Toast.LENGTH_LONG).show(); return }
        if (rm.isRoleHeld(role)) return
        startActivityForResult(rm.createRequestRoleIntent(role), REQ_ROLE)
    }

    /**
     * The granted state is fixed when the row is built, so a redraw is the only thing that updates
     * the tick, the green border and the tap behaviour.
     */
    private fun permRow(item: PermItem): View {
        val granted = isGranted(item)
        val green = ContextCompat.getColor(this, R.color.big_call_green)
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
            if (granted) background = (background as GradientDrawable).apply { setStroke(dp(2), green) }
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
            isClickable = true
            // A granted row stays clickable but does nothing.
            setOnClickListener { if (!granted) requestItem(item) }
            addView(TextView(context).apply { text = item.icon; textSize = sp(17f); setPadding(0, 0, dp(10), 0) })
            addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = item.label; setTextColor(ink()); textSize = sp(14.5f); setTypeface(typeface, Typeface.BOLD) })
                // A plain-English sentence under each row, so a caregiver isn't
                // left guessing what they're being asked to allow.
                val sub = when {
                    // The first matching branch wins. The home and SMS role checks must stay above
                    // the plain Role branch, which otherwise takes every role, as the dialer role
                    // does here.
                    item is PermItem.Role && item.role == RoleManager.ROLE_HOME ->
                        "Makes honuBIGfon the phone's home screen, so it comes up every time the phone is opened. Big buttons, nothing to get lost in. Required."
                    item is PermItem.Role && item.role == RoleManager.ROLE_SMS ->
                        "So texts arrive quietly, and a caregiver can read them to help (like a verification code)."
                    item is PermItem.Role ->
                        "So this app makes and answers the calls, and a caregiver can see who called."
                    item is PermItem.Runtime && item.perms.contains(Manifest.permission.RECORD_AUDIO) ->
                        "So a call has sound (speaker, handset, Bluetooth). A phone can't make a call without it."
                    item is PermItem.Runtime && item.perms.contains(Manifest.permission.READ_CONTACTS) ->
                        "So favourites can be added by name, and a call or text shows who it's from."
                    item is PermItem.Runtime && item.perms.contains(Manifest.permission.READ_PHONE_NUMBERS) ->
                        "So the phone can read its own number for the caregiver account."
                    item is PermItem.Runtime && item.perms.contains(Manifest.permission.POST_NOTIFICATIONS) ->
                        "So reminders and alerts can show on the screen."
                    item is PermItem.BatteryOpt ->
                        "So Android doesn't shut the app down and miss a call or a reminder."
                    item is PermItem.WriteSettings ->
                        "So the phone can set a loud ring and a bright, readable screen."
                    else -> null
                }
                // else never matches the current items, but it leaves room for a row with no
                // sentence.
                if (sub != null) addView(TextView(context).apply {
                    text = sub; setTextColor(inkSoft()); textSize = sp(11.5f); setPadding(0, dp(2), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply {
                text = if (granted) "✓ Granted" else "Tap to grant"
                setTextColor(if (granted) green else inkSoft()); textSize = sp(11.5f); setTypeface(typeface, Typeface.BOLD)
            })
        }
    }

    /** Read what's on screen into the state that survives leaving it. */
    private fun captureFields() {
        // Email is replaced only by non-empty text, so clearing the field keeps the earlier
        // address.
        emailField?.text?.toString()?.trim()?.let { if (it.isNotEmpty()) email = it }
        // Keeps the last 10 digits: "+1 234-567-8901" gives "2345678901". An empty field leaves
        // phoneNumber alone here, but the phone field's watcher sets it to empty when cleared.
        phoneInput?.text?.toString()?.filter { it.isDigit() }?.takeLast(10)?.let { if (it.isNotEmpty()) phoneNumber = it }
        // deviceName is always replaced, even by empty text, after trimming and cutting to 40
        // characters.
        deviceNameField?.text?.toString()?.trim()?.take(40)?.let { deviceName = it }
    }

    /** Sends this phone's friendly name to the server, when one was typed and
     *  the number is known. */
    private fun pushDeviceNameIfAny() {
        // Needs both a name and a number. The callback is empty, so the outcome is not reported to
        // the user.
        val name = deviceName.trim()
        if (name.isEmpty() || phoneNumber.isEmpty()) return
        // Keyed by the number known at this moment; a later number change does not resend the
        // name.
        BigConfig.setDeviceLabel(this, phoneNumber, name) {}
    }

    /** A labelled, big-tapping text field. numeric/secure toggle number vs PIN modes. */
    private fun bigField(label: String, hint: String, numeric: Boolean, secure: Boolean = false, prefill: String = ""): Pair<View, EditText> {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
            addView(TextView(context).apply { text = label; setTextColor(ink()); textSize = sp(16f); setTypeface(typeface, Typeface.BOLD) })
        }
        val field = EditText(this).apply {
            setHint(hint); textSize = sp(19f); setTextColor(ink())
            // The mode follows the flags. Numeric and secure gives masked digits, numeric alone
            // gives plain digits, and anything else gets the email keyboard. The 4-character cap
            // applies only to the secure numeric case.
            inputType = when {
                numeric && secure -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                numeric -> InputType.TYPE_CLASS_NUMBER
                else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            }
            setPadding(0, dp(6), 0, dp(6))
            if (numeric && secure) filters = arrayOf(InputFilter.LengthFilter(4))
            if (prefill.isNotEmpty()) setText(prefill)
        }
        wrap.addView(field)
        return wrap to field
    }

    /** Autodetect this phone's number (READ_PHONE_NUMBERS), but let the user edit
     *  it — autodetect may return nothing. Captured into a live EditText. */
    private fun phoneField(): View {
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
            setPadding(dp(14), dp(12), dp(14), dp(12))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
            addView(TextView(context).apply { text = "Phone number"; setTextColor(ink()); textSize = sp(14.5f); setTypeface(typeface, Typeface.BOLD) })
        }
        // Detection runs while building only when no number is known and READ_PHONE_NUMBERS is
        // granted.
        if (phoneNumber.isEmpty() && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED)
            phoneNumber = detectOwnNumber()
        if (phoneNumber.isNotEmpty()) {
            // The notice appears whenever phoneNumber is non-empty, whatever its source.
            wrap.addView(TextView(this).apply {
                text = "DETECTED FROM THIS PHONE'S SIM — change it if it is wrong"; setTextColor(inkSoft()); textSize = sp(11.5f); setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(6), 0, 0)
            })
        }
        val field = EditText(this).apply {
            hint = "(208) 555-0142"; inputType = InputType.TYPE_CLASS_PHONE; setTextColor(ink()); textSize = sp(14.5f); setText(phoneNumber)
            // The watcher is added after setText, so the prefill does not fire it. After that
            // every edit updates phoneNumber at once, keeping the last 10 digits.
            addTextChangedListener(object : android.text.TextWatcher {
                override fun afterTextChanged(s: android.text.Editable?) {
                    phoneNumber = s?.toString()?.filter { it.isDigit() }?.takeLast(10) ?: ""
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        phoneInput = field
        wrap.addView(field)
        return wrap
    }

    /** Email as a labelled big-field row (matches the rest of the form). */
    private fun emailFieldRow(): View {
        // Unlike bigField rows this card has no bottom margin. Its field becomes emailField, so
        // captureFields reads it.
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply { cornerRadius = dp(14).toFloat(); setColor(paperRaised()) }
            setPadding(dp(14), dp(12), dp(14), dp(12)); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(TextView(context).apply { text = "Email address"; setTextColor(ink()); textSize = sp(14.5f); setTypeface(typeface, Typeface.BOLD) })
        }
        // Prefills from memory first, then from stored config.
        val field = EditText(this).apply { hint = "you@example.com"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; setTextColor(ink()); textSize = sp(14.5f); setText(if (email.isEmpty()) BigConfig.email(this@OnboardingActivity) else email) }
        emailField = field
        wrap.addView(field)
        return wrap
    }

    /**
     * Handles every request code the same way and ignores the grant results; the redraw shows
     * whatever state the system now reports.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Keep what was typed, fill in the number if it can now be read, and redraw.
        captureFields()
        if (phoneNumber.isEmpty()) phoneNumber = detectOwnNumber()
        // Leaves the number screen whether or not the permission was granted.
        if (step == Step.READ_NUMBER) step = Step.USER_IDENTITY
        render()
    }

    // ---- Step: app PIN (set, then confirm) ----------------------------------

    private fun buildPin(title: String, subtitle: String, onComplete: (String) -> Unit): View = screenRoot(false).apply {
        // The column takes the leftover height. The title and subtitle sit above four dots, and
        // the keypad sits below them.
        val col = LinearLayout(this@OnboardingActivity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f); setPadding(dp(20), dp(30), dp(20), dp(20)) }
        col.addView(TextView(context).apply { text = title; setTextColor(ink()); textSize = sp(22f); setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER })
        col.addView(TextView(context).apply { text = subtitle; setTextColor(inkSoft()); textSize = sp(12.5f); gravity = Gravity.CENTER; setPadding(dp(24), dp(6), dp(24), 0); setLineSpacing(dp(3).toFloat(), 1f) })
        // Dots
        val dots = LinearLayout(this@OnboardingActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; setPadding(0, dp(26), 0, dp(26)) }
        // Dot i is filled when i is below the number of digits typed. Two digits fill the first
        // two and leave two outlined.
        repeat(4) { i ->
            dots.addView(View(this@OnboardingActivity).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; if (i < pin.length) setColor(teal()) else { setColor(Color.TRANSPARENT); setStroke(dp(2), inkSoft()) } }
                layoutParams = LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginStart = dp(9); marginEnd = dp(9) }
            })
        }
        col.addView(dots)

        // Key size is computed from the space available on this screen.
        val gap = dp(7)
        val keypadBudget = dp(250)   // largest size the keypad may take
        val key = roundKeySize(this@OnboardingActivity, 3, 4, dp(34), gap, keypadBudget)
        val keypad = LinearLayout(this@OnboardingActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The empty label is a blank, unclickable spacer that keeps 0 in the middle column, and
        // the backspace key gets no circle.
        val keys = listOf(listOf("1","2","3"), listOf("4","5","6"), listOf("7","8","9"), listOf("","0","⌫"))
        for (row in keys) {
            val r = LinearLayout(this@OnboardingActivity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
            for (k in row) {
                r.addView(LinearLayout(this@OnboardingActivity).apply {
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(key, key).apply { setMargins(gap, gap, gap, gap) }
                    // Each digit key draws its own circle.
                    if (k.isNotEmpty() && k != "⌫") {
                        // Only digit keys get the outlined circle.
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(paperRaised()); setStroke(dp(1), ink()) }
                    }
                    if (k.isNotEmpty()) {
                        isClickable = true
                        setOnClickListener {
                            // Backspace removes one digit and redraws. A digit is taken only while
                            // fewer than 4 are typed; the fourth copies the buffer and calls
                            // onComplete 130 ms later, after render() has drawn the fourth dot.
                            if (k == "⌫") { if (pin.isNotEmpty()) { pin.deleteCharAt(pin.length - 1); render() } }
                            else { if (pin.length < 4) { pin.append(k); if (pin.length == 4) { val entered = pin.toString(); Handler(Looper.getMainLooper()).postDelayed({ onComplete(entered) }, 130) }; render() } }
                        }
                        addView(TextView(this@OnboardingActivity).apply {
                            text = k; setTextColor(if (k == "⌫") inkSoft() else ink())
                            textSize = if (k == "⌫") 20f else 26f
                            gravity = Gravity.CENTER
                        })
                    }
                })
            }
            keypad.addView(r)
        }
        col.addView(keypad)
        addView(col)
    }

    // ---- Step: make this the HOME app ----------------------------------------

    private fun buildHomeRole(): View = screenRoot(true).apply {
        // Checked on each build. onResume redraws this step, so returning from the system chooser
        // flips the screen to "All set".
        val def = isDefaultHome()
        addView(TextView(context).apply { text = if (def) "✓" else "🏠"; textSize = sp(42f); gravity = Gravity.CENTER })
        addView(TextView(context).apply { text = if (def) "All set" else "One last step"; setTextColor(ink()); textSize = sp(25f); setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(10)) })
        addView(bodyText(
            if (def) "honuBIGfon is now the home screen. Pressing Home always comes back here."
            else "Everything else is set. The last step is to make honuBIGfon your launcher so it works as the phone. Android will ask you to pick it, and to choose “Always” so it sticks. This restarts the phone into honuBIGfon.",
            14f
        ).apply { gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), dp(26)) })
        // Finish opens the home activity and closes onboarding; otherwise the button asks for the
        // role.
        if (def) addView(primaryButton("Finish") { startActivity(Intent(this@OnboardingActivity, BigHomeActivity::class.java)); finish() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        else addView(primaryButton("Set as home screen") { requestHomeRole() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // ---- Requests & results ---------------------------------------------------

    override fun onResume() {
        // Only these two steps redraw here, so other screens keep their views and typed text
        // across a pause. At first start the step is SPLASH, so nothing is drawn twice.
        super.onResume()
        if (step == Step.HOME_ROLE || step == Step.PERMISSIONS) render()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The result code is ignored for these requests. The number is retried and the screen
            // redraws from the current system state.
            REQ_HOME_ROLE, REQ_ROLE, REQ_WRITE_SETTINGS -> {
                if (phoneNumber.isEmpty()) phoneNumber = detectOwnNumber()
                render()
            }
            REQ_PICK_CONTACT -> {
                val uri = data?.data
                // Accepts the pick only when it succeeded, returned a URI, and the list is under
                // 6.
                if (resultCode == Activity.RESULT_OK && uri != null && setupFavorites.size < 6) {
                    try {
                        // Columns are read by position, 0 for the name and 1 for the number,
                        // matching the projection order.
                        contentResolver.query(uri,
                            arrayOf(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER),
                            null, null, null)?.use { c ->
                            if (c.moveToFirst()) {
                                // The number keeps digits and '+'. An empty number adds nothing,
                                // and an empty name falls back to the number. Query failures are
                                // swallowed and the screen still redraws.
                                val name = c.getString(0) ?: ""
                                val number = (c.getString(1) ?: "").filter { it.isDigit() || it == '+' }
                                if (number.isNotEmpty()) setupFavorites.add(BigConfig.BigContact(name.ifEmpty { number }, number))
                            }
                        }
                    } catch (_: Exception) {}
                }
                render()
            }
        }
    }

    private fun requestHomeRole() {
        val rm = getSystemService(RoleManager::class.java)
        // The role request is used only when RoleManager exists, offers the home role, and this
        // app does not yet hold it. Every other case opens the home settings screen, or a toast
        // when that fails too.
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME) && !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
            startActivityForResult(rm.createRequestRoleIntent(RoleManager.ROLE_HOME), REQ_HOME_ROLE)
        } else {
            // Fallback: send to system settings.
            try { startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
            catch (e: Exception) { Toast.makeText(this,
                "Open Settings > Apps > Default apps > Home app", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Asks which package answers a plain Home intent by default. Anything else, including null, is
     * false.
     */
    private fun isDefaultHome(): Boolean {
        val resolved = packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo?.packageName
        return resolved == packageName
    }

    /** Read the SIM's own number (READ_PHONE_NUMBERS), 10 NANP digits. Empty if
     *  unavailable or not stored on the SIM — caller shows an editable field. */
    private fun detectOwnNumber(): String {
        // Returns empty only when both phone permissions are missing; either one is enough to try.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return ""
        return try {
            // API 33 and up asks SubscriptionManager for the default subscription first. An empty
            // answer or an exception falls through to TelephonyManager's line1Number.
            val raw = (if (Build.VERSION.SDK_INT >= 33)
                try {
                    val sm = getSystemService(android.telephony.SubscriptionManager::class.java)
                    @Suppress("DEPRECATION")
                    sm?.getPhoneNumber(android.telephony.SubscriptionManager.getDefaultSubscriptionId())?.filter { it.isDigit() } ?: ""
                } catch (e: Exception) { "" }
            else "").ifEmpty {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                @Suppress("DEPRECATION") (tm.line1Number ?: "").filter { it.isDigit() }
            }
            // Keeping the last 10 digits drops a leading country code: "12345678901" gives
            // "2345678901". The check then rejects a first or fourth digit of 0 or 1, and second
            // and third digits that are both 1, leaving the result empty.
            val ten = raw.takeLast(10)
            // Only a NANP-shaped number is accepted; anything else leaves the box
            // empty for the user to fill in.
            if (isPlausibleNanp(ten)) ten else ""
        } catch (e: Exception) { "" }
    }

    /** NANP sanity check: 10 digits, area code and exchange can't start with 0 or 1. */
    private fun isPlausibleNanp(d: String) =
        d.length == 10 && d[0] in '2'..'9' && d[3] in '2'..'9' && !(d[1] == '1' && d[2] == '1')

    /**
     * Example: "2345678901" becomes "(234) 567-8901". Any other length, including empty, is
     * returned unchanged.
     */
    private fun prettyPhone(d: String) = if (d.length == 10) "(${d.substring(0,3)}) ${d.substring(3,6)}-${d.substring(6)}" else d

    // ---- Misc ------------------------------------------------------------------

    private companion object {
        /**
         * Used both by splashView and by the delay before leaving the splash, so the two stay in
         * step.
         */
        const val SPLASH_MS = 2500L
        /**
         * The codes must stay distinct. onActivityResult groups ROLE, HOME_ROLE and WRITE_SETTINGS
         * and treats PICK_CONTACT apart, while PERMS and PHONE_STATE share
         * onRequestPermissionsResult, which does not branch on the code.
         */
        const val REQ_ROLE = 43
        const val REQ_PERMS = 41
        const val REQ_HOME_ROLE = 42
        const val REQ_WRITE_SETTINGS = 44
        const val REQ_PHONE_STATE = 45
        const val REQ_PICK_CONTACT = 46
    }
}
