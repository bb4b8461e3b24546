/*
 * Robolectric tests of MainActivity's collection screen: rows, the title total, the tutorial and
 * pull-to-refresh, the sort toggle kept in Settings, and search visibility and filtering. Further
 * tests cover export sharing, import from a view intent or the picker, unreadable files, quantity
 * editing in the card dialog, and the time, price and name formatters. Each test seeds Storage
 * before start builds the activity.
 */
package com.fenvalix.pokemoney

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenvalix.pokemoney.domain.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CollectionTest {

    /**
     * A getter, so each use reads the current stored state through a fresh Storage.
     */
    private val storage get() = Storage(app)

    /**
     * Builds and sets up MainActivity, optionally with an intent, and calls idleUntil() before
     * returning it.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idleUntil() }

    /**
     * Reduces each visible row, in child order, to its name, quantity and price texts.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.map {
        listOf(R.id.name, R.id.quantity, R.id.price).map { id -> it.findViewById<TextView>(id).text.toString() }
    }

    private fun menuItem(activity: MainActivity, id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    @Test
    fun storedCardsShowAsRowsWithTheTotalInTheTitle() {
        storage.saveCard(Card("Sets/Pikachu-V", "Pikachu", "SWSH123", 12.5f, quantity = 3))
        storage.saveCard(Card("Sets/Mew", "Mew", "", 2f, quality = 4))
        val activity = start()

        // The row name comes from the id, so "Sets/Pikachu-V" shows as "Pikachu V". A quantity of
        // 3 shows "3x" and a default card shows an empty quantity.
        assertEquals(listOf(listOf("Mew", "", "2,00 €"), listOf("Pikachu V", "3x", "12,50 €")), rows(activity.findViewById(R.id.list)))
        assertEquals("39,10 €", activity.supportActionBar?.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tutorial).visibility)
    }

    @Test
    fun anEmptyCollectionShowsTheTutorialAndPullToRefreshReloads() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tutorial).visibility)
        assertEquals("0 €", activity.supportActionBar?.title)

        storage.saveCard(Card("Sets/Mew", "Mew", "", 2f))
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // SwipeRefreshLayout offers no public way to fire its listener, so the private field is
        // read by reflection and onRefresh is called directly. The card saved after start appears
        // only after this refresh.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(listOf("Sets/Mew"), activity.adapter.itemsFiltered)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tutorial).visibility)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun sortTogglesBetweenNameAndPriceAndIsKept() {
        storage.saveCard(Card("Sets/Abra", "Abra", "", 1f))
        storage.saveCard(Card("Sets/Zapdos", "Zapdos", "", 9f))
        val activity = start()
        assertEquals(listOf("Sets/Abra", "Sets/Zapdos"), activity.adapter.itemsFiltered)
        assertEquals(R.drawable.ic_sort_by_alpha_24, shadowOf(menuItem(activity, R.id.action_sort).icon).createdFromResId)

        shadowOf(activity).clickMenuItem(R.id.action_sort)
        assertEquals("sort_price", Settings.getSortOrder(app))
        val sorted = start()
        assertEquals(listOf("Sets/Zapdos", "Sets/Abra"), sorted.adapter.itemsFiltered)
        assertEquals(R.drawable.ic_sort_price_24, shadowOf(menuItem(sorted, R.id.action_sort).icon).createdFromResId)

        shadowOf(sorted).clickMenuItem(R.id.action_sort)
        assertEquals("sort_az", Settings.getSortOrder(app))
    }

    @Test
    fun searchShowsWithMoreThanEightCardsAndFiltersByName() {
        ('A'..'H').forEach { storage.saveCard(Card("Sets/Card-$it", "$it", "", 1f)) }
        assertFalse(menuItem(start(), R.id.action_search).isVisible)

        storage.saveCard(Card("Sets/Pikachu", "Pikachu", "", 1f))
        val activity = start()
        val search = menuItem(activity, R.id.action_search)
        assertTrue(search.isVisible)
        (search.actionView as SearchView).setQuery("PIKA", false)
        idleUntil { activity.adapter.itemsFiltered == listOf("Sets/Pikachu") }
        (search.actionView as SearchView).setQuery("", false)
        idleUntil { activity.adapter.itemsFiltered.size == 9 }
    }

    @Test
    fun exportSharesTheFileAndImportRestoresIt() {
        storage.saveCard(Card("Sets/Mew", "Mew", "S12", 2.5f, 42L, 3, 4, null))
        storage.saveCard(Card("Sets/Abra", "Abra", "", 1f))
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_export)
        // Export starts the share later, so the test idles until an activity has been started.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://com.fenvalix.pokemoney.fileprovider/export/export.pkmn", uri.toString())
        val file = File(app.cacheDir, "export/export.pkmn")
        // A card built with defaults exports as "-1~1~5" in those fields, and a missing image is
        // written as the text "null".
        assertEquals(setOf("Sets/Mew~Mew~S12~2.5~42~3~4~null", "Sets/Abra~Abra~~1.0~-1~1~5~null"), file.readLines().toSet())

        storage.getAllCards().toList().forEach { storage.deleteCard(it) }
        // After the cards are deleted, a view intent on the exported file imports them. The
        // activity then finishes and starts a new MainActivity that lists both cards.
        val viewer = start(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        idleUntil { viewer.isFinishing }
        assertEquals(setOf("Sets/Mew", "Sets/Abra"), storage.getAllCards())
        // A missing image comes back missing, not as the text "null".
        assertEquals(Card("Sets/Mew", "Mew", "S12", 2.5f, 42L, 3, 4, null), storage.getCardById("Sets/Mew"))
        assertEquals(2, next(viewer, MainActivity::class.java).adapter.itemCount)
    }

    @Test
    fun importFromThePickerSkipsBadLines() {
        val file = File(app.cacheDir, "cards.pkmn")
        // The middle line is not a card and is skipped, while the two good lines are imported.
        file.writeText("Sets/Mew~Mew~S12~2.5~42~3~4~null\nnot a card\nSets/Abra~Abra~~1.0~-1~1~5~null\n")
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.action_import)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idleUntil { activity.isFinishing }
        assertEquals(setOf("Sets/Mew", "Sets/Abra"), storage.getAllCards())
        assertEquals(2, next(activity, MainActivity::class.java).adapter.itemCount)
    }

    @Test
    fun aFileThatCannotBeReadLeavesTheCollectionOpen() {
        // Exceptions escaping on this thread are collected instead of ending the test, and the
        // previous handler comes back in finally. A missing file from the picker or from a view
        // intent must cause none and must not finish the activity.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            val missing = Uri.fromFile(File(app.cacheDir, "missing.pkmn"))
            val activity = start()
            shadowOf(activity).clickMenuItem(R.id.action_import)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(missing))
            start(Intent(Intent.ACTION_VIEW, missing))
            assertEquals(listOf<Throwable>(), crashes)
            assertFalse(activity.isFinishing)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
    }

    @Test
    fun cardDialogChangesSavesAndDeletesTheQuantity() {
        // Abra sorts first by name and is three hours old, so its dialog shows "3h".
        storage.saveCard(Card("Sets/Abra", "Abra", "", 2f, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3)))
        storage.saveCard(Card("Sets/Mew", "Mew", "", 1f))
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        fun open(): AlertDialog {
            list.getChildAt(0).performClick()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        fun AlertDialog.click(button: Int) {
            getButton(button).performClick()
            idleUntil()
        }
        val dialog = open()
        assertEquals(listOf("Abra", "2,00 €", "3h"), listOf(R.id.card_name, R.id.card_price, R.id.card_time).map { dialog.findViewById<TextView>(it)!!.text.toString() })
        val quantity = dialog.findViewById<EditText>(R.id.quantity)!!
        // Starting from quantity 1, two end-icon clicks and one start-icon click give 1 → 3 → 2,
        // which the positive button saves.
        dialog.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)!!.performClick()
        dialog.findViewById<View>(com.google.android.material.R.id.text_input_end_icon)!!.performClick()
        dialog.findViewById<View>(com.google.android.material.R.id.text_input_start_icon)!!.performClick()
        assertEquals("2", quantity.text.toString())
        dialog.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, storage.getCardById("Sets/Abra").quantity)
        assertEquals(listOf(listOf("Abra", "2x", "2,00 €"), listOf("Mew", "", "1,00 €")), rows(list))

        // Text that is not a number leaves the stored quantity at 2.
        open().apply { findViewById<EditText>(R.id.quantity)!!.setText("two") }.click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(2, storage.getCardById("Sets/Abra").quantity)

        // Saving 0 opens a confirmation. The negative button keeps the card, while the positive
        // one deletes it and updates the list and the title.
        open().apply { findViewById<EditText>(R.id.quantity)!!.setText("0") }.click(AlertDialog.BUTTON_POSITIVE)
        (ShadowDialog.getLatestDialog() as AlertDialog).click(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(storage.hasCard("Sets/Abra"))
        open().apply { findViewById<EditText>(R.id.quantity)!!.setText("0") }.click(AlertDialog.BUTTON_POSITIVE)
        (ShadowDialog.getLatestDialog() as AlertDialog).click(AlertDialog.BUTTON_POSITIVE)
        assertFalse(storage.hasCard("Sets/Abra"))
        assertEquals(listOf("Sets/Mew"), activity.adapter.itemsFiltered)
        assertEquals("1,00 €", activity.supportActionBar?.title)
    }

    @Test
    fun timesPricesAndNamesAreFormatted() {
        val now = System.currentTimeMillis()
        // Elapsed times of 1 s, 125 s, 49 min, 3 h and 47 h show as "now", "2m", "49m", "3h" and
        // "1d". A time in the future or -1 gives null.
        assertEquals(listOf("now", "2m", "49m", "3h", "1d"), listOf(1000L, 125000L, 49 * 60000L, 3 * 3600000L, 47 * 3600000L).map { getTimeAgo(now - it, app) })
        assertNull(getTimeAgo(now + 60000L, app))
        assertNull(getTimeAgo(-1L, app))
        // Prices use a dot for thousands, a comma for decimals and a trailing euro sign. The plus
        // form signs nonzero values and leaves zero unsigned.
        assertEquals("1.234,50 €", formatPrice(1234.5f))
        assertEquals(listOf("+3,20 €", "-3,20 €", "0,00 €"), listOf(3.2f, -3.2f, 0f).map { formatPricePlus(it) })
        // The path up to the last slash is dropped and hyphens become spaces. A "?lang=en" suffix
        // is removed, while "ab?c" is kept whole.
        assertEquals(listOf("Pikachu V", "Pikachu V", "ab?c"), listOf("Singles/Set/Pikachu-V", "Pikachu-V?lang=en", "ab?c").map { Card.getDisplayName(it) })
    }
}
