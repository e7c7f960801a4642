/*
 * Tests the tracking screen of MainActivity with the STANDARD model installed and selected,
 * feeding it frames through FakeCamera. Before each test the fake cameras are registered and the
 * model installed. After each test the CameraX provider is shut down, so the next activity binds
 * afresh. Frames come from frame() and body(), so a test sets exactly which landmarks the app
 * sees. Each show() waits until the analyzer has handled the frame and then idles the main looper,
 * so the screen can be checked straight after.
 */
package com.daldevel.flutter_app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.CameraSelector
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.FakeCamera

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @Before
    fun installModel() {
        // install also clears the analyzer left by an earlier test, so lensFacing stays null until
        // this test's activity binds.
        FakeCamera.install()
        installAndSelect(ModelCatalog.STANDARD)
    }

    @After
    fun shutdownCamera() = FakeCamera.shutdown()

    private fun startTracking(): MainActivity {
        // With CAMERA already granted, the activity can bind the camera at start. waitFor then
        // returns once the analysis is bound to a lens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            waitFor { FakeCamera.lensFacing != null }
        }
    }

    @Test
    fun trackingIsReadyOnTheFrontCamera() {
        val main = startTracking()
        assertTrue(main.view("Tracking ready").isShown)
        // The front lens is the one chosen when tracking starts.
        assertEquals(CameraSelector.LENS_FACING_FRONT, FakeCamera.lensFacing)
    }

    @Test
    fun refusedCameraPermissionIsShown() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Answers the camera request MainActivity made at start with a denial, as the system
        // dialog would.
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertTrue(main.view("Camera permission is required.").isShown)
    }

    @Test
    fun cameraButtonSwitchesBetweenBackAndFront() {
        val main = startTracking()
        main.view("CAMERA").performClick()
        // The switch rebinds the camera outside the click itself, so the bound lens is polled
        // until it changes.
        waitFor { FakeCamera.lensFacing == CameraSelector.LENS_FACING_BACK }
        main.view("CAMERA").performClick()
        waitFor { FakeCamera.lensFacing == CameraSelector.LENS_FACING_FRONT }
    }

    @Test
    fun bodyInFrameIsDetectedAndDrawn() {
        val main = startTracking()
        FakeCamera.show(frame(body()))
        assertTrue(main.view("BODY DETECTED").isShown)
        // Pixels of the skeleton's line colour are counted, so any drawn skeleton gives a count
        // above zero.
        assertTrue(skeletonPixels(main) > 0)

        FakeCamera.show(frame(emptyMap()))
        assertTrue(main.view("MOVE INTO FRAME").isShown)
        assertEquals(0, skeletonPixels(main))
    }

    @Test
    fun repsCountFromElbowsAndKneesDuringAWorkout() {
        val main = startTracking()
        // No workout is running yet, so this push-up leaves the count at 0.
        pushUp()
        assertTrue(main.view("REPS 0").isShown)

        startWorkout(main)
        pushUp()
        assertTrue(main.view("REPS 1").isShown)

        main.chooseExercise(1)
        // Squats: the knees go from x 0.4 out to 0.55 and back, two frames at each place. The
        // count shown afterwards is still REPS 1.
        for (kneeX in listOf(0.4f, 0.4f, 0.55f, 0.55f, 0.4f, 0.4f)) FakeCamera.show(frame(body(kneeX = kneeX)))
        assertTrue(main.view("REPS 1").isShown)
    }

    @Test
    fun resetPutsTheCounterBackToZero() {
        val main = startTracking()
        startWorkout(main)
        pushUp()
        main.view("RESET").performClick()
        assertTrue(main.view("REPS 0").isShown)
    }

    @Test
    fun partialBodyTrackingTurnedOffNeedsMorePoints() {
        val main = startTracking()
        // Keeps only landmarks 0 to 9, which body() spreads along the top of the frame at y 0.1.
        // With partial-body tracking on, these few points still count as a body.
        val face = frame(body().filterKeys { it < 10 })
        FakeCamera.show(face)
        assertTrue(main.view("BODY DETECTED").isShown)

        main.view("Tracking settings").performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        (settings.view("Partial-body tracking").parent.parent as View).performClick()
        assertFalse(TrackingSettings.load(settings).partialBodyTracking)
        assertTrue(TrackingSettings.isInitialized(settings))

        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, null)
        // Waits until "Tracking ready" is shown again after the result, before the same face frame
        // is fed once more.
        waitFor { main.views("Tracking ready").isNotEmpty() }
        FakeCamera.show(face)
        assertTrue(main.view("MOVE INTO FRAME").isShown)
    }

    // Presses START WORKOUT and lets the three-second countdown run out.
    private fun startWorkout(main: MainActivity) {
        main.view("START WORKOUT").performClick()
        // Three one-second steps of the looper clock run out the 3, 2, 1 countdown.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    }

    // Two frames each for straight, bent and straight elbows, as the points are smoothed between frames.
    private fun pushUp() {
        // At x 0.3 the elbow sits on the straight line from shoulder (0.3, 0.3) to wrist (0.3,
        // 0.6). At 0.45 it moves out to the side, bending the arm.
        for (elbowX in listOf(0.3f, 0.3f, 0.45f, 0.45f, 0.3f, 0.3f)) FakeCamera.show(frame(body(elbowX = elbowX)))
    }

    // Pixels of the overlay's skeleton lines.
    private fun skeletonPixels(main: MainActivity): Int {
        // The overlay is the second child of the layout's root view.
        val overlay = (main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1)
        val bitmap = Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888)
        overlay.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Only exact colour matches count, so softened edge pixels of the lines are left out.
        return pixels.count { it == 0xFF5DB8A6.toInt() }
    }
}
