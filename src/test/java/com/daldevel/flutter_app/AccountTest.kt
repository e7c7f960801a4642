/*
 * Runs the Account tab of SettingsActivity through Google sign-in and sign-out, with
 * ShadowCredentialManager answering for the account the test sets beforehand. Each test checks
 * both what GoogleAccount.load finds saved and what the tab then shows.
 */
package com.daldevel.flutter_app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ShadowCredentialManager

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The Account tab must be opened first, because its buttons are only found by their shown
     * text.
     */
    private fun accountTab() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().apply {
        view("Account").performClick()
    }

    private fun click(settings: SettingsActivity, text: String) {
        settings.view(text).performClick()
        // Runs what the click posted to the main looper, so the sign-in or sign-out result is
        // applied before the test checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun signInThenOut() {
        ShadowCredentialManager.account = "ada@example.com" to "Ada"
        val settings = accountTab()
        click(settings, "SIGN IN WITH GOOGLE")
        assertEquals(GoogleAccount("ada@example.com", "Ada"), GoogleAccount.load(settings))
        assertTrue(settings.views("Signed in as ada@example.com.").single().isShown)

        click(settings, "SIGN OUT")
        assertNull(GoogleAccount.load(settings))
        assertTrue(settings.view("SIGN IN WITH GOOGLE").isShown)
    }

    @Test
    fun refusedSignInSavesNothing() {
        // With no account set, sign-in fails with a no-credential error, and the app shows that
        // error's message as a toast.
        ShadowCredentialManager.account = null
        val settings = accountTab()
        click(settings, "SIGN IN WITH GOOGLE")
        assertEquals("No Google account on this device.", ShadowToast.getTextOfLatestToast())
        assertNull(GoogleAccount.load(settings))
    }
}
