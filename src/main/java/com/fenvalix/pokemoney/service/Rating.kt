/*
 * Decides when to ask the user to rate the app and shows the prompt, choosing between a custom
 * dialog chain and the Play in-app review flow. An Activity creates it, calls onCreate to record
 * first use and install time, then calls onStart, which only prompts once two minutes have passed
 * since the process-wide creation time. Each decision rests on timestamps and flags in default
 * shared preferences, and dialog answers write them back: rated, never, later, disliked or
 * cancelled. Those stored values delay or block later prompts, so a prompt's outcome feeds the
 * next check.
 */
package com.fenvalix.pokemoney.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewManagerFactory
import com.fenvalix.pokemoney.R

import java.util.Date
import java.util.concurrent.TimeUnit

class Rating(val context: Activity) {

    val SUPPORT_EMAIL = "support@mail.example"

    /**
     * CREATE_TIME lives in the companion, so every Rating instance in the process shares it, and
     * -1 means not yet set.
     */
    companion object {
        var CREATE_TIME: Long = -1
    }

    /**
     * Sets CREATE_TIME only once per process, so recreating the Activity does not restart the
     * two-minute wait. The first-use mark and the install time are written only when absent.
     */
    fun onCreate() {
        if (CREATE_TIME == -1L) {
            CREATE_TIME = System.currentTimeMillis()
        }

        show(PREF_FIRST_USE)
        setInstallTime(System.currentTimeMillis())
    }

    fun onStart() {
        Log.i(RATING_LOG_TAG, "Rating: onStart " + (System.currentTimeMillis() - CREATE_TIME))
        // Requires more than 120000 ms (two minutes) since CREATE_TIME. The -1 check skips
        // prompting when onCreate has not run in this process.
        if (CREATE_TIME != -1L && System.currentTimeMillis() - CREATE_TIME > 120000L) {
            showRating()
        }
    }

    private fun showRating() {
        Log.i(RATING_LOG_TAG, "Rating: showRating")
        // The custom dialog takes priority. The Play review flow is tried only when the dialog's
        // conditions fail.
        if (shouldAskForRating()) {
            showRatingDialog()
        } else if (shouldAskForRatingPlayStore()) {
            val manager = ReviewManagerFactory.create(context)
            Log.i(RATING_LOG_TAG, "Rating: request flow")
            manager.requestReviewFlow().apply {
                // The review is launched only if the request succeeds. A failed request stores
                // nothing, so the Play path can be tried again on the next onStart.
                addOnCompleteListener { request ->
                    Log.i(RATING_LOG_TAG, "Rating: request success " + request.isSuccessful)
                    if (request.isSuccessful) {
                        val reviewInfo = request.result
                        Log.i(RATING_LOG_TAG, "Rating: launch " + request.isSuccessful)
                        val flow = manager.launchReviewFlow(context, reviewInfo)
                        flow.addOnCompleteListener { result ->
                            Log.i(RATING_LOG_TAG, "Rating: launch success " + result.isSuccessful)
                            // Records the Play attempt whether or not the launch reported success,
                            // which blocks another Play prompt for seven days.
                            setRateLaterPlayStore()
                        }
                    }
                }
            }
        }
    }

    private fun getImageDialogView(context: Activity, resText: Int, resImage: Int): View {
        return getImageDialogView(context, context.getString(resText), resImage)
    }

    /**
     * Inflates with a null parent because the view is handed to a dialog builder, which attaches
     * it.
     */
    private fun getImageDialogView(context: Activity, text: String, resImage: Int): View {
        val view = context.layoutInflater.inflate(R.layout.rating_dialog_image, null)
        view.findViewById<TextView>(R.id.rating_text).text = text
        view.findViewById<ImageView>(R.id.rating_image).setImageResource(resImage)
        return view
    }

