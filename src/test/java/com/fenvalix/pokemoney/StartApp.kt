package com.fenvalix.pokemoney

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: starts MainActivity as the launcher would, with the app's own classes
 * under Robolectric, and prints what the collection screen shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Title: " + activity.supportActionBar?.title)
        val tutorial = activity.findViewById<TextView>(R.id.tutorial)
        if (tutorial.visibility == View.VISIBLE) println("Tutorial: " + tutorial.text)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(listOf(R.id.name, R.id.quantity, R.id.price).joinToString("  ") { row.findViewById<TextView>(it).text })
        }
    }
}
