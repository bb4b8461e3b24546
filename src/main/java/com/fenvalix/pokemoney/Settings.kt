package com.fenvalix.pokemoney

import android.content.Context
import android.preference.PreferenceManager

class Settings {

    companion object {
        fun setPro(context: Context, isPro: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pro", isPro).apply()
        }

        /**
         * Returns false until setPro has been called.
         */
        fun isPro(context: Context): Boolean = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pro", false)

        fun setSortOrder(context: Context, order: String) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sort", order).apply()
        }

        /**
         * The Elvis fallback covers the nullable platform return, so callers always get a non-null
         * String.
         */
        fun getSortOrder(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).getString("sort", "sort_az") ?: "sort_az"
    }


}
