package com.daldevel.flutter_app

import android.app.Activity
import android.view.View
import android.widget.TextView

/** The shown views whose text (or content description) contains the given text. */
fun Activity.views(text: String): List<TextView> = ArrayList<View>().also {
    window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT or View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
}.filterIsInstance<TextView>()

/** The one shown view whose text is exactly the given text, or whose content description is. */
fun Activity.view(text: String): TextView =
    views(text).single { it.text.toString() == text || it.contentDescription == text }
