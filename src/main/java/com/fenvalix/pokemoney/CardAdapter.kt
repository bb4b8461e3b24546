/*
 * Shows a list of card ids in a RecyclerView and lets the user narrow it by name through its
 * Filter. Card details are looked up in Storage each time a row is bound or tapped. The
 * constructor sorts the ids once into items, which stays the full list, and copies them into
 * itemsFiltered. Rows, positions and getItem all read itemsFiltered, and the filter rebuilds it
 * from items. Tapping a row opens a dialog to change the quantity, save or delete the card, see
 * its image and web page, or open PriceActivity or CardActivity with the card. Saving calls back
 * into MainActivity, so the adapter must be built with that activity.
 */
package com.fenvalix.pokemoney

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.fenvalix.pokemoney.domain.Card
import java.util.Locale

/**
 * items holds card ids, not display text. The save path casts context to MainActivity, so any
 * other activity here makes those casts throw.
 */
class CardAdapter(val context: AppCompatActivity, items: List<String>) : RecyclerView.Adapter<CardAdapter.ViewHolder>(), Filterable {

    /**
     * Full sorted list of ids. The filter always searches this list, never itemsFiltered, so
     * clearing a search brings back every card.
     */
    private val items = ArrayList<String>()
    /**
     * Ids currently shown; position n in the RecyclerView is itemsFiltered[n].
     */
    val itemsFiltered = mutableListOf<String>()

    private val storage = Storage(context)

    init {
        // SORT_AZ orders by display name; any other setting orders by price.
        if (Settings.getSortOrder(context) == SORT_AZ) {
            this.items.addAll(items.sortedBy { Card.getDisplayName(it ) })
        } else {
            // Comparing o2 before o1 puts the highest price first, so prices 5, 12 and 3 give the
            // order 12, 5, 3.
            this.items.addAll(items.sortedWith { o1, o2 ->
                compareValues(
                    storage.getCardById(o2).price,
                    storage.getCardById(o1).price
                )
            })
        }
        itemsFiltered.addAll(this.items)
    }

    private val inflator = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflator.inflate(R.layout.item_card, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The card is read from storage on every bind, so a saved change shows after
        // notifyDataSetChanged without changing the id list.
        val item = itemsFiltered[position]
        val card = storage.getCardById(item)
        holder.name.text = Card.getDisplayName(card.id)
        // A quantity of 3 shows "3x"; a quantity of one or less shows nothing.
        holder.quantity.text = if (card.quantity > 1) "${card.quantity}x" else ""
        holder.price.text = formatPrice(card.price)
    }

    override fun getItemCount(): Int {
        return itemsFiltered.size
    }

    /**
     * The index is a position in the filtered list, not in items.
     */
    fun getItem(id: Int): String = itemsFiltered[id]

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        var name: TextView = itemView.findViewById(R.id.name)
        var price: TextView = itemView.findViewById(R.id.price)
        var quantity: TextView = itemView.findViewById(R.id.quantity)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is read at tap time, so it matches the current filtered list.
            val card = storage.getCardById(itemsFiltered[adapterPosition])
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val container = inflater.inflate(R.layout.dialog_card, null)
            val quantityView = container.findViewById<AppCompatEditText>(R.id.quantity)

            // The plus and minus icons change the in-memory card and echo the new count; nothing
            // is stored until Save.
            container.findViewById<TextInputLayout>(R.id.quantity_input)
                .setEndIconOnClickListener {
                    card.incQuantity()
                    quantityView.setText(card.quantity.toString())
                }

            container.findViewById<TextInputLayout>(R.id.quantity_input)
                .setStartIconOnClickListener {
                    card.decQuantity()
                    quantityView.setText(card.quantity.toString())
                }

            container.findViewById<TextView>(R.id.card_name).text = card.displayName
            container.findViewById<TextView>(R.id.card_price).text = card.displayPrice
            container.findViewById<TextView>(R.id.card_time).text =
                card.getDisplayUpdateTime(context)
            Log.i(TAG, "IMAGEURL ${card.imageUrl}")
            val webview = container.findViewById<WebView>(R.id.webview)

