package com.fenvalix.pokemoney

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.fenvalix.pokemoney.domain.Card
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionTest {

    @Test
    fun storedCardsShowAsRowsWithTheTotalInTheTitle() {
        val storage = Storage(RuntimeEnvironment.getApplication())
        storage.saveCard(Card("Sets/Pikachu-V", "Pikachu", "SWSH123", 12.5f, quantity = 3))
        storage.saveCard(Card("Sets/Mew", "Mew", "", 2f, quality = 4))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val list = activity.findViewById<RecyclerView>(R.id.list)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.map {
            listOf(R.id.name, R.id.quantity, R.id.price).map { id -> it.findViewById<TextView>(id).text.toString() }
        }
        assertEquals(listOf(listOf("Mew", "", "2,00 €"), listOf("Pikachu V", "3x", "12,50 €")), rows)
        assertEquals("39,10 €", activity.supportActionBar?.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tutorial).visibility)
    }
}
