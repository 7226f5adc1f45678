/*
 * Runs OnboardingActivity's guided setup through its own buttons and hint-labelled fields, then
 * checks what BigConfig saved and what StubServer received. launch() builds the activity and
 * advances 2.5 seconds of main-looper time, so every test starts after whatever the activity runs
 * on a timer. Beyond the full self-setup path, the tests cover setup for someone else,
 * administrator setup, where a relaunch goes given partly saved state, declining, local-only mode,
 * an unverified administrator PIN, and form validation. StubServer is started and reset before
 * each test, so its maps hold only that test's pushes.
 */
package com.zenvilix.big

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** The guided setup in OnboardingActivity, driven by its own buttons and fields, and BigConfig behind it. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before fun server() { StubServer.start(); StubServer.reset() }

    private fun launch(): OnboardingActivity {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // The 2500 ms advance moves past any delayed step the activity schedules on opening before
        // the first tap is made.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        return a
    }

    /**
     * Gives the class name of the next activity the given activity started, or null if it started
     * none.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** Number, Configuration PIN and, on the next screen, the administrator's email and PIN. */
    private fun OnboardingActivity.identity(pin: String = "1234", adminPin: String = "9876") {
        type("(208) 555-0142", "808-555-0123")
        type("4-digit PIN", pin); type("4-digit PIN", pin, 1)
        tap("Continue")
        type("you@example.com", "kai@example.com"); type("you@example.com", "kai@example.com", 1)
        type("4-digit PIN", adminPin); type("4-digit PIN", adminPin, 1)
        tap("Continue")
    }

    @Test fun setUpAsThePhoneForOneself() {
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_NUMBERS", "android.permission.READ_PHONE_STATE")
        val a = launch()
        a.tap("Myself"); a.tap("As the phone"); a.tap("Acknowledged"); a.tap("Accept"); a.tap("Continue")
        a.type("My phone", "Kai's phone")
        a.identity()
        // Administrator sign-in completes asynchronously against the stub server, so the test
        // waits for the next screen's heading.
        idleUntil { "PERMISSIONS & LOGIN" in a.texts() }
        assertTrue(a.texts().any { it.startsWith("Signed in as kai@example.com") })
        a.tap("Continue")
        // That Continue pushed the config; it lands before the favourites' push, which must be the last.
        idleUntil { StubServer.configs["8085550123"] != null }
        a.tap("Speaker"); a.tap("Number pad"); a.tap("Type one in")
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        // The number is typed with punctuation. The saved favourite below holds only its digits.
        dialog().type("Name", "Mom"); dialog().type("Phone number", "(808) 555-0100")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        a.tap("Continue")
        a.tap("Finish")
        assertEquals(BigHomeActivity::class.java.name, started(a))

        assertEquals("8085550123", BigConfig.phone(app))
        assertEquals("kai@example.com", BigConfig.email(app))
        assertTrue(BigConfig.checkAdminPassword(app, "1234"))
        assertFalse(BigConfig.checkAdminPassword(app, "9876"))
        // No stored preference value equals the PIN as typed, while checkAdminPassword still
        // accepts it.
        assertFalse(app.getSharedPreferences("big_config", 0).all.values.any { it == "1234" })
        assertEquals("self", BigConfig.setupFor(app))
        assertEquals(BigConfig.AppMode.USER, BigConfig.appMode(app))
        assertEquals(BigConfig.AudioRoute.SPEAKER, BigConfig.defaultRoute(app))
        assertEquals(listOf(BigConfig.BigContact("Mom", "8085550100")), BigConfig.contacts(app))
        // Pushes arrive asynchronously, so the wait lasts until the pushed config holds the one
        // favourite and the device label has reached the server.
        idleUntil { StubServer.configs["8085550123"]?.getJSONArray("contacts")?.length() == 1 && StubServer.labels.isNotEmpty() }
        val pushed = StubServer.configs.getValue("8085550123")
        assertEquals("SPEAKER", pushed.getString("default_route"))
        assertEquals("Mom", pushed.getJSONArray("contacts").getJSONObject(0).getString("label"))
        assertEquals("Kai's phone", StubServer.labels["8085550123"])
        assertEquals("kai@example.com", StubServer.owners["8085550123"])
    }

    @Test fun setUpForSomeoneElseAsksForTheirConsent() {
        val a = launch()
        a.tap("Someone else")
        assertTrue(a.texts().any { it.startsWith("Please go over what this does with the person") })
        a.tap("Acknowledged")
        assertTrue(a.texts().any { it.startsWith("Before you continue: make sure you're authorized") })
        // Choosing someone else is saved as "other" as soon as the consent steps are shown.
        assertEquals("other", BigConfig.setupFor(app))
    }

    @Test fun setUpAsAdministratorEndsInAdministration() {
        val a = launch()
        // Administrator setup asks only for number, email and PIN, and Finish leads to
        // AdminModeActivity with ADMIN mode and a remote config.
        a.tap("Myself"); a.tap("As an administrator"); a.tap("I understand")
        a.type("(208) 555-0142", "8085550199"); a.type("you@example.com", "ana@example.com"); a.type("4-digit PIN", "4321")
        a.tap("Finish")
        assertEquals(AdminModeActivity::class.java.name, started(a))
        assertEquals(BigConfig.AppMode.ADMIN, BigConfig.appMode(app))
        assertTrue(BigConfig.isRemote() && BigConfig.checkAdminPassword(app, "4321"))
    }

    @Test fun launchRoutesFinishedAndAdminDevicesAndResumesHalfDoneSetup() {
        BigConfig.setPhone(app, "8085550123"); BigConfig.setAdminPassword(app, "1234")
        // A saved phone and PIN without an email resume setup at administrator sign-in. Once an
        // email is added, setup resumes at permissions and login.
        assertTrue("ADMINISTRATOR SIGN-IN" in launch().texts())

        BigConfig.setEmail(app, "kai@example.com")
        assertTrue("PERMISSIONS & LOGIN" in launch().texts())
        val rm = shadowOf(app.getSystemService(RoleManager::class.java))
        // Holding the HOME role counts as finished setup: launch goes straight to BigHomeActivity
        // and finishes the onboarding activity.
        rm.addAvailableRole(RoleManager.ROLE_HOME); rm.addHeldRole(RoleManager.ROLE_HOME)
        val done = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals(BigHomeActivity::class.java.name, started(done))
        assertTrue(done.isFinishing)

        // With the HOME role still held, ADMIN mode takes precedence and routes to
        // AdminModeActivity.
        BigConfig.setAppMode(app, BigConfig.AppMode.ADMIN)
        val admin = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals(AdminModeActivity::class.java.name, started(admin))
    }

    @Test fun decliningStopsSetupWithNothingSaved() {
        val a = launch()
        a.tap("Myself"); a.tap("As the phone"); a.tap("Acknowledged"); a.tap("Decline")
        // Confirming the decline dialog closes setup and leaves no phone, no email and no
        // administrator PIN saved.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(a.isFinishing)
        assertEquals("", BigConfig.phone(app)); assertEquals("", BigConfig.email(app))
        assertFalse(BigConfig.adminPasswordSet(app))
    }

    @Test fun localOnlyKeepsEverythingOnThePhone() {
        BigConfig.setPhone(app, "8085550123"); BigConfig.setAdminPassword(app, "1234")
        val a = launch()
        a.tap("Keep everything on this phone")
        assertTrue("PERMISSIONS & LOGIN" in a.texts())
        assertFalse(BigConfig.uploadCalls(app))
        // After the flag is cleared in memory, reloading the config must set local-only again. The
        // health post then returns null and never reaches the server, while administrator sign-in
        // still succeeds.
        BigApi.localOnly = false
        BigConfig.load(app)
        assertNull(BigApi.post("/big/health", JSONObject().put("phone", "8085550123")))
        assertEquals(true, BigApi.post("/big/admin_auth", JSONObject().put("email", "x@y.z").put("pin", "1111"))?.optBoolean("success"))
        assertTrue(StubServer.health.isEmpty())
    }

    @Test fun aWrongAdministratorPinIsNotVerifiedAndCanBeSkipped() {
        // This sign-in for the same email with PIN 1111 runs first; the 2222 entered below is then
        // expected to be refused as a mismatch.
        BigApi.post("/big/admin_auth", JSONObject().put("email", "kai@example.com").put("pin", "1111"))
        BigConfig.setPhone(app, "8085550123"); BigConfig.setAdminPassword(app, "1234")
        val a = launch()
        a.type("you@example.com", "kai@example.com"); a.type("you@example.com", "kai@example.com", 1)
        a.type("4-digit PIN", "2222"); a.type("4-digit PIN", "2222", 1)
        a.tap("Continue")
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val shown = dialog().window!!.decorView.texts()
        assertTrue("Not verified yet" in shown && shown.any { it.startsWith("That administrator PIN does not match") })
        // The negative button skips verification, and the screen then says that no administrator
        // is signed in.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        assertTrue(a.texts().any { it.contains("Nobody signed in as an administrator") })
        // Without a verified administrator, a push is refused, logged as "push refused", and
        // nothing reaches the server.
        BigConfig.push(app)
        idleUntil { BigLog.read(app).contains("push refused") }
        assertTrue(StubServer.configs.isEmpty())
    }

    @Test fun formsRefuseMismatchesShortPinsAndASeventhFavorite() {
        val a = launch()
        a.tap("Myself"); a.tap("As the phone"); a.tap("Acknowledged"); a.tap("Accept")
        // A denied phone-number permission result must leave the form usable, so the number can
        // still be typed by hand.
        a.onRequestPermissionsResult(45, arrayOf("android.permission.READ_PHONE_NUMBERS"), intArrayOf(-1)); idle()
        a.type("(208) 555-0142", "8085550123"); a.type("4-digit PIN", "12"); a.tap("Continue")
        assertEquals("The Configuration PIN needs 4 digits", ShadowToast.getTextOfLatestToast())
        a.type("4-digit PIN", "1234"); a.type("4-digit PIN", "1235", 1); a.tap("Continue")
        assertEquals("The two Configuration PINs do not match", ShadowToast.getTextOfLatestToast())
        // Retyping the first field makes both Configuration PINs 1235, so the form moves on to the
        // email screen.
        a.type("4-digit PIN", "1235"); a.tap("Continue")
        a.type("you@example.com", "kai@example.com"); a.type("you@example.com", "kia@example.com", 1); a.tap("Continue")
        assertEquals("The two email addresses do not match", ShadowToast.getTextOfLatestToast())
        a.type("you@example.com", "kai@example.com", 1); a.type("4-digit PIN", "987"); a.tap("Continue")
        assertEquals("The administrator PIN needs 4 digits", ShadowToast.getTextOfLatestToast())

        // Seven favourites are saved in advance. The page must name 6 as the limit, hide the
        // option to type one in (matched case-insensitively), and keep only six after Continue.
        BigConfig.setContacts(app, (1..7).map { BigConfig.BigContact("P$it", "80855501$it$it") })
        BigConfig.setEmail(app, "kai@example.com")
        val b = launch()
        b.tap("Continue"); b.tap("Handset"); b.tap("Favorites")
        assertTrue(b.texts().contains("That's 6, the most you can add here. Remove one to change it."))
        assertFalse(b.texts().any { it.equals("Type one in", true) })
        b.tap("Continue")
        assertEquals(6, BigConfig.contacts(app).size)
    }
}
