package com.daldevel.flutter_app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ModelServer

/** The shown views whose text (or content description) contains the given text. */
fun Activity.views(text: String): List<View> = ArrayList<View>().also {
    window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
}

/** The one shown view whose text is exactly the given text, or whose content description is. */
fun Activity.view(text: String): View =
    views(text).first { (it as? TextView)?.text?.toString() == text || it.contentDescription == text }

/** Runs the main looper until the condition holds, while other threads do their work. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Has the model server serve a file of the given size at the model's URL. */
fun serve(model: ModelCatalog, size: Long = model.sizeBytes) {
    File(ModelServer.folder, URL(model.downloadUrl).path).fill(size)
}

// Makes the file, and its folder, hold the given number of bytes.
private fun File.fill(size: Long) {
    parentFile.mkdirs()
    RandomAccessFile(this, "rw").use { it.setLength(size) }
}

/** Leaves the model installed and selected, as SettingsActivity does. */
fun installAndSelect(model: ModelCatalog): File {
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).create().get()
    ModelCatalog.select(settings, model)
    return model.file(settings).apply { fill(model.sizeBytes) }
}

/** A camera frame with each landmark as a dot of the colour that the pose stand-in reads as its index. */
fun frame(landmarks: Map<Int, Pair<Float, Float>>): Bitmap =
    Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        landmarks.forEach { (index, point) ->
            val x = (point.first * width).toInt()
            val y = (point.second * height).toInt()
            for (dx in -1..1) for (dy in -1..1) setPixel(x + dx, y + dy, Color.rgb(255, 7 * index, 0))
        }
    }

/** All 33 landmarks of a body: arms straight down from the shoulders unless the elbows move out, and likewise the knees. */
fun body(elbowX: Float = 0.3f, kneeX: Float = 0.4f) = (0 until 33).associateWith { (0.05f + it * 0.028f) to 0.1f } + mapOf(
    11 to (0.3f to 0.3f), 13 to (elbowX to 0.45f), 15 to (0.3f to 0.6f),
    12 to (0.7f to 0.3f), 14 to (1f - elbowX to 0.45f), 16 to (0.7f to 0.6f),
    23 to (0.4f to 0.5f), 25 to (kneeX to 0.65f), 27 to (0.4f to 0.8f),
    24 to (0.6f to 0.5f), 26 to (1f - kneeX to 0.65f), 28 to (0.6f to 0.8f),
)

/** Picks an exercise from the selector's popup: 0 push-ups, 1 squats, 2 plank. */
fun MainActivity.chooseExercise(index: Int) {
    view("Choose exercise").performClick()
    (shadowOf(application).latestPopupWindow.contentView as ViewGroup).getChildAt(index).performClick()
}
