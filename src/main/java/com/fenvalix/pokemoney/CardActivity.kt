/*
 * Collects a card name and a code split into prefix and suffix fields. The name field's end icon
 * opens ScanActivity in name mode and the suffix field's end icon opens it in code mode.
 * onActivityResult writes the scanned text into the name field, or into both code fields. The
 * floating button checks the name, joins the code parts and starts PriceActivity with the Card, an
 * add or trade mode, and this activity's trade card passed on when its intent has one.
 */
package com.fenvalix.pokemoney

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputLayout
import com.fenvalix.pokemoney.domain.Card

/**
 * Takes a card's name and code, typed or scanned, and looks its price up in PriceActivity. Opened
 * with a "trade_card", the new card is priced against that one.
 */
class CardActivity : AppCompatActivity() {

    /**
     * Both scans share one request code, so this field alone tells onActivityResult which fields
     * the result belongs to.
     */
    private var scanMode = ScanActivity.ScanMode.NAME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card)

        val nameInput = findViewById<TextInputLayout>(R.id.cardNameInput)
        nameInput.setEndIconOnClickListener { scan(ScanActivity.ScanMode.NAME) }
        findViewById<TextInputLayout>(R.id.cardCodeSuffix).setEndIconOnClickListener { scan(ScanActivity.ScanMode.CODE) }

        findViewById<View>(R.id.fab).setOnClickListener {
            // Trimming makes a name of only spaces count as empty, which shows the error and
            // starts nothing.
            val name = nameInput.editText?.text.toString().trim()
            if (name.isEmpty()) {
                nameInput.error = getString(R.string.card_name)
                return@setOnClickListener
            }
            nameInput.error = null
            // The parts are joined with no separator, so "SWSH" and "123" give "SWSH123", and an
            // empty prefix with "8" gives "8".
            val code = findViewById<EditText>(R.id.cardCodePrefixInput).text.toString().trim() +
                    findViewById<EditText>(R.id.cardCodeSuffixInput).text.toString().trim()
            val tradeCard = intent.getSerializableExtra(EXTRA_TRADE_CARD)
            startActivity(Intent(this, PriceActivity::class.java).apply {
                putExtra(EXTRA_CARD, Card(name, code))
                // The mode follows only from whether the trade extra is present.
                putExtra(EXTRA_CARD_MODE, if (tradeCard != null) EXTRA_CARD_MODE_TRADE else EXTRA_CARD_MODE_ADD)
                tradeCard?.let { putExtra(EXTRA_TRADE_CARD, it) }
            })
        }
    }

    private fun scan(mode: ScanActivity.ScanMode) {
        scanMode = mode
        startActivityForResult(Intent(this, ScanActivity::class.java).putExtra(ScanActivity.EXTRA_MODE, mode.name),
            ScanActivity.RESULT_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = data?.getStringExtra(ScanActivity.EXTRA_RESULT)
        // Cancelled scans, other request codes and results without the extra leave every field
        // unchanged.
        if (requestCode != ScanActivity.RESULT_CODE || resultCode != Activity.RESULT_OK || result == null) return
        if (scanMode == ScanActivity.ScanMode.NAME) {
            findViewById<TextInputLayout>(R.id.cardNameInput).editText?.setText(result)
        } else {
            // "SWSH123" fills "SWSH" and "123"; a bare number leaves the prefix empty.
            val parts = codePartsPattern.find(result) ?: return
            // Without a pattern match the early return above keeps both fields' old text.
            findViewById<EditText>(R.id.cardCodePrefixInput).setText(parts.groupValues[1])
            findViewById<EditText>(R.id.cardCodeSuffixInput).setText(parts.groupValues[2])
        }
    }
}
