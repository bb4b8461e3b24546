/*
 * Hosts a ScanFragment in R.id.container and turns the text it reports into one result Intent for
 * the caller. The scan mode comes from the EXTRA_MODE string extra. onText sends live text back to
 * the fragment for display. onResult returns any non-null text at once when forceFinish is set.
 * Otherwise, in NAME mode it matches the text against the POKEMON, TRAINER and ENERGY names and
 * the JP_DICT keys, and in CODE mode against cardCodeValid. A match goes back to the caller under
 * EXTRA_RESULT with RESULT_OK.
 */
package com.fenvalix.pokemoney

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class ScanActivity : AppCompatActivity() {

    var result: String? = null

    /**
     * Sets a result and closes only for non-null input, so a null value leaves the scanner running
     * with no result set.
     */
    private fun finish(scanResult: String?) {
        Log.i(TAG, "Set Result '$scanResult'")
        if (scanResult != null) {
            val data = Intent(SCAN_ACTION).apply {
                putExtra(EXTRA_RESULT, scanResult)
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // A missing extra gives NAME, but a string that names no ScanMode constant makes valueOf
        // throw IllegalArgumentException.
        mode = intent.getStringExtra(EXTRA_MODE)?.let { ScanMode.valueOf(it) } ?: ScanMode.NAME

        // After recreation the restored fragment gets the listener.
        val fragment = supportFragmentManager.findFragmentById(R.id.container) as ScanFragment? ?: ScanFragment.newInstance(mode)
        // The listener is set on both a new and a restored fragment, because listeners are not
        // kept across recreation.
        fragment.setListener(object : ScanResultListener {
            override fun onText(result: String?) {
                fragment.updateText(result)
            }

            override fun onResult(result: String?, forceFinish: Boolean) {
                if (result != null) {
                    if (forceFinish) {
                        finish(result)
                    } else {
                        // The NAME checks run in order: exact first word, then a name at the start
                        // of the text or of a later word, then a JP_DICT lookup. None of them
                        // returns early.
                        when (mode) {
                            ScanMode.NAME -> {
                                // For "Pikachu V 60 HP" the first word is "Pikachu". Text without
                                // a space gives the whole string.
                                val firstWord = result.substringBefore(" ")
                                if ((POKEMON + TRAINER + ENERGY).contains(firstWord)) {
                                    finish(firstWord)
                                }

                                (POKEMON + TRAINER + ENERGY).forEach {
                                    // Case-insensitive, so "pikachu ex" matches a list entry
                                    // "Pikachu".
                                    if (result.toLowerCase().startsWith(it.toLowerCase())) {
                                        finish(it)
                                    }
                                    // The leading space limits this to a name that begins a later
                                    // word, so "Dark Pikachu" matches "Pikachu" through "
                                    // pikachu".
                                    if (result.toLowerCase().contains(" ${it.toLowerCase()}")) {
                                        finish(it)
                                    }
                                }

                                if (JP_DICT.keys.contains(result)) {
                                    finish(JP_DICT[result])
                                } else if (result.isNotEmpty() && JP_DICT.keys.contains(result.substring(1))) {
                                    finish(JP_DICT[result.substring(1)])
                                }
                            }
                            ScanMode.CODE -> {
                                // matches needs the whole string to fit the pattern, not just a
                                // part of it.
                                if (cardCodeValid.matches(result)) {
                                    finish(result)
                                }
                            }
                        }
                    }
                }
            }
        })

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it itself. commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitNow()
        }
    }

    /**
     * Set in onCreate before the listener is created, and read each time onResult runs.
     */
    private var mode: ScanMode = ScanMode.NAME

    enum class ScanMode {
        NAME, CODE
    }

    companion object {
        private const val STATE_SELECTED_MODEL = "selected_model"
        private const val OBJECT_DETECTION = "Object Detection"
        private const val TEXT_RECOGNITION_LATIN = "Text Recognition Latin"
        private const val TEXT_RECOGNITION_JAPANESE = "Text Recognition Japanese (Beta)"


        /**
         * Intent extra keys that the caller uses to pass the mode and read the scanned text.
         */
        const val EXTRA_RESULT = "result"
        const val EXTRA_MODE = "mode"
        const val RESULT_CODE = 1

        const val SCAN_ACTION = "com.fenvalix.pokemoney.ACTION_SCAN"
    }
}
