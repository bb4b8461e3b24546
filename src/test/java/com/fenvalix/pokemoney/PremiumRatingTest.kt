/*
 * Tests the premium gate on adding cards and the rating prompt, working only through what the
 * screens and preferences show. Premium tests build MainActivity over a stored card total, tap the
 * floating button and answer the dialog; purchases go through the billing stub, whose `purchases`
 * list is shared by every test and emptied after each. Rating tests drive Rating's onCreate and
 * onStart on a PromoCardActivity host and set timestamps in the default preferences to make the
 * prompt due or not. `Rating.CREATE_TIME` is static, so it is reset before each test, and tests
 * move it back in time rather than wait.
 */
package com.fenvalix.pokemoney

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.fenvalix.pokemoney.domain.Card
import com.fenvalix.pokemoney.service.PREF_INSTALL_TIME
import com.fenvalix.pokemoney.service.PREF_RATE_DONE
import com.fenvalix.pokemoney.service.PREF_RATE_LATER
import com.fenvalix.pokemoney.service.PREF_RATE_LATER_PS
import com.fenvalix.pokemoney.service.PREF_RATE_NEVER
import com.fenvalix.pokemoney.service.Rating
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PremiumRatingTest {

    /**
     * A getter, so each use reads the preferences of the application Robolectric made for the
     * current test.
     */
    private val prefs get() = android.preference.PreferenceManager.getDefaultSharedPreferences(app)
    private val hours = TimeUnit.HOURS.toMillis(1)
    private val days = TimeUnit.DAYS.toMillis(1)

    @Before
    fun createTime() {
        // CREATE_TIME is static on Rating, so without this reset one test's value would reach the
        // next.
        Rating.CREATE_TIME = -1
    }

    @After
    fun emptyStore() {
        // The stub's list lives in a companion object, so a purchase left in it would make the
        // next test's collection pro.
        BillingClient.purchases.clear()
    }

    /**
     * Each call saves a card under the same id with the given total and starts a fresh
     * MainActivity, then runs the looper until it is idle.
     */
    private fun collection(total: Float): MainActivity {
        Storage(app).saveCard(Card("Sets/Charizard", "Charizard", "", total))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleUntil() }
    }

    /** Taps the floating button and answers the premium dialog, if one shows, with the given button. */
    private fun addCard(main: MainActivity, button: Int? = null): Intent? {
        // The count is taken before the tap so the check below can tell a new dialog from one
        // shown earlier.
        val before = ShadowDialog.getShownDialogs().size
        main.findViewById<View>(R.id.fab).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
        assertEquals(button != null, ShadowDialog.getShownDialogs().size > before)
        if (button != null) {
            assertEquals(main.getString(R.string.premium), dialog!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            dialog.click(button)
        }
        // Null when nothing was started, for example after answering with the buy button.
        return shadowOf(main).nextStartedActivity
    }

    private fun AlertDialog.click(button: Int) {
        getButton(button).performClick()
        // Runs what the click posted before the test looks at the result.
        idleUntil()
    }

    /** The clock runs while a test does; a few seconds apart is the same time here. */
    private fun assertAbout(expected: Long, actual: Long) = assertTrue("$actual", Math.abs(expected - actual) < 10000)

    /**
     * The cast fails if no dialog has been shown yet.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun premiumDialogGatesAddingOverThreeHundredFifty() {
        // With a total of 400, the positive answer starts nothing, makes no purchase and leaves
        // the collection open, while the negative one still lets the card be added.
        val main = collection(400f)
        assertNull(addCard(main, AlertDialog.BUTTON_POSITIVE))
        assertFalse(Settings.isPro(app))
        assertFalse(main.isFinishing)
        assertEquals(CardActivity::class.java.name, addCard(main, AlertDialog.BUTTON_NEGATIVE)!!.component!!.className)
    }

    @Test
    fun premiumThresholds() {
        // A total of exactly 350 opens CardActivity with no dialog, so only totals above it are
        // gated.
        assertEquals(CardActivity::class.java.name, addCard(collection(350f))!!.component!!.className)
        // With a total of 750, the negative answer starts nothing and shows the premium_purchase
        // toast, unlike 400, so a second, higher limit applies.
        assertNull(addCard(collection(750f), AlertDialog.BUTTON_NEGATIVE))
        assertEquals(app.getString(R.string.premium_purchase), ShadowToast.getTextOfLatestToast())
        Settings.setPro(app, true)
        assertEquals(CardActivity::class.java.name, addCard(collection(800f))!!.component!!.className)
    }

    @Test
    fun aReportedPurchaseIsAcknowledgedAndMakesThePremiumDialogGo() {
        collection(800f)
        val purchase = Purchase("token", Purchase.PurchaseState.PURCHASED)
        // The stub delivers the purchase to the listener of the client built last, here by the
        // collection above.
        BillingClient.reportPurchase(purchase)
        // Waits until the app has marked itself pro and acknowledged the purchase through the
        // stub.
        idleUntil { Settings.isPro(app) && purchase.isAcknowledged }
        assertEquals(CardActivity::class.java.name, addCard(collection(800f))!!.component!!.className)
    }

    @Test
    fun aPurchaseFoundWhenTheCollectionResumesMakesItPro() {
        val purchase = Purchase("token", Purchase.PurchaseState.PURCHASED)
        // The purchase is in the store before the collection starts, so only the app's own query
        // can find it.
        BillingClient.purchases += purchase
        collection(800f)
        idleUntil { Settings.isPro(app) && purchase.isAcknowledged }
    }

    @Test
    fun theCollectionAsksForARatingWhenDueAndRateOpensTheStore() {
        // An install four days old clears the install wait, which the next test places between two
        // and four days.
        prefs.edit().putLong(PREF_INSTALL_TIME, System.currentTimeMillis() - 4 * days).commit()
        val main = collection(40f)
        // No dialog yet: CREATE_TIME was just set when the collection started.
        assertNull(ShadowDialog.getLatestDialog())
        // Three minutes since creation is enough for the prompt to be due.
        Rating.CREATE_TIME -= TimeUnit.MINUTES.toMillis(3)
        Storage(app).saveCard(Card("Sets/Mew", "Mew", "", 5f))
        main.refreshCards()

        // Two positive answers, one on each of the two dialogs in turn, open the store and record
        // that rating is done.
        latestDialog().click(AlertDialog.BUTTON_POSITIVE)
        latestDialog().click(AlertDialog.BUTTON_POSITIVE)
        val store = shadowOf(main).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "market://details?id=com.fenvalix.pokemoney"), listOf(store.action, store.dataString))
        assertTrue(prefs.getBoolean(PREF_RATE_DONE, false))
    }

    @Test
    fun ratingIsDueOnlyAfterItsWaits() {
        val rating = Rating(Robolectric.buildActivity(PromoCardActivity::class.java).setup().get())
        val now = System.currentTimeMillis()
        // With no install time stored, onCreate sets both the install time and CREATE_TIME to now.
        rating.onCreate()
        assertAbout(now, Rating.CREATE_TIME)
        assertAbout(now, prefs.getLong(PREF_INSTALL_TIME, -1))
        prefs.edit().putLong(PREF_INSTALL_TIME, now - 4 * days).commit()
        // An install time that is already stored is kept.
        rating.onCreate()
        assertEquals(now - 4 * days, prefs.getLong(PREF_INSTALL_TIME, -1))

        fun due(): Boolean {
            val before = ShadowDialog.getShownDialogs().size
            rating.onStart()
            return ShadowDialog.getShownDialogs().size > before
        }
        // Only just created, so not due.
        assertFalse(due())
        Rating.CREATE_TIME = now - TimeUnit.MINUTES.toMillis(3)
        assertTrue(due())
        prefs.edit().putLong(PREF_INSTALL_TIME, now - 2 * days).commit()
        assertFalse(due())
        // A stored PREF_RATE_LATER blocks the prompt until between 147 and 149 hours after the
        // stored time.
        prefs.edit().putLong(PREF_INSTALL_TIME, now - 4 * days).putLong(PREF_RATE_LATER, now - 147 * hours).commit()
        assertFalse(due())
        prefs.edit().putLong(PREF_RATE_LATER, now - 149 * hours).commit()
        assertTrue(due())
        // Either flag, never or done, stops the prompt whatever the times are.
        prefs.edit().putBoolean(PREF_RATE_NEVER, true).commit()
        assertFalse(due())
        prefs.edit().putBoolean(PREF_RATE_NEVER, false).putBoolean(PREF_RATE_DONE, true).commit()
        assertFalse(due())
    }

    @Test
    fun ratingAnswersPostponeOrStopIt() {
        val host = Robolectric.buildActivity(PromoCardActivity::class.java).setup().get()
        val rating = Rating(host)
        val now = System.currentTimeMillis()
        prefs.edit().putLong(PREF_INSTALL_TIME, now - 4 * days).commit()
        rating.onCreate()
        Rating.CREATE_TIME = now - TimeUnit.MINUTES.toMillis(3)
        fun answer(vararg buttons: Int) {
            // The postponement is cleared before each round so that every round shows the dialog.
            prefs.edit().remove(PREF_RATE_LATER).commit()
            rating.onStart()
            buttons.forEach { latestDialog().click(it) }
        }

        // Positive then negative stores now, so the usual wait after a later answer applies.
        answer(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
        assertAbout(now, prefs.getLong(PREF_RATE_LATER, -1))
        // A neutral answer on the first dialog stores a time 220 hours ahead, which lengthens the
        // wait.
        answer(AlertDialog.BUTTON_NEUTRAL)
        assertAbout(now + 220 * hours, prefs.getLong(PREF_RATE_LATER, -1))
        // Negative then positive stores a time 30 days ahead and opens a mail chooser.
        answer(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)
        assertAbout(now + 30 * days, prefs.getLong(PREF_RATE_LATER, -1))
        val mail = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, mail.action)
        assertTrue(mail.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString!!.startsWith("mailto:support@mail.example"))
        // Positive then neutral sets the never flag.
        answer(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL)
        assertTrue(prefs.getBoolean(PREF_RATE_NEVER, false))
    }

    @Test
    fun playReviewIsRequestedWhenTheDialogIsNotDue() {
        val rating = Rating(Robolectric.buildActivity(PromoCardActivity::class.java).setup().get())
        val now = System.currentTimeMillis()
        // The never flag keeps the dialog from being due, so onStart asks for an in-app review
        // instead.
        prefs.edit().putLong(PREF_INSTALL_TIME, now - 8 * days).putBoolean(PREF_RATE_NEVER, true).commit()
        rating.onCreate()
        Rating.CREATE_TIME = now - TimeUnit.MINUTES.toMillis(3)
        fun logged(message: String) = ShadowLog.getLogsForTag("PKMN").count { it.msg == message }

        rating.onStart()
        // Under Robolectric the review request does not succeed, and the failure leaves
        // PREF_RATE_LATER_PS unset.
        idleUntil { logged("Rating: request success false") == 1 }
        assertEquals(-1, prefs.getLong(PREF_RATE_LATER_PS, -1))
        prefs.edit().putLong(PREF_RATE_LATER_PS, now - 6 * days).commit()
        rating.onStart()
        // After PREF_RATE_LATER_PS is set six days back, exactly one "request flow" line is
        // expected across both starts.
        assertEquals(1, logged("Rating: request flow"))
    }

    @Test
    fun promoCardClosesWithEitherButton() {
        // Both the close button and the floating button must finish the promo screen.
        listOf(R.id.close, R.id.fab).forEach {
            val promo = Robolectric.buildActivity(PromoCardActivity::class.java).setup().get()
            promo.findViewById<View>(it).performClick()
            assertTrue(promo.isFinishing)
        }
    }
}
