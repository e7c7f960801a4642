/*
 * Tracks a run of consecutive workout days in private shared preferences, storing the last
 * recorded day number and the streak length. record updates both from today's day number; current
 * returns the stored streak only while the last recorded day is today or yesterday.
 */
package com.daldevel.flutter_app

import android.app.Activity
import android.content.Context
import java.util.Calendar
import java.util.TimeZone

object WorkoutStreak {
    private const val PREFERENCES = "workout_streak"
    private const val LAST_DAY = "last_day"
    private const val DAYS = "days"

    fun current(activity: Activity): Int {
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val lastDay = preferences.getLong(LAST_DAY, -1)
        val streak = preferences.getInt(DAYS, 0)
        // A gap over one day, or no stored day (-1), reads as a broken streak and gives 0 without
        // changing storage.
        return if (today() - lastDay in 0..1) streak else 0
    }

    fun record(activity: Activity) {
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val today = today()
        val lastDay = preferences.getLong(LAST_DAY, -1)
        val streak = preferences.getInt(DAYS, 0)
        // E.g. last day 100 with streak 4: recording on day 100 keeps 4, on day 101 gives 5, on
        // day 103 restarts at 1.
        val updated = when (today - lastDay) {
            0L -> maxOf(streak, 1)
            1L -> streak + 1
            else -> 1
        }
        preferences.edit().putLong(LAST_DAY, today).putInt(DAYS, updated).apply()
    }

    // Day number of the local calendar date, counted as a UTC date.
    private fun today(): Long {
        val local = Calendar.getInstance()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.clear()
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        return utc.timeInMillis / 86_400_000L
    }
}
