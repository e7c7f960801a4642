/*
 * Checks the first launch with no model: MainActivity prompts for a pose model and keeps the
 * workout and camera buttons disabled. Its CHOOSE A MODEL button opens SettingsActivity with both
 * catalog models not installed.
 */
package com.daldevel.flutter_app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchAsksForAModel() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.view("CHOOSE A POSE MODEL").isShown)
        assertTrue(main.view("CAMERA DISABLED").isShown)
        assertFalse(main.view("START WORKOUT").isEnabled)
        assertFalse(main.view("CAMERA").isEnabled)

        main.view("CHOOSE A MODEL").performClick()
        // Building SettingsActivity from the intent MainActivity started for a result takes the
        // place of the system starting it.
        val settings = Robolectric.buildActivity(
            SettingsActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent
        ).setup().get()
        assertTrue(settings.view("Standard tracking").isShown)
        assertTrue(settings.view("High accuracy").isShown)
        assertEquals(2, settings.views("Not installed").size)
    }
}
