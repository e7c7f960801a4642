/*
 * Launches MainActivity on a 360 by 740 dp screen with the fake cameras and every catalog model
 * served. It prints each shown text by walking the view tree depth first, then draws the whole
 * window into a PNG. The test runner is used only to get Robolectric's Android runtime.
 */
package com.daldevel.flutter_app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.FakeCamera
import stubs.ModelServer

/**
 * Starts the app, not a test: `mvn test -Dtest=StartApp` launches MainActivity, prints the texts
 * on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class StartApp {
    @Test
    fun start() {
        FakeCamera.install()
        ModelServer.start()
        ModelCatalog.entries.forEach { serve(it) }
        // visible() attaches the window, so the decor view is laid out and has the width and
        // height the bitmap needs.
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get().window.decorView
        fun print(view: View) {
            // A hidden view ends the walk of its whole subtree, since no child of a hidden parent
            // is shown.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) println(view.text)
            if (view is ViewGroup) for (index in 0 until view.childCount) print(view.getChildAt(index))
        }
        print(root)
        val screenshot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screenshot))
        // The quality of 100 has no effect for PNG, which is lossless.
        File("target/start.png").outputStream().use { screenshot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