            // The web view stays hidden unless the card has an image URL and a network is
            // available.
            webview.visibility = View.GONE
            if (card.imageUrl != null) {
                val url = "https:${card.imageUrl}"
                Glide.with(context)
                    .load(url)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .error(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.pokeball
                        )
                    )
                    .into(container.findViewById<ImageView>(R.id.card_image))
                if (webview.isNetworkAvailable(context)) {
                    webview.initAll()
                    webview.visibility = View.VISIBLE
                    val lang = Locale.getDefault()
                    // The page is the locale's version of the card page, with the card id appended
                    // to the prefix.
                    val url = getServerLocaleUrl(lang, SERVER_CARD_PREFIX)
                    webview.loadUrl("${url}${card.id}")
                    // Once the page finishes, the scripts remove the site's header, filter toggle
                    // and back-to-top elements, scroll to the main content, drop its side padding,
                    // widen .col-8 to full width and clear the body background. Each string goes
                    // to evaluateJavascript on its own.
                    webview.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView, url: String) {
                            webview.runScript(
                                "var element = document.getElementById('header');\n" +
                                        "element.parentNode.removeChild(element);",

                                "document.getElementById('mainContent').scrollIntoView();",
                                "document.getElementById('mainContent').parentNode.style.paddingLeft = '0px';",
                                "document.getElementById('mainContent').parentNode.style.paddingRight = '0px';",
                                "element = document.getElementById('filterToggle');\n",
                                        "element.parentNode.removeChild(element);",
                                "element = document.getElementById('backToTop');\n",
                                        "element.parentNode.removeChild(element);",
                                "document.querySelector('.col-8').style.flexBasis = '100%';\n",
                                "document.querySelector('.col-8').style.maxWidth = '100%';\n",
                                "document.body.style.background = 'transparent';\n"
                            )
                        }
                    }
                }
            }

            // The field starts at the stored quantity; edits to it are read only when Save is
            // pressed.
            quantityView.setText(card.quantity.toString())

            val builder = MaterialAlertDialogBuilder(context)
                .setView(container)

            // show() returns the dialog, which is kept so the detail, image, trade and web view
            // handlers below can dismiss it after starting an activity.
            val dialog = builder.setPositiveButton(R.string.action_save) { dialog, buttonId ->
                try {
                    // The typed text overrides any icon changes. Text that is not an integer
                    // throws, and the empty catch closes the dialog without saving.
                    card.quantity = quantityView.text.toString().toInt()
                    // A quantity of zero asks for confirmation in a second dialog; confirming
                    // deletes the card from storage and drops its id from both lists.
                    if (card.quantity == 0) {
                        MaterialAlertDialogBuilder(context)
                            .setTitle(R.string.dialog_general_assurance)
                            .setMessage(context.getString(R.string.action_delete) + " '" + card.name + "'?")
                            .setNegativeButton(R.string.action_cancel, null)
                            .setPositiveButton(R.string.action_delete) { dialog, buttonId ->
                                Storage(context).deleteCard(card.id)
                                items.remove(card.id)
                                itemsFiltered.remove(card.id)
                                notifyDataSetChanged()
                                // The screen's adapter was replaced when Save refreshed it.
                                (context as MainActivity).refreshCards()
                            }
                            .show()
                    } else {
                        Storage(context).saveCard(card)
                    }
                    // This runs in both branches straight away, before any delete confirmation is
                    // answered.
                    notifyDataSetChanged()
                    (context as MainActivity).refreshCards()

                } catch (e: Exception) {
                }
            }
                .setNegativeButton(R.string.action_cancel) { dialog, buttonId ->

                }
                .show()
            // The detail button, the image and the web view all open PriceActivity in detail mode,
            // passing the card as both trade card and card.
            container.findViewById<View>(R.id.action_detail).setOnClickListener {
               context.startActivity(Intent(context, PriceActivity::class.java).apply {
                   putExtra(EXTRA_CARD_MODE, EXTRA_CARD_MODE_DETAIL)
                   putExtra(EXTRA_TRADE_CARD, card)
                   putExtra(EXTRA_CARD, card)
               })
                dialog.dismiss()
            }

            container.findViewById<View>(R.id.card_image).setOnClickListener {
                context.startActivity(Intent(context, PriceActivity::class.java).apply {
                    putExtra(EXTRA_CARD_MODE, EXTRA_CARD_MODE_DETAIL)
                    putExtra(EXTRA_TRADE_CARD, card)
                    putExtra(EXTRA_CARD, card)
                })
                dialog.dismiss()
            }

            // Trade opens CardActivity with only the trade card extra.
            container.findViewById<View>(R.id.action_trade).setOnClickListener {
                context.startActivity(Intent(context, CardActivity::class.java).apply {
                    putExtra(EXTRA_TRADE_CARD, card)
                })
                dialog.dismiss()
            }

            // Returning true consumes every touch, so the page cannot be scrolled or tapped inside
            // the dialog; any touch opens the detail screen instead.
            webview.setOnTouchListener { v, event ->
                context.startActivity(Intent(context, PriceActivity::class.java).apply {
                    putExtra(EXTRA_CARD_MODE, EXTRA_CARD_MODE_DETAIL)
                    putExtra(EXTRA_TRADE_CARD, card)
                    putExtra(EXTRA_CARD, card)
                })
                dialog.dismiss()
                true
            }

        }

    }

    private val cardFilter = object : Filter() {
        // A null constraint returns items itself. Otherwise names are matched case-insensitively
        // as substrings, so "chu" keeps any card whose display name contains "Chu".
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = if (constraint == null) {
                FilterResults().apply {
                    values = items
                }
            }  else {
                val filteredList = items.filter {
                    Card.getDisplayName(it).contains(constraint, ignoreCase = true)
                }
                FilterResults().apply {
                    values = ArrayList<String>(filteredList)
                }
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Both branches of performFiltering produce an ArrayList, so this check passes for any
            // real result; a null result leaves the list unchanged.
            if (results?.values is ArrayList<*>) {
                itemsFiltered.clear()
                itemsFiltered.addAll(results.values as List<String>)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The same Filter instance is returned on every call.
     */
    override fun getFilter(): Filter {
        return cardFilter
    }
}
