/*
 * Tests the workout controls of MainActivity, the streak kept in the workout_streak preferences,
 * and the reminder notification. tick() moves the paused main looper's clock on by one second,
 * which drives the three-second countdown. The streak test writes last_day and days straight into
 * the preferences. This sets up a last workout yesterday or two days ago, before checking
 * WorkoutStreak.current and record.
 */
package com.daldevel.flutter_app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkoutTest {
    /**
     * Moves the main looper's clock on by one second and runs whatever came due in that time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun chosenExerciseSetsTitleIconAndLabel() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.chooseExercise(2)
        // The chosen exercise's name appears twice on screen, hence the size of 2.
        assertEquals(2, main.views("PLANK").size)
        // Plank is timed, so its counter reads HOLD and seconds instead of REPS.
        assertTrue(main.view("HOLD 0s").isShown)
        val icon = (main.view("Choose exercise") as Button).compoundDrawables[0] as BitmapDrawable
        // The selector button's left drawable must have the same pixels as the plank icon.
        assertTrue(icon.bitmap.sameAs((main.getDrawable(R.drawable.ic_plank_exercise) as BitmapDrawable).bitmap))

        main.chooseExercise(1)
        assertEquals(2, main.views("SQUATS").size)
        assertTrue(main.view("REPS 0").isShown)
    }

    @Test
    fun workoutCountsDownAndRecordsTheStreakWhenStopped() {
        // A selected model is needed, because START WORKOUT stays disabled without one.
        installAndSelect(ModelCatalog.STANDARD)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view("START WORKOUT").performClick()
        assertTrue(main.view("3").isShown)
        main.view("CANCEL COUNTDOWN").performClick()
        assertTrue(main.view("COUNTDOWN CANCELLED").isShown)
        // After a cancel, three seconds bring back START WORKOUT and record no day in the streak.
        repeat(3) { tick() }
        assertTrue(main.view("START WORKOUT").isShown)
        assertTrue(main.view("STREAK 0 DAYS").isShown)

        main.view("START WORKOUT").performClick()
        tick()
        assertTrue(main.view("2").isShown)
        tick()
        assertTrue(main.view("1").isShown)
        tick()
        assertTrue(main.view("WORKOUT ACTIVE").isShown)
        main.view("STOP WORKOUT").performClick()
        assertTrue(main.view("START WORKOUT").isShown)
        // Stopping an active workout records today, so the streak reads 1 DAY in the singular.
        assertTrue(main.view("STREAK 1 DAY").isShown)
    }

    @Test
    fun streakCountsEachDayOnceAndStartsAgainAfterAGap() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // Stores a last workout daysAgo before today, with the streak then at the given number of
        // days.
        fun lastWorkout(daysAgo: Long, days: Int) = activity.getSharedPreferences("workout_streak", Context.MODE_PRIVATE)
            .edit().putLong("last_day", LocalDate.now().toEpochDay() - daysAgo).putInt("days", days).commit()
        assertEquals(0, WorkoutStreak.current(activity))
        WorkoutStreak.record(activity)
        // A second record on the same day still leaves the streak at 1.
        WorkoutStreak.record(activity)
        assertEquals(1, WorkoutStreak.current(activity))

        // A workout yesterday keeps the streak of 4 current, and recording today makes it 5.
        lastWorkout(daysAgo = 1, days = 4)
        assertEquals(4, WorkoutStreak.current(activity))
        WorkoutStreak.record(activity)
        assertEquals(5, WorkoutStreak.current(activity))

        // A one-day gap after the last workout makes current read 0, and recording today starts
        // again at 1.
        lastWorkout(daysAgo = 2, days = 4)
        assertEquals(0, WorkoutStreak.current(activity))
        WorkoutStreak.record(activity)
        assertEquals(1, WorkoutStreak.current(activity))
    }

    @Test
    fun eachReminderBroadcastReplacesTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        // Two broadcasts still leave just one notification, which single() requires.
        repeat(2) {
            app.sendBroadcast(Intent(app, ReminderReceiver::class.java))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(ReminderReceiver.CHANNEL_ID, notification.channelId)
        assertEquals("Counter arena", shadowOf(notification).contentTitle)
        assertEquals("Time for your next workout.", shadowOf(notification).contentText)
        assertEquals(R.drawable.ic_pushup, notification.smallIcon.resId)
    }
}
