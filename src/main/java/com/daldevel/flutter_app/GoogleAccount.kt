/*
 * Keeps an account's email and optional name in private shared preferences so they outlast the
 * activity. save writes both fields, load rebuilds the account only when an email is stored, and
 * clear wipes the whole preferences file.
 */
package com.daldevel.flutter_app

import android.app.Activity
import android.content.Context

data class GoogleAccount(val email: String, val name: String?) {
    fun save(activity: Activity) {
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(EMAIL, email)
            .putString(NAME, name)
            .apply()
    }

    companion object {
        private const val PREFERENCES = "google_account"
        private const val EMAIL = "email"
        private const val NAME = "name"

        fun load(activity: Activity): GoogleAccount? {
            val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // A missing email means no account, so null is returned even if a name is stored.
            val email = preferences.getString(EMAIL, null) ?: return null
            return GoogleAccount(email, preferences.getString(NAME, null))
        }

        fun clear(activity: Activity) {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
        }
    }
}
