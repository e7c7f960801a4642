/*
 * Holds four tracking switches and persists them in private shared preferences. save writes every
 * switch together with an initialized flag, isInitialized reports whether that flag was ever
 * written, and load reads each switch, falling back to the same defaults as the constructor when a
 * key is missing.
 */
package com.daldevel.flutter_app

import android.app.Activity
import android.content.Context

data class TrackingSettings(
    val responsiveTracking: Boolean = true,
    val partialBodyTracking: Boolean = true,
    val hideUncertainLimbs: Boolean = true,
    val extraAccuracy: Boolean = false,
) {
    fun save(activity: Activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putBoolean(INITIALIZED, true)
            .putBoolean(RESPONSIVE_TRACKING, responsiveTracking)
            .putBoolean(PARTIAL_BODY_TRACKING, partialBodyTracking)
            .putBoolean(HIDE_UNCERTAIN_LIMBS, hideUncertainLimbs)
            .putBoolean(EXTRA_ACCURACY, extraAccuracy)
            .apply()
    }

    companion object {
        private const val PREFERENCES = "tracking_settings"
        private const val INITIALIZED = "initialized"
        private const val RESPONSIVE_TRACKING = "responsive_tracking"
        private const val PARTIAL_BODY_TRACKING = "partial_body_tracking"
        private const val HIDE_UNCERTAIN_LIMBS = "hide_uncertain_limbs"
        private const val EXTRA_ACCURACY = "extra_accuracy"

        fun isInitialized(activity: Activity): Boolean = activity
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(INITIALIZED, false)

        fun load(activity: Activity): TrackingSettings {
            val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // These fallbacks must match the constructor defaults, or settings loaded before any
            // save would differ from TrackingSettings().
            return TrackingSettings(
                responsiveTracking = preferences.getBoolean(RESPONSIVE_TRACKING, true),
                partialBodyTracking = preferences.getBoolean(PARTIAL_BODY_TRACKING, true),
                hideUncertainLimbs = preferences.getBoolean(HIDE_UNCERTAIN_LIMBS, true),
                extraAccuracy = preferences.getBoolean(EXTRA_ACCURACY, false),
            )
        }
    }
}
