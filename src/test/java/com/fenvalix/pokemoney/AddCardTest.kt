/*
 * Robolectric tests of adding, detailing and trading a card. The tests click through MainActivity,
 * CardActivity and PriceActivity, feed a loaded product page into PriceActivity's WebView, and
 * check what Storage then holds. Further tests check price and image parsing from a page, repeated
 * add and remove in Storage, and the Card export and import round trip.
 */
package com.fenvalix.pokemoney

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.fenvalix.pokemoney.domain.Card
import com.fenvalix.pokemoney.server.ServerService
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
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

@RunWith(RobolectricTestRunner::class)
class AddCardTest {

    /**
     * A getter, so each use builds a fresh Storage over the application context and reads the
     * current stored state.
     */
    private val storage get() = Storage(app)

    /**
     * The collection's floating button opens CardActivity without a trade card, which makes the
     * lookup an add.
     */
    private fun cardActivityFromCollection(): CardActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fab).performClick()
        return next(main, CardActivity::class.java)
    }

    /**
     * Fills the name and both code parts, presses the button, and returns the PriceActivity it
     * opened.
     */
    private fun find(cardActivity: CardActivity, name: String, prefix: String, suffix: String): PriceActivity {
        cardActivity.findViewById<TextInputLayout>(R.id.cardNameInput).editText!!.setText(name)
        cardActivity.findViewById<EditText>(R.id.cardCodePrefixInput).setText(prefix)
        cardActivity.findViewById<EditText>(R.id.cardCodeSuffixInput).setText(suffix)
        cardActivity.findViewById<View>(R.id.fab).performClick()
        return next(cardActivity, PriceActivity::class.java)
    }

    /** Opens the card dialog of the collection's first row. */
    private fun cardDialog(): Pair<MainActivity, AlertDialog> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Needs at least one stored card so that row 0 exists.
        main.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        return main to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun addCardStoresTheProductWithItsPriceAndShowsItInTheCollection() {
        val price = find(cardActivityFromCollection(), "Pikachu", "SWSH", "123")
        val web = price.findViewById<WebView>(R.id.web)
        // The search joins the name and the combined code with "+", giving "Pikachu+SWSH123".
        assertEquals(PRODUCTS + "Search?searchString=Pikachu+SWSH123&mode=gallery", shadowOf(web).lastLoadedUrl)

        // With two prices on the page, the second one, 12,50 €, is the one shown.
        finishPage(web, PRODUCTS + "Singles/Base-Set/Pikachu", page("1,00 €", "12,50 €"))
        assertEquals("12,50 €", price.findViewById<TextView>(R.id.price).text.toString())
        assertEquals(View.VISIBLE, price.findViewById<View>(R.id.fab).visibility)

        price.findViewById<View>(R.id.fab).performClick()
        val card = storage.getCardById("Singles/Base-Set/Pikachu")
        // The id comes from the product page path, and a newly added card starts at quantity 1.
        assertEquals(listOf("Pikachu", "SWSH123", 12.5f, 1), listOf(card.name, card.code, card.price, card.quantity))
        val main = next(price, MainActivity::class.java)
        assertEquals("12,50 €", main.supportActionBar?.title)
        val row = main.findViewById<RecyclerView>(R.id.list).getChildAt(0)
        assertEquals("Pikachu", row.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun anEmptyNameStartsNothing() {
        val cardActivity = cardActivityFromCollection()
        cardActivity.findViewById<View>(R.id.fab).performClick()
        assertNull(shadowOf(cardActivity).nextStartedActivity)
        assertEquals(cardActivity.getString(R.string.card_name), cardActivity.findViewById<TextInputLayout>(R.id.cardNameInput).error)
    }

    @Test
    fun detailStoresThePagePriceAndShowsTheDifference() {
        // A timestamp of 1 lets the later check prove the page refreshed it. Quantity 2 checks
        // that confirming the detail view keeps the quantity.
        storage.saveCard(Card("Singles/Base-Set/Pikachu", "Pikachu", "", 12.5f, 1L, quantity = 2))
        val (main, dialog) = cardDialog()
        dialog.findViewById<View>(R.id.action_detail)!!.performClick()
        val price = next(main, PriceActivity::class.java)
        val web = price.findViewById<WebView>(R.id.web)
        assertEquals(PRODUCTS + "Singles/Base-Set/Pikachu", shadowOf(web).lastLoadedUrl)

        finishPage(web, PRODUCTS + "Singles/Base-Set/Pikachu", page("1,00 €", "15,00 €", image = "//img.example/pikachu.jpg"))
        val card = storage.getCardById("Singles/Base-Set/Pikachu")
        assertEquals(listOf(15f, "//img.example/pikachu.jpg"), listOf(card.price, card.imageUrl))
        assertTrue(card.timestamp > 1L)
        val compare = price.findViewById<TextView>(R.id.price_compare)
        // The new page price minus the stored one gives 15,00 - 12,50 = +2,50.
        assertEquals("+2,50 €", compare.text.toString())
        assertEquals(View.VISIBLE, compare.visibility)
        assertEquals(price.getString(R.string.action_ok), (price.findViewById<View>(R.id.fab) as MaterialButton).text.toString())

        price.findViewById<View>(R.id.fab).performClick()
        assertEquals(2, storage.getCardById("Singles/Base-Set/Pikachu").quantity)
        next(price, MainActivity::class.java)
    }

    @Test
    fun detailHidesAZeroDifference() {
        // The stored price equals the page price, so the difference is zero and the compare view
        // is gone.
        storage.saveCard(Card("Singles/Base-Set/Pikachu", "Pikachu", "", 15f, 1L))
        val (main, dialog) = cardDialog()
        dialog.findViewById<View>(R.id.action_detail)!!.performClick()
        val price = next(main, PriceActivity::class.java)
        finishPage(price.findViewById(R.id.web), PRODUCTS + "Singles/Base-Set/Pikachu", page("1,00 €", "15,00 €"))
        assertEquals(View.GONE, price.findViewById<View>(R.id.price_compare).visibility)
    }

    @Test
    fun tradeStoresTheNewCardAndRemovesTheTradedOne() {
        storage.saveCard(Card("Singles/Base-Set/Pikachu", "Pikachu", "", 12.5f, 1L))
        val (main, dialog) = cardDialog()
        dialog.findViewById<View>(R.id.action_trade)!!.performClick()
        // The trade starts from the card dialog, so CardActivity carries the stored card. An empty
        // prefix and "8" make the code "8".
        val price = find(next(main, CardActivity::class.java), "Mew", "", "8")
        assertEquals("trade", price.intent.getStringExtra("mode"))
        val fab = price.findViewById<MaterialButton>(R.id.fab)
        assertEquals(price.getString(R.string.action_trade_card), fab.text.toString())
        assertEquals(R.drawable.ic_trade_24, shadowOf(fab.icon).createdFromResId)

        finishPage(price.findViewById(R.id.web), PRODUCTS + "Singles/Promo/Mew", page("1,00 €", "10,00 €"))
        val compare = price.findViewById<TextView>(R.id.price_compare)
        // The new card at 10,00 against the traded 12,50 gives -2,50, shown in the negative colour
        // with the falling icon.
        assertEquals("-2,50 €", compare.text.toString())
        assertEquals(color(price, R.color.negative), compare.currentTextColor)
        assertEquals(R.drawable.ic_trending_down_24, shadowOf(compare.compoundDrawablesRelative[0]).createdFromResId)

        fab.performClick()
        // After the trade only the new card remains, stored with the page price.
        assertEquals(setOf("Singles/Promo/Mew"), storage.getAllCards())
        assertEquals(10f, storage.getCardById("Singles/Promo/Mew").price)
    }

    @Test
    fun pricesAndImageAreReadFromThePage() {
        val url = PRODUCTS + "Singles/Base-Set/Pikachu"
        // A page with no price or one price gives null, and with three prices the second is taken.
        // "1.234,56 €" reads with a dot for thousands and a comma for decimals, giving 1234.56.
        assertNull(ServerService.getPriceFromHtml(url, page()).price)
        assertNull(ServerService.getPriceFromHtml(url, page("1,00 €")).price)
        assertEquals(12.5f, ServerService.getPriceFromHtml(url, page("1,00 €", "12,50 €", "3,00 €")).price)
        assertEquals(1234.56f, ServerService.getPriceFromHtml(url, page("1,00 €", "1.234,56 €")).price)
        assertEquals("//img.example/a.jpg", ServerService.getPriceFromHtml(url, page(image = "//img.example/a.jpg")).imageUrl)
        assertNull(ServerService.getPriceFromHtml(url, page()).imageUrl)
    }

    @Test
    fun addAndRemoveCountKnownIdsAndDropTheLast() {
        // A second add of a known id only raises the quantity and keeps the first name and price.
        // Each remove lowers the quantity by one, and removing the last copy deletes the card.
        storage.addCard(Card("a", "A", "", 1f))
        storage.addCard(Card("a", "Other", "", 9f))
        assertEquals(listOf("A", 1f, 2), storage.getCardById("a").let { listOf(it.name, it.price, it.quantity) })
        storage.removeCard("a")
        assertEquals(1, storage.getCardById("a").quantity)
        storage.removeCard("a")
        assertFalse(storage.hasCard("a"))
    }

    @Test
    fun exportedCardsImportBackAndBadLinesGiveNull() {
        // All eight fields survive export and import. Seven fields, or a price that is not a
        // number, make import return null.
        val card = Card("Sets/Mew", "Mew", "S12", 2.5f, 42L, 3, 4, "//img.example/m.jpg")
        assertEquals(card, Card.import(Card.export(card)))
        assertNull(Card.import("Sets/Mew~Mew~S12~2.5~42~3~4"))
        assertNull(Card.import("Sets/Mew~Mew~S12~cheap~42~3~4~null"))
    }
}