    @Suppress("SameParameterValue")
    private fun url(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Launches in a new task so the call also works from a non-Activity context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(RATING_LOG_TAG, "Error", e)
            if (context is Activity) {
                Toast.makeText(context, "Cannot open $url", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun market(context: Context, packageName: String) {
        url(context, PLAY_STORE_PREFIX + packageName)
    }

    private fun sendTo(context: Context, email: String, subject: String, body: String) {
        context.startActivity(getSendToIntent(context, email, subject, body))
    }

    private fun getSendToIntent(context: Context, email: String, subject: String, body: String): Intent {
        // Subject and body are URI-encoded into the mailto link and also set as extras. The intent
        // is wrapped in a chooser titled with the feedback string.
        val intent = Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("mailto:$email?&subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
        )
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        return Intent.createChooser(intent, context.getString(R.string.feedback))
    }

    private fun showRatingDialog() {
        Log.i(RATING_LOG_TAG, "Rating: showRatingDialogs")
        // Yes leads to a second dialog offering rate (opens the store and marks done), later or
        // never. No stores a dislike delay and then offers a feedback email. Cancel stores the
        // cancel delay.
        MaterialAlertDialogBuilder(context)
                .setView(getImageDialogView(context, R.string.rate_text, R.drawable.lovedroid))
                .setPositiveButton(R.string.yes) { _ , _ ->
                    MaterialAlertDialogBuilder(context)
                            .setView(getImageDialogView(context, R.string.rate_text_2, R.drawable.ratedroid))
                            .setPositiveButton(R.string.rate) { _, _ ->
                                market(context, context.packageName)
                                setRateDone()
                            }
                            .setNegativeButton(R.string.later) { _, _ ->
                                setRateLater()
                            }
                            .setNeutralButton(R.string.never) { _, _ ->
                                setRateNever()
                            }
                            .show()
                }
                .setNegativeButton(R.string.no) { _, _ ->
                    setRateLaterDislike()
                    // The dislike delay is saved before the feedback dialog appears, so it holds
                    // whatever the user picks next.
                    MaterialAlertDialogBuilder(context)
                            .setView(getImageDialogView(context, R.string.improvement_feedback, R.drawable.feedbackdroid))
                            .setPositiveButton(R.string.yes) { _, _ ->
                                sendTo(
                                        context,
                                        SUPPORT_EMAIL,
                                        context.getString(R.string.app_name) + " " + context.getString(R.string.feedback) + " - 1.14 (40) " + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL,
                                        context.getString(R.string.improvement_feedback).trimIndent()
                                )
                            }
                            .setNegativeButton(R.string.no) { _, _ -> }
                            .show()
                }
                .setNeutralButton(R.string.cancel) { _, _ -> setRateLaterCancel() }
                .show()
    }

    fun setInstallTime(context: Context) {
        // Writes the current time only when no install time is stored yet, so an existing value is
        // never overwritten.
        if (PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_INSTALL_TIME, -1L) == -1L) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(PREF_INSTALL_TIME, System.currentTimeMillis())
                    .apply()
        }
    }

    private fun getInstallTime(context: Context): Long {
        // Defaults to the current time, so a missing install time gives an age of zero.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PREF_INSTALL_TIME, System.currentTimeMillis())
    }

    private fun getRatingShown(context: Context): Int {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_RATING_SHOWN, 0)
    }

