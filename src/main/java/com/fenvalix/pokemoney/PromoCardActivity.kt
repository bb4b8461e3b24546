/*
 * Shows the promo card layout; both the close view and the FAB simply finish the activity, and
 * onStart adds nothing beyond the superclass call.
 */
package com.fenvalix.pokemoney

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

class PromoCardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promo_card)

        findViewById<View>(R.id.close).setOnClickListener { finish() }
        findViewById<View>(R.id.fab).setOnClickListener {

            finish()
        }
    }

    override fun onStart() {
        super.onStart()

    }

}
