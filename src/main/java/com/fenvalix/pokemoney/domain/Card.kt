/*
 * Card holds one collection entry: server id, name, optional code, price with its fetch time,
 * quantity, quality and optional image. Instance members derive display text and decide when the
 * price is stale. The companion maps ids to and from locale-specific server URLs, and turns a card
 * into one delimited line and back. import expects exactly the field order export writes.
 */
package com.fenvalix.pokemoney.domain

import android.content.Context
import android.util.Log
import com.fenvalix.pokemoney.DELIMITER
import com.fenvalix.pokemoney.MAX_QUALITY
import com.fenvalix.pokemoney.PRICE_FORMAT
import com.fenvalix.pokemoney.SERVER_CARD_PREFIX
import com.fenvalix.pokemoney.TAG
import com.fenvalix.pokemoney.getServerLocaleUrl
import com.fenvalix.pokemoney.getTimeAgo
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.TimeUnit

data class Card(val id: String, val name: String, val code: String?, var price: Float, var timestamp: Long = -1L,
                var quantity: Int = 1,
                var quality: Int = MAX_QUALITY,
                var imageUrl: String? = null
) : Serializable {

    /**
     * The id is empty, the price is 0 and the timestamp keeps its default of -1, so timeToRefresh
     * returns true until a price is fetched.
     */
    constructor(name: String, code: String?) : this("", name, code, 0f)

    // Refresh when the price was never fetched or is older than two days
    fun timeToRefresh() : Boolean {
        return timestamp < 0 || System.currentTimeMillis() - timestamp > TimeUnit.DAYS.toMillis(2)
    }

    fun getDisplayUpdateTime(context: Context) : String {
        return getTimeAgo(timestamp, context).toString()
    }

    fun incQuantity() {
        // The quantity stays within 0..99, so incQuantity at 99 leaves it at 99.
        quantity = (quantity + 1).coerceAtLeast(0).coerceAtMost(99)
    }

    fun decQuantity() {
        quantity = (quantity - 1).coerceAtLeast(0).coerceAtMost(99)
    }

    val displayName: String
        get() {
            return getDisplayName(id)
        }

    val displayPrice: String
        get() {
            return "${PRICE_FORMAT.format(price)} €"
        }

    companion object {

        private fun getLastIdSegment(id: String) =
            if (id.contains("/")) id.split("/").last()
            else id

        fun getDisplayName(id: String): String {
            val simpleName = getLastIdSegment(id).replace('-', ' ')
            // The query part is cut only when '?' sits past index 2; for example,
            // "set/pikachu-v?x=1" becomes "pikachu v".
            return if (simpleName.indexOf('?') > 2) simpleName.substringBefore('?') else simpleName
        }

        fun getUrlFromId(id: String): String {
            return "${getServerLocaleUrl(Locale.getDefault(), SERVER_CARD_PREFIX)}$id"
        }

        fun getIdFromUrl(url: String): String {
            // This reverses getUrlFromId only under the same default locale; a URL with another
            // prefix is returned unchanged.
            return url.removePrefix(getServerLocaleUrl(Locale.getDefault(), SERVER_CARD_PREFIX))
        }

        // All eight fields joined with '~', in constructor order
        fun export(card: Card): String {
            return "${card.id}$DELIMITER${card.name}$DELIMITER${card.code}$DELIMITER${card.price}$DELIMITER${card.timestamp}$DELIMITER${card.quantity}$DELIMITER${card.quality}$DELIMITER${card.imageUrl}"
        }

        fun import(cardString: String): Card? {
            val chunks = cardString.split(DELIMITER)
            // Any other field count gives null, for example when a name contains the delimiter.
            if ( chunks.size == 8 ) {
                try {
                    // export writes a missing code or image as the text "null".
                    return Card(chunks[0], chunks[1], chunks[2].takeUnless { it == "null" },
                        chunks[3].toFloat(),
                        chunks[4].toLong(),
                        chunks[5].toInt(),
                        chunks[6].toInt(),
                        chunks[7].takeUnless { it == "null" }
                    )
                } catch (e: Exception) {
                    // A number that fails to parse is logged, and the line yields null instead of
                    // throwing.
                    Log.e(TAG, "ERROR", e)
                    return null
                }
            } else {
                return null
            }
        }
    }

}