    private fun setRatingShown(context: Context, times: Int) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_RATING_SHOWN, times)
                .apply()
    }

    /**
     * Counts whole weeks since install and returns true once per new week, saving that count. For
     * example, 15 days gives weeksDiff 2; with 1 stored, 2 is saved and true is returned, and
     * later calls in the same week return false.
     */
    private fun isTimeToShowRating(context: Context): Boolean {
        val installTime = getInstallTime(context)
        val weeksDiff = (System.currentTimeMillis() - installTime) / TimeUnit.DAYS.toMillis(7)
        val ratingShown = getRatingShown(context)
        if (weeksDiff > ratingShown) {
            setRatingShown(context, weeksDiff.toInt())
            return true
        }
        return false
    }

    // Marks the key as shown; returns true only on the first call for that key.
    private fun show(key: String): Boolean {
        val showKey: String = getShownKey(key)
        if (getPrefString(showKey, null) == null) {
            save(showKey, "S")
            return true
        }
        return false
    }

    private val installTime: Long
        private get() = getPrefLong(PREF_INSTALL_TIME, -1L)

    private fun setInstallTime(ts: Long) {
        if (installTime == -1L) {
            save(PREF_INSTALL_TIME, ts)
        }
    }

    private val isRateNever: Boolean
        private get() = getPrefBoolean(PREF_RATE_NEVER, false)

    private val rateLater: Long
        private get() = getPrefLong(PREF_RATE_LATER, -1L)

    private fun setRateLater(ts: Long) {
        save(PREF_RATE_LATER, ts)
    }

    private val isTimeToRateAgain: Boolean
        /**
         * rateLater can be a future timestamp, which makes the difference negative. After a
         * cancel, now plus 220 hours is stored, so the prompt returns only after 220 + 148 = 368
         * hours.
         */
        private get() = rateLater == -1L || System.currentTimeMillis() - rateLater > TIME_TO_RATE_AGAIN
    private val isRateDone: Boolean
        private get() = getPrefBoolean(PREF_RATE_DONE, false)

    private fun setRateLaterPlayStore() {
        setRateLaterPlayStore(System.currentTimeMillis())
    }

    /**
     * Separate from PREF_RATE_LATER, so the Play flow and the custom dialog keep independent
     * cooldowns.
     */
    private fun setRateLaterPlayStore(ts: Long) {
        save(PREF_RATE_LATER_PS, ts)
    }

    private val rateLaterPlayStore: Long
        private get() = getPrefLong(PREF_RATE_LATER_PS, -1L)

    private fun setRateLaterCancel() {
        // Stores a future time instead of now, which adds TIME_TO_RATE_AGAIN_WHEN_CANCEL on top of
        // the usual TIME_TO_RATE_AGAIN wait.
        save(PREF_RATE_LATER, System.currentTimeMillis() + TIME_TO_RATE_AGAIN_WHEN_CANCEL)
    }

    /**
     * Needs both a Play cooldown older than seven days and an install older than
     * INSTALL_TIME_DAYS_PLAY_STORE days.
     */
    private fun shouldAskForRatingPlayStore(): Boolean {
        if (isTimeToRateAgainPlayStore) {
            val isInstallTime = isInstallTime(INSTALL_TIME_DAYS_PLAY_STORE)
            Log.i(RATING_LOG_TAG, "Rating: shouldAskForRatingPlayStore() " + isInstallTime)
            return isInstallTime
        }
        return false
    }

    private val isTimeToRateAgainPlayStore: Boolean
        /**
         * -1 means no Play prompt has been recorded yet, so the check passes immediately.
         */
        private get() = rateLaterPlayStore == -1L || System.currentTimeMillis() - rateLaterPlayStore > TimeUnit.DAYS.toMillis(
                7
        )

    private fun setRateNever() {
        save(PREF_RATE_NEVER, true)
    }

    private fun setRateDone() {
        save(PREF_RATE_DONE, true)
    }

    private fun setRateLater() {
        setRateLater(System.currentTimeMillis())
    }

    private fun setRateLaterDislike() {
        // Pushes rateLater 30 days into the future. With the 148-hour rule, the next dialog needs
        // 30 days plus 148 hours.
        setRateLater(System.currentTimeMillis() + TIME_TO_RATE_AGAIN_WHEN_DISLIKE)
    }

    private fun isInstallTime(days: Int): Boolean {
        // days * 24 * 60 * 60 is computed as Int and then widened by 1000L. For 7 days: 604800 *
        // 1000 = 604,800,000 ms. If no install time is stored, installTime is -1, so the age is
        // about the whole current epoch time and the check passes.
        return System.currentTimeMillis() - installTime > days * 24 * 60 * 60 * 1000L
    }

    private fun shouldAskForRating(): Boolean {
        Log.i(
                RATING_LOG_TAG, "Rate shouldAskForRating() " + (getPrefString(
                        getShownKey(
                                PREF_FIRST_USE
                        ), null
                ) != null) + " " + isTimeToRateAgain + " " + !isRateNever + " " + isInstallTime(INSTALL_TIME_DAYS) + " " + Date(
                        installTime
                )
        )
        // All five must hold: first use recorded, later-cooldown elapsed, not refused, not already
        // rated, and installed more than INSTALL_TIME_DAYS days. The log line above omits
        // isRateDone.
        val shouldAsk =
        getPrefString(
                getShownKey(PREF_FIRST_USE), null) != null && isTimeToRateAgain && !isRateNever && !isRateDone && isInstallTime(
        INSTALL_TIME_DAYS)
        Log.i(RATING_LOG_TAG, "Rating: shouldAskForRating() $shouldAsk")
        return shouldAsk
    }

    private fun getShownKey(key: String): String {
        // Shown markers are namespaced as "show_<key>", e.g. "show_first_use".
        return PREF_SHOW + "_" + key
    }

    private fun save(key: String, value: Int) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putInt(key, value)
        editor.apply()
    }

    private fun save(key: String, value: Long) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putLong(key, value)
        editor.apply()
    }

    private fun save(key: String, value: String) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun getPrefBoolean(key: String, defaultValue: Boolean): Boolean {
        val prefs: SharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getBoolean(key, defaultValue)
    }

    private fun save(key: String, value: Boolean) {
        val editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun getPrefInt(key: String, defaultValue: Int): Int {
        val prefs: SharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getInt(key, defaultValue)
    }

    private fun getPrefLong(key: String, defaultValue: Long): Long {
        val prefs: SharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(key, defaultValue)
    }

    @Suppress("SameParameterValue")
    private fun getPrefStringLong(key: String, defaultValue: Long): Long {
        // Reads a value stored as a string. The default is passed in as its string form, and text
        // that does not parse falls back to defaultValue.
        val result: String = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + defaultValue)
                ?: defaultValue.toString()
        return try {
            result.toLong()
        } catch (ignored: NumberFormatException) {
            defaultValue
        }
    }

    private fun getPrefFloat(key: String?, defaultValue: Float): Float {
        val result: String = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + defaultValue)
                ?: defaultValue.toString()
        return try {
            result.toFloat()
        } catch (ignored: NumberFormatException) {
            defaultValue
        }
    }

    @Suppress("SameParameterValue")
    private fun getPrefDouble(key: String?, defaultValue: Double?): Double? {
        // With a null default, the fallback string is "null", which fails to parse, so null is
        // returned.
        val result: String = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, "" + defaultValue)
                ?: defaultValue.toString()
        return try {
            result.toDouble()
        } catch (ignored: NumberFormatException) {
            defaultValue
        }
    }

    private fun getPrefString(key: String?, def: String?): String? {
        // The elvis covers a null from getString, so def is returned either way when nothing
        // usable is stored.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString(key, def) ?: def
    }
}

