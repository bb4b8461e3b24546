/*
 * Keeps a card collection in a private SharedPreferences file. Each card field is stored under a
 * key built by getKey, and a string set under CARDS_PREF indexes the card ids. saveCard and
 * deleteCard keep the fields and the index in step, while addCard and removeCard change the
 * quantity on top of them. The collection can be written line by line to a .pkmn file in a cache
 * subfolder, shared through a FileProvider URI, and read back from a stream using Card.export and
 * Card.import.
 */
package com.fenvalix.pokemoney

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import com.fenvalix.pokemoney.domain.Card

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Storage(val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(CARDS_PREF, Context.MODE_PRIVATE)

    /**
     * getKey("42", CARD_PREF_NAME) gives "<CARD_PREF_PREFIX>-42-<CARD_PREF_NAME>", so every field
     * of every card has its own key.
     */
    fun getKey(id: String, field: String) = "$CARD_PREF_PREFIX-$id-$field"

    fun getCardByUrl(url: String) = getCardById(Card.getIdFromUrl(url))

    fun hasCard(id: String) = getAllCards().contains(id)

    /**
     * Missing fields fall back to defaults: empty name and code, price 0, timestamp -1, quantity
     * 1, quality MAX_QUALITY and a null image URL. An unknown id therefore still yields a Card.
     */
    fun getCardById(id: String): Card {
        val name = prefs.getString(getKey(id, CARD_PREF_NAME), "")!!
        val code = prefs.getString(getKey(id, CARD_PREF_CODE), "")!!
        val price = prefs.getFloat(getKey(id, CARD_PREF_PRICE), 0F)
        val timestamp = prefs.getLong(getKey(id, CARD_PREF_TIMESTAMP), -1L)
        val quantity = prefs.getInt(getKey(id, CARD_PREF_QUANTITY), 1)
        val quality = prefs.getInt(getKey(id, CARD_PREF_QUALITY), MAX_QUALITY)
        val imageUrl = prefs.getString(getKey(id, CARD_PREF_IMAGE_URL), null)
        return Card(id, name, code, price, timestamp, quantity, quality, imageUrl)
    }

    fun saveCard(card: Card) {
        prefs.edit().also {
            it.putString(getKey(card.id, CARD_PREF_NAME), card.name)
            it.putString(getKey(card.id, CARD_PREF_CODE), card.code)
            it.putFloat(getKey(card.id, CARD_PREF_PRICE), card.price)
            it.putLong(getKey(card.id, CARD_PREF_TIMESTAMP), card.timestamp)
            it.putInt(getKey(card.id, CARD_PREF_QUANTITY), card.quantity)
            it.putInt(getKey(card.id, CARD_PREF_QUALITY), card.quality)
            it.putString(getKey(card.id, CARD_PREF_IMAGE_URL), card.imageUrl)
            it.apply()
        }

        // The set returned by getStringSet must not be modified, so it is copied into a mutable
        // set before the id is added and written back.
        val index = prefs.getStringSet(CARDS_PREF, HashSet())?.toMutableSet()
        index?.add(card.id)
        prefs.edit().putStringSet(CARDS_PREF, index).apply()
    }

    fun addCard(card: Card) {
        // A known id loads the stored card and adds 1 to its quantity, for example 2 to 3, and
        // ignores the other fields of the passed card. A new id is saved as given.
        val index = prefs.getStringSet(CARDS_PREF, HashSet())?.toMutableSet() ?: return
        val card = if (index.contains(card.id)) {
            getCardById(card.id).apply {
                quantity += 1
            }
        } else {
           card
        }
        saveCard(card)
    }

    fun removeCard(id: String) {
        val card = getCardById(id)
        // Quantity 1 drops to 0 and the card is deleted. An unknown id reads the default quantity
        // 1, so it also goes through deleteCard.
        card.quantity -= 1
        if ( card.quantity < 1) {
            deleteCard(id)
        } else {
            saveCard(card)
        }
    }

    fun deleteCard(id: String) {
        // Removes every field key that saveCard writes, and the index entry after that.
        prefs.edit().also {
            it.remove(getKey(id, CARD_PREF_NAME))
            it.remove(getKey(id, CARD_PREF_CODE))
            it.remove(getKey(id, CARD_PREF_PRICE))
            it.remove(getKey(id, CARD_PREF_QUANTITY))
            it.remove(getKey(id, CARD_PREF_QUALITY))
            it.remove(getKey(id, CARD_PREF_IMAGE_URL))
            it.remove(getKey(id, CARD_PREF_TIMESTAMP))
            it.apply()
        }
        val index = prefs.getStringSet(CARDS_PREF, HashSet())?.toMutableSet()
        index?.remove(id)
        prefs.edit().putStringSet(CARDS_PREF, index).apply()
    }

    fun getAllCards(): Set<String> {
        return prefs.getStringSet(CARDS_PREF, HashSet())!!
    }

    /**
     * Each card adds price × quantity × quality/5, so price 10, quantity 2 and quality 4 add 10 ×
     * 2 × 0.8 = 16. The sum is taken in Double and then turned into Float.
     */
    fun getTotal(): Float = getAllCards().sumOf { id -> getCardById(id).let { it.price.toDouble() * it.quantity * (it.quality / 5F) } }.toFloat()

    /**
     * Lines that Card.import turns into null are skipped. An imported card replaces any stored
     * card with the same id instead of adding to its quantity. Reading runs on the caller's
     * dispatcher.
     */
    suspend fun importFromInputStream(input: InputStream?) {
        input?.bufferedReader()?.forEachLine {
            Log.i(TAG, "Import line $it")
            Card.import(it)?.let {
                Log.i(TAG, "Import card $it")
                saveCard(it)
            }
        }
    }

    /**
     * Runs on Dispatchers.IO. FileOutputStream truncates the file, so each export replaces the
     * previous one. Errors are logged, not thrown. The finally block flushes and closes the writer
     * even after a failure.
     */
    suspend fun exportToFile(context: Context, fileName: String) {
        withContext(Dispatchers.IO) {
            val file = getExportFile(context, fileName)

            Log.i(TAG, "Writing to $file")

            if (!file.exists()) {
                file.createNewFile()
            }

            var writer: BufferedWriter? = null
            try {
                writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file)))

                // Reads through a new Storage built from the passed context rather than through
                // this instance.
                val storage = Storage(context)
                storage.getAllCards().forEach {
                    Card.export(storage.getCardById(it)).also { Log.i(TAG, "Export $it") }.let { writer.write("$it\n") }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Error", ex)
            } finally {
                try {
                    writer?.let {
                        it.flush()
                        it.close()
                    }
                } catch (ex: IOException) {
                    Log.e(TAG, "Error", ex)
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun getExportFile(context: Context, fileName: String): File {
        // The file lives in a SHARE_DIR folder under cacheDir, and the folder is created if
        // needed.
        val exportPath = File(context.cacheDir, SHARE_DIR)
        if (!exportPath.exists()) {
            exportPath.mkdirs()
        }
        // The export and the share URI build the same path from fileName, so the URI points to the
        // file written by exportToFile.
        val file = File(exportPath, "$fileName.pkmn")
        if (!file.exists()) {
            file.createNewFile()
        }
        return file
    }

    /**
     * SHARE_PROVIDER must match the authority of a FileProvider declared in the manifest, and that
     * provider's paths must cover the cache folder. Otherwise getUriForFile throws.
     */
    @Throws(IOException::class)
    fun getUriForExportFile(context: Context, fileName: String): Uri = FileProvider.getUriForFile(
            context,
            SHARE_PROVIDER,
            getExportFile(context, fileName)
        ).also { Log.i(TAG, "FileProvider: Getting uri'$it'") }
}
