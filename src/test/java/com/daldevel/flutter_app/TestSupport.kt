package com.daldevel.flutter_app

import android.app.Activity
import android.os.Looper
import android.view.View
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
fun serve(model: ModelCatalog, size: Long = model.sizeBytes) =
    RandomAccessFile(File(ModelServer.folder, URL(model.downloadUrl).path).apply { parentFile.mkdirs() }, "rw")
        .use { it.setLength(size) }

/** Leaves the model installed and selected, as SettingsActivity does. */
fun installAndSelect(model: ModelCatalog): File {
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).create().get()
    ModelCatalog.select(settings, model)
    return model.file(settings).apply {
        parentFile.mkdirs()
        RandomAccessFile(this, "rw").use { it.setLength(model.sizeBytes) }
    }
}
