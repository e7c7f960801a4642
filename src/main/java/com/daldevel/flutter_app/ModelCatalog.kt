/*
 * Lists two downloadable pose model files with their expected byte sizes and download locations,
 * and remembers which one was selected. Each entry maps to a file under filesDir/pose_models, and
 * counts as installed only when that file exists with exactly the listed size. The selection is
 * stored by file name in private shared preferences and mapped back to an entry on read.
 */
package com.daldevel.flutter_app

import android.app.Activity
import android.content.Context
import java.io.File

enum class ModelCatalog(
    val fileName: String,
    val label: String,
    val description: String,
    val sizeBytes: Long,
    val downloadUrl: String,
) {
    STANDARD(
        fileName = "pose_landmarker_full.task",
        label = "Standard tracking",
        description = "Balanced accuracy and performance.",
        sizeBytes = 9_398_198,
        downloadUrl = "https://raw.githubusercontent.com/example-user/pose-detection-models/main/pose_landmarker_full.task",
    ),
    HIGH_ACCURACY(
        fileName = "pose_landmarker_heavy.task",
        label = "High accuracy",
        description = "More detailed tracking for capable devices.",
        sizeBytes = 30_664_242,
        downloadUrl = "https://storage.googleapis.com/mediapipe-models/pose_landmarker/pose_landmarker_heavy/float16/latest/pose_landmarker_heavy.task",
    );

    fun file(activity: Activity): File = File(activity.filesDir, "pose_models/$fileName")
    fun isInstalled(activity: Activity): Boolean {
        val file = file(activity)
        // A partial download fails the exact length check, e.g. a 5,000,000-byte STANDARD file
        // against 9,398,198, so this returns false.
        return file.isFile && file.length() == sizeBytes
    }

    companion object {
        private const val PREFERENCES = "pose_models"
        private const val SELECTED_MODEL = "selected_model"

        fun selected(activity: Activity): ModelCatalog? {
            val fileName = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SELECTED_MODEL, null)
            // An absent key or a stored name matching no entry yields null, so a stale name reads
            // as no selection.
            return entries.find { it.fileName == fileName }
        }

        fun select(activity: Activity, model: ModelCatalog) {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SELECTED_MODEL, model.fileName)
                .apply()
        }

        fun clearSelection(activity: Activity) {
            activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .remove(SELECTED_MODEL)
                .apply()
        }
    }
}
