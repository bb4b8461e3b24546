/*
 * Downloads card pages and scrapes a price and an image URL from their HTML to update stored
 * cards. refresh goes through every stored card id. For each card that is due, getCard fetches the
 * page on the IO dispatcher through one shared OkHttp client and passes the text to
 * getPriceFromHtml. The values found are written to the card, which is then saved with a new
 * timestamp.
 */
package com.fenvalix.pokemoney.server

import android.content.Context
import android.util.Log
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.fenvalix.pokemoney.PRICE_FORMAT
import com.fenvalix.pokemoney.Storage
import com.fenvalix.pokemoney.TAG
import com.fenvalix.pokemoney.domain.Card
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request

class ServerService private constructor(private val context: Context) {


    private val client = run {
        // Cookies the server sets are kept in SharedPreferences, so later requests send them
        // again, even after the app restarts.
        val cookieJar: CookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
        OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build()
    }

    suspend fun getCard(url : String) : ServerResult {
        return withContext(Dispatchers.IO){
            val requestBuilder = Request.Builder()
            requestBuilder.url(url)
                    .header("User-Agent","Mozilla/5.0 (Windows NT 6.1; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/86.0.4240.183 Safari/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                    .header("Accept-Language", "en,en-US;q=0.9,en-DE;q=0.8")
                    .header("Cache-Control", "max-age=0")
                    .header("Origin", "https://www.cardmarket.com")
            val request = requestBuilder.build()

            Log.i(TAG, "Request ${request}")
            Log.i(TAG, "Request ${request.body}")

            try {
                // An error status throws, so refresh skips the card; an empty or missing body
                // gives a result with both fields null.
                client.newCall(request).execute().let { response ->
                    Log.i(TAG, "Response ${response}")
                    Log.i(TAG, "Response ${response.body} ${response.message} ${response.code}")
                    // A non-2xx status becomes an IOException, which the catch below logs and
                    // rethrows to the caller.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    getPriceFromHtml(url, response.body?.string() ?: "")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Connect " + url, e)
                throw e
            }

        }

    }

    suspend fun refresh() {

        val storage = Storage(context)
        val cardIds = storage.getAllCards()
        return withContext(Dispatchers.IO) {
            var i = 0
            for (cardId in cardIds) {
                val card = storage.getCardById(cardId)
                // Cards that are not due are only logged. A card whose fetch fails is logged and
                // skipped, with no pause, and it does not count toward the limit.
                if (card.timeToRefresh()) {
                    try {
                        val url = Card.getUrlFromId(cardId)
                        Log.i(TAG, "Refresh ${card.name} $url")
                        val result = getCard(url)
                        // Only values that were actually found replace the stored ones, but the
                        // timestamp moves on even when the page gave neither.
                        result.price?.let { card.price = it }
                        result.imageUrl?.let { card.imageUrl = it }
                        card.timestamp = System.currentTimeMillis()
                        storage.saveCard(card)

                        // at most a few cards per run, with a random pause between requests
                        i++
                        if (i > 10) return@withContext
                        // The limit check comes after the save, so the eleventh refreshed card is
                        // stored and the loop then ends without pausing. Other pauses last 2000 to
                        // 5999 ms.
                        val millis: Long = Random.nextLong(2000, 6000)
                        delay(millis)
                    } catch (e: Exception) {
                        Log.e(TAG, "Cannot refresh ${card.name}", e)
                    }
                } else {
                    Log.i(TAG, "Refresh ${card.name} NOT NEED")
                }
            }
        }
    }

    companion object {

        @Volatile
        private var instance: ServerService? = null
        /**
         * The volatile field lets the fast path skip the lock, and the second check stops two
         * threads from each building an instance. The context from the first call is the one kept.
         */
        fun getInstance(context: Context) =
                instance ?: synchronized(this) {
                    instance ?: ServerService(context).also { instance = it }
                }

        /**
         * Matches amounts such as "1.234,56 €", with an optional dot for thousands and a comma
         * before two decimals. Group 1 holds the number without the euro sign.
         */
        val pricePattern = "(\\d{0,3}\\.?\\d{1,10}\\,\\d{2}) €".toRegex()

        /**
         * In this raw string each \\" matches a backslash followed by a quote. Group 1 runs from
         * the first "//" after two such slide markers up to the first "jpg", so the URL has no
         * scheme.
         */
        val imagePattern = """\\"slide\\".*?\\"slide\\".*?src=.*?(\/\/.*?jpg)""".toRegex(RegexOption.MULTILINE)


        fun getPriceFromHtml(url:String, html : String) : ServerResult {
            val result = ServerResult()

            Log.i(TAG, "Get card " + Card.getDisplayName(Card.getIdFromUrl(url)))
            var price: String? = null
            var i = 0
            val priceResults = pricePattern.findAll(html)
            val matches = priceResults.iterator()
            // For example, matches "5,00 €", "2,50 €" and "3,10 €" give "2,50". The first match is
            // ignored, and later ones never replace the second.
            while (matches.hasNext()) {
                val match = matches.next()
                // the first price match on the page is skipped
                if (i > 0) {
                    if (price == null) {
                        price = match.groups.get(1)?.value
                    }
                }
                i++
            }

            Log.i(TAG, "Price from sever $price")
            if (price != null) {
                result.price = PRICE_FORMAT.parse(price)?.toFloat()
                Log.i(TAG, "Price ${result.price}")
            }

            // Newlines become spaces because a dot in the pattern does not match line breaks, even
            // with MULTILINE.
            val imageResults = imagePattern.findAll(html.replace('\n', ' '))
            val first = imageResults.firstOrNull()

            if (first != null) {
                result.imageUrl = first.groups.get(1)?.value
                Log.i(TAG, "REGEXP Image ${result.imageUrl}")
            }

            return result
        }

    }

}
