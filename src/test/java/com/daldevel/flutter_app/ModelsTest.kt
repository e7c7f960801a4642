/*
 * Checks installing, selecting, reinstalling and deleting pose models in SettingsActivity against
 * ModelServer, whose folder is emptied before each test. serve() writes a file of a chosen size
 * where the server answers for a model's URL. waitFor() pumps the main looper while the download
 * runs on another thread. The first test also carries the settings result back to MainActivity,
 * which then drops its model prompt, enables the workout and asks for the camera.
 */
package com.daldevel.flutter_app

import android.Manifest
import android.app.Activity.RESULT_OK
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ModelServer

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    @Before
    fun startServer() = ModelServer.start()

    @Test
    fun installedModelIsUsedOnTheMainScreen() {
        serve(ModelCatalog.STANDARD)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.view("Tracking settings").performClick()
        // Keeps the intent MainActivity started for a result, so SettingsActivity is built from it
        // and its result can be handed back later.
        val request = shadowOf(main).nextStartedActivityForResult
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()

        settings.view("INSTALL").performClick()
        // The progress text is already shown right after the click, before any bytes have arrived.
        assertTrue(settings.view("Downloading 0%").isShown)
        waitFor { settings.views("USE").isNotEmpty() }
        assertTrue(settings.view("Balanced accuracy and performance. Installed").isShown)
        settings.view("USE").performClick()
        assertTrue(settings.isFinishing)
        assertEquals(ModelCatalog.STANDARD, ModelCatalog.selected(settings))

        // Delivers the result code SettingsActivity set, with no data, as the system would on its
        // return.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, null)
        assertTrue(main.views("CHOOSE A MODEL").isEmpty())
        assertTrue(main.view("START WORKOUT").isEnabled)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun selectedModelIsReinstalledThenDeleted() {
        val file = installAndSelect(ModelCatalog.HIGH_ACCURACY)
        // Overwrites the first byte with 7, so a good reinstall is seen when that byte reads 0
        // again from the served file.
        RandomAccessFile(file, "rw").use { it.write(7) }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.view("REINSTALL").performClick()
        // Nothing is served yet, so this reinstall fails with a single toast and leaves the
        // installed file untouched.
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals(7, file.readBytes()[0].toInt())

        serve(ModelCatalog.HIGH_ACCURACY)
        settings.view("REINSTALL").performClick()
        waitFor { settings.views("USE").isNotEmpty() }
        assertEquals(ModelCatalog.HIGH_ACCURACY.sizeBytes, file.length())
        assertEquals(0, file.readBytes()[0].toInt())

        settings.view("DELETE").performClick()
        assertFalse(file.exists())
        assertNull(ModelCatalog.selected(settings))
        assertEquals(2, settings.views("Not installed").size)
        // Deleting still leaves RESULT_OK as the activity's result.
        assertEquals(RESULT_OK, shadowOf(settings).resultCode)
    }

    @Test
    fun failedDownloadsInstallNothing() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.view("INSTALL").performClick()
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals("Could not install model: Model server returned HTTP 404.", ShadowToast.getTextOfLatestToast())

        // Serves one byte short of sizeBytes, so the download completes but fails the size check
        // with the "incomplete" message.
        serve(ModelCatalog.STANDARD, ModelCatalog.STANDARD.sizeBytes - 1)
        settings.view("INSTALL").performClick()
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertEquals("Could not install model: The model download was incomplete.", ShadowToast.getTextOfLatestToast())
        assertFalse(ModelCatalog.STANDARD.isInstalled(settings))
        assertEquals(2, settings.views("Not installed").size)
    }
}
