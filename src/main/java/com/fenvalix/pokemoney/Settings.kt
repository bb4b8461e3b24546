/*
 * Reads and writes two app settings in the default SharedPreferences. One is a "pro" flag that
 * defaults to false. The other is the sort order under PREF_SORT, which defaults to SORT_AZ.
 * Writes use apply, so they reach disk asynchronously.
 */
package com.fenvalix.pokemoney

import android.content.Context
import android.preference.PreferenceManager

class Settings {

    companion object {
        fun setPro(context: Context, isPro: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro", isPro).apply()
        }

        fun isPro(context: Context): Boolean = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro", false)

        fun setSortOrder(context: Context, order: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_SORT, order).apply()
        }

        /**
         * The elvis operator also falls back to SORT_AZ if a null was stored.
         */
        fun getSortOrder(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SORT, SORT_AZ) ?: SORT_AZ
    }


}