const val RATING_LOG_TAG: String = "PKMN"

const val PREF_INSTALL_TIME = "install_time"
const val PREF_RATE_LATER = "rate_later"
const val PREF_RATE_LATER_PS = "rate_later_play_store"
const val PREF_RATE_NEVER = "rate_never"
const val PREF_RATE_DONE = "rate_done"
const val PREF_RATE_DISLIKE = "rate_dislike"
const val PREF_RATING_SHOWN = "rating_shown"
/**
 * 30 days in milliseconds: 2,592,000,000.
 */
const val TIME_TO_RATE_AGAIN_WHEN_DISLIKE: Long = 30 * 24 * 60 * 60 * 1000L
/**
 * 220 hours in milliseconds: 792,000,000.
 */
const val TIME_TO_RATE_AGAIN_WHEN_CANCEL: Long = 220 * 60 * 60 * 1000L
/**
 * 148 hours in milliseconds: 532,800,000. The Long literal keeps the product from overflowing Int.
 */
const val TIME_TO_RATE_AGAIN = 148 * 60 * 60 * 1000L
const val INSTALL_TIME_DAYS_PLAY_STORE = 7
/**
 * Minimum install age in days before the custom dialog can appear, compared with seven days for
 * the Play flow.
 */
const val INSTALL_TIME_DAYS = 3
const val PREF_SHOW = "show"
const val PREF_FIRST_USE = "first_use"

/**
 * Prefix for the store link. The package name is appended to build the details URI opened by
 * market.
 */
const val PLAY_STORE_PREFIX = "market://details?id="
