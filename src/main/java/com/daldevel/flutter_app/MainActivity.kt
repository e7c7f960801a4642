/*
 * Runs an exercise tracker on the camera feed. It shows the preview, detects one body pose per
 * frame with a MediaPipe pose landmarker, draws arm, torso and leg lines over the preview, and
 * counts push-ups and squats from elbow and knee angles. onCreate builds the views.
 * loadInstalledModel then checks the selected model file and the camera permission before
 * installModel downloads the model if needed, builds the landmarker and binds the camera. Frames
 * reach detect on the same single-thread executor that builds the landmarker. Detected points are
 * smoothed and mapped to view coordinates for the overlay on the UI thread, and their joint angles
 * drive the synchronized counter.
 */
package com.daldevel.flutter_app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mediapipe.framework.image.MediaImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

class MainActivity : ComponentActivity() {
    private enum class Model(
        val fileName: String,
        val sizeBytes: Long,
        val downloadUrl: String
    ) {
        FULL(
            "pose_landmarker_full.task",
            9_398_198,
            "https://models.example/pose-detection-models/pose_landmarker_full.task"
        ),
        HEAVY(
            "pose_landmarker_heavy.task",
            30_664_242,
            "https://storage.googleapis.com/mediapipe-models/pose_landmarker/" +
                "pose_landmarker_heavy/float16/latest/pose_landmarker_heavy.task"
        )
    }

    /**
     * One background thread runs model installation, landmarker creation and every frame analysis.
     * These tasks therefore run one at a time in submission order, and detect cannot run while
     * createLandmarker is replacing the landmarker.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var preview: PreviewView
    private lateinit var poseOverlay: PoseOverlay
    private lateinit var status: TextView
    private lateinit var poseStatus: TextView
    private lateinit var reps: TextView
    private lateinit var streakBadge: TextView
    private lateinit var exerciseTitle: TextView
    private lateinit var exerciseSelector: Button
    private lateinit var cameraButton: Button
    private lateinit var settingsButton: ImageButton
    private lateinit var resetButton: Button
    private lateinit var workoutButton: TextView
    private lateinit var modelButton: Button
    /**
     * Set only after a model has installed, and cleared when the selected file is unusable.
     * bindCamera and detect compare it with ModelCatalog.HIGH_ACCURACY to pick a smaller camera
     * resolution and a shorter overlay transition.
     */
    private var activeModel: ModelCatalog? = null
    /**
     * Flipped by the camera button. Besides choosing the lens in bindCamera, it makes mapToPreview
     * mirror points horizontally.
     */
    private var useFrontCamera = true
    private var landmarker: PoseLandmarker? = null
    /**
     * The memory-mapped model bytes. buildLandmarker reads them through requireNotNull, so this
     * must be assigned before any landmarker is built.
     */
    private var modelBuffer: ByteBuffer? = null
    /**
     * The last timestamp passed to detectForVideo, kept so the next frame's timestamp can be
     * forced above it.
     */
    private var lastTimestamp = 0L
    /**
     * Limits the on-screen pose error to the first failing frame; later failures are only logged.
     */
    private var reportedDetectionError = false
    /**
     * Compared as an exact string by selectExercise, updateCounter and resetCounter.
     */
    private var selectedExercise = "Push-ups"
    /**
     * Replaced by loadInstalledModel. detect and stabilizePoints read it on every frame, but
     * buildLandmarker reads it only when a landmarker is built.
     */
    private var trackingSettings = TrackingSettings()
    private var workoutActive = false
    /**
     * Seconds left before a workout starts. Zero means no countdown is running, which the workout
     * button uses to tell a pending start from the idle state.
     */
    private var countdown = 0
    /**
     * The highest elbow angle seen since the last rep or reset; null until the first push-up angle
     * arrives.
     */
    private var pushupTopAngle: Double? = null
    /**
     * True from the bottom of a push-up until the return that counts it.
     */
    private var pushupIsDown = false
    private var repCount = 0
    /**
     * Null until the first frame, so the first result always sets the pose badge. After that the
     * badge changes only when detection flips.
     */
    private var poseDetected: Boolean? = null
    /**
     * The previous output of stabilizePoints; empty whenever the last frame had too few points to
     * smooth.
     */
    private var smoothedPoints: List<Pair<Float, Float>> = emptyList()
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Runs once per second on the main looper. It counts down while countdown is above one and, on
     * reaching one, starts the workout. Starting from 3, the status reads 3, 2, 1 at one-second
     * steps, and the workout begins on the third tick, three seconds after the start.
     */
    private val countdownTick: Runnable = object : Runnable {
        override fun run() {
            if (countdown > 1) {
                countdown -= 1
                showStatus(countdown.toString(), 0xFFE8A55A.toInt())
                uiHandler.postDelayed(this, 1_000)
            } else {
                countdown = 0
                workoutActive = true
                workoutButton.text = "STOP WORKOUT"
                showStatus("WORKOUT ACTIVE", 0xFF5DB8A6.toInt())
            }
        }
    }
    /**
     * A grant continues straight into model installation; a refusal leaves tracking stopped with
     * only a text message.
     */
    private val requestCamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) installSelectedModel() else { status.text = "Camera permission is required." }
    }
    /**
     * Only RESULT_OK reloads the tracking settings and the selected model; any other result code
     * leaves the current landmarker and settings untouched.
     */
    private val settingsResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) loadInstalledModel()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(createView())
        // Runs after setContentView because loadInstalledModel writes to the views that createView
        // assigns.
        loadInstalledModel()
    }

    /**
     * Builds every control and assigns the lateinit view fields, then stacks them in a
     * FrameLayout. The preview and overlay fill the screen, the exercise column sits at the top,
     * settings at the top right, the camera and reset buttons at the right edge and the workout
     * button at the bottom.
     */
    private fun createView(): FrameLayout {
        preview = PreviewView(this).apply { scaleType = PreviewView.ScaleType.FIT_CENTER }
        poseOverlay = PoseOverlay()
        status = TextView(this).apply {
            setTextColor(0xFFFAF9F5.toInt()); textSize = 16f; gravity = Gravity.CENTER
            text = "PREPARING TRACKING"
            letterSpacing = 0.08f
            background = roundedBackground(0xCC181715.toInt(), 24f)
            setPadding(28, 18, 28, 18)
        }
        poseStatus = TextView(this).apply {
            text = "MOVE INTO FRAME"; textSize = 11f; letterSpacing = 0.10f
            gravity = Gravity.CENTER; setTextColor(0xFFFAF9F5.toInt())
            background = roundedBackground(0xCC252320.toInt(), 8.dp.toFloat())
            setPadding(12.dp, 7.dp, 12.dp, 7.dp)
        }
        reps = TextView(this).apply {
            setTextColor(0xFFFFE0B2.toInt()); textSize = 38f; gravity = Gravity.CENTER
            text = "REPS 0"; typeface = Typeface.DEFAULT_BOLD
        }
        streakBadge = TextView(this).apply {
            textSize = 12f; gravity = Gravity.CENTER; setTextColor(0xFFFFE0B2.toInt())
            setPadding(12.dp, 6.dp, 12.dp, 6.dp)
            background = roundedBackground(0xCC252320.toInt(), 999.dp.toFloat())
        }
        // Runs only after streakBadge is assigned just above; calling it earlier would throw on
        // the uninitialized lateinit field.
        updateStreakBadge()
        exerciseTitle = TextView(this).apply {
            text = "PUSH-UPS"; textSize = 13f; letterSpacing = 0.14f; gravity = Gravity.CENTER
            setTextColor(0xFFFFB74D.toInt())
        }
        exerciseSelector = Button(this).apply {
            textSize = 14f; gravity = Gravity.CENTER; minWidth = 0; minHeight = 0
            compoundDrawablePadding = 10.dp; background = roundedBackground(0xE6181715.toInt(), 12.dp.toFloat())
            setTextColor(0xFFFAF9F5.toInt()); setPadding(14.dp, 8.dp, 14.dp, 8.dp)
            contentDescription = "Choose exercise"
            setOnClickListener { showExerciseMenu() }
        }
        cameraButton = Button(this).apply {
                text = "CAMERA"; textSize = 10f
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_camera_switch, 0, 0)
                background = roundedBackground(0xE6252320.toInt(), 16.dp.toFloat())
                gravity = Gravity.CENTER; compoundDrawablePadding = 2.dp
                minWidth = 0; minHeight = 0; setPadding(2.dp, 2.dp, 2.dp, 2.dp)
                setTextColor(0xFFFAF9F5.toInt())
                contentDescription = "Switch camera"; setOnClickListener {
                    // Switching the lens only rebinds the camera; the landmarker and the counters
                    // are kept.
                    useFrontCamera = !useFrontCamera
                    bindCamera()
                }
            }
        settingsButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_settings); scaleType = ImageView.ScaleType.CENTER
            background = roundedBackground(0xE6FAF9F5.toInt(), 22.dp.toFloat())
            setPadding(0, 0, 0, 0); contentDescription = "Tracking settings"
            setOnClickListener { settingsResult.launch(Intent(this@MainActivity, SettingsActivity::class.java)) }
        }
        resetButton = Button(this).apply {
                text = "RESET"; textSize = 10f
                setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_reset, 0, 0)
                background = roundedBackground(0xE6252320.toInt(), 16.dp.toFloat())
                gravity = Gravity.CENTER; compoundDrawablePadding = 2.dp
                minWidth = 0; minHeight = 0; setPadding(2.dp, 2.dp, 2.dp, 2.dp)
                setTextColor(0xFFFAF9F5.toInt())
                contentDescription = "Reset workout"; setOnClickListener { resetCounter() }
            }
        workoutButton = TextView(this).apply {
            text = "START WORKOUT"; textSize = 17f; gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.04f
            setTextColor(Color.WHITE); background = roundedBackground(0xFFCC785C.toInt(), 12.dp.toFloat())
            isClickable = true; isFocusable = true
            // The button has three states, checked in order. An active workout stops, is passed to
            // WorkoutStreak.record and refreshes the badge. A running countdown is cancelled.
            // Otherwise a new countdown starts.
            setOnClickListener {
                when {
                    workoutActive -> {
                        workoutActive = false
                        WorkoutStreak.record(this@MainActivity)
                        updateStreakBadge()
                        text = "START WORKOUT"
                        showStatus("READY WHEN YOU ARE", 0xFF5DB872.toInt())
                    }
                    countdown > 0 -> {
                        // Removing the tick is required: with countdown at zero, a pending
                        // countdownTick would take its else branch and start the workout anyway.
                        countdown = 0; uiHandler.removeCallbacks(countdownTick)
                        text = "START WORKOUT"
                        showStatus("COUNTDOWN CANCELLED", 0xFFFAF9F5.toInt())
                    }
                    else -> startCountdown()
                }
            }
        }
        // Hidden until loadInstalledModel finds no usable model file; it opens the same settings
        // screen as the gear button.
        modelButton = Button(this).apply {
                text = "CHOOSE A MODEL"; textSize = 13f
                setTextColor(Color.WHITE)
                background = roundedBackground(0xFFCC785C.toInt(), 12.dp.toFloat())
                visibility = View.GONE
                setOnClickListener { settingsResult.launch(Intent(this@MainActivity, SettingsActivity::class.java)) }
            }

        // Runs last because selectExercise writes to reps, exerciseTitle, status and
        // exerciseSelector, all of which must already be assigned.
        selectExercise(selectedExercise)

        return FrameLayout(this).apply {
            addView(preview, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(poseOverlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(
                LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    setPadding(24, 88, 24, 0)
                    addView(exerciseSelector, LinearLayout.LayoutParams(196.dp, 64.dp).apply {
                        gravity = Gravity.CENTER
                    })
                    addView(exerciseTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                        topMargin = 18
                    })
                    addView(streakBadge, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                        gravity = Gravity.CENTER; topMargin = 8.dp
                    })
                    addView(reps, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                    addView(status, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                        gravity = Gravity.CENTER; topMargin = 10
                    })
                    addView(poseStatus, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                        gravity = Gravity.CENTER; topMargin = 8.dp
                    })
                    addView(modelButton, LinearLayout.LayoutParams(196.dp, 48.dp).apply {
                        gravity = Gravity.CENTER; topMargin = 16.dp
                    })
                },
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP)
            )
            addView(
                settingsButton,
                FrameLayout.LayoutParams(44.dp, 44.dp, Gravity.TOP or Gravity.END).apply {
                    topMargin = 16.dp; rightMargin = 16.dp
                }
            )
            addView(
                LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(cameraButton, LinearLayout.LayoutParams(64.dp, 64.dp))
                    addView(resetButton, LinearLayout.LayoutParams(64.dp, 64.dp).apply {
                        topMargin = 12.dp
                    })
                },
                FrameLayout.LayoutParams(64.dp, WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL).apply {
                    rightMargin = 16.dp
                }
            )
            addView(
                LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(20.dp, 16.dp, 20.dp, 20.dp)
                    background = roundedBackground(0xE6181715.toInt(), 16.dp.toFloat())
                    addView(workoutButton, LinearLayout.LayoutParams(MATCH_PARENT, 56.dp))
                },
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM)
            )
        }
    }

    private fun selectExercise(exercise: String) {
        // resetCounter writes the label for selectedExercise, so the exercise is set first.
        selectedExercise = exercise; resetCounter()
        exerciseTitle.text = exercise.uppercase()
        showStatus("GET INTO POSITION", 0xFFFAF9F5.toInt())
        // Any name other than Push-ups or Squats falls back to the plank icon.
        val icon = when (exercise) { "Push-ups" -> R.drawable.ic_pushup_exercise; "Squats" -> R.drawable.ic_squat_exercise; else -> R.drawable.ic_plank_exercise }
        exerciseSelector.text = exercise.uppercase()
        exerciseSelector.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.ic_expand_more, 0)
        exerciseSelector.compoundDrawableTintList = android.content.res.ColorStateList.valueOf(0xFFFAF9F5.toInt())
    }

    private fun showExerciseMenu() {
        // The menu rows are built before the popup exists. Each row therefore gets a lambda that
        // reads popup only when clicked, after the assignment below has run.
        lateinit var popup: PopupWindow
        val menu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 6.dp, 0, 6.dp)
            background = roundedBackground(0xFFFAF9F5.toInt(), 14.dp.toFloat())
            addView(exerciseMenuItem({ popup }, "Push-ups", R.drawable.ic_pushup_exercise))
            addView(exerciseMenuItem({ popup }, "Squats", R.drawable.ic_squat_exercise))
            addView(exerciseMenuItem({ popup }, "Plank", R.drawable.ic_plank_exercise))
        }
        // The width is fixed at 218 dp while the height wraps the three rows; the popup opens 8 dp
        // below the selector.
        popup = PopupWindow(menu, 218.dp, WRAP_CONTENT, true).apply {
                elevation = 10.dp.toFloat()
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); isOutsideTouchable = true
            }
        popup.showAsDropDown(exerciseSelector, 0, 8.dp)
    }

    /**
     * Builds one row with an icon and a label. Tapping it dismisses the popup, then runs
     * selectExercise with the row's name, which also resets the counter.
     */
    private fun exerciseMenuItem(
        popup: () -> PopupWindow,
        name: String,
        icon: Int
    ) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; isClickable = true
        setPadding(18.dp, 12.dp, 18.dp, 12.dp)
        addView(ImageView(this@MainActivity).apply {
            setImageResource(icon)
            imageTintList = android.content.res.ColorStateList.valueOf(0xFFCC785C.toInt())
        }, LinearLayout.LayoutParams(28.dp, 28.dp))
        addView(TextView(this@MainActivity).apply {
            text = name.uppercase(); textSize = 14f; letterSpacing = 0.06f
            setTextColor(0xFF141413.toInt()); setPadding(14.dp, 0, 0, 0)
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        setOnClickListener {
            popup().dismiss()
            selectExercise(name)
        }
    }

    /**
     * Shows 3 at once and schedules the first tick one second later; countdownTick continues from
     * there.
     */
    private fun startCountdown() {
        countdown = 3; workoutButton.text = "CANCEL COUNTDOWN"
        showStatus(countdown.toString(), 0xFFE8A55A.toInt())
        uiHandler.postDelayed(countdownTick, 1_000)
    }

    private fun showStatus(message: String, color: Int) { status.text = message; status.setTextColor(color) }
    /**
     * Uses the singular only for exactly one day, so a streak of 0 shows "STREAK 0 DAYS".
     */
    private fun updateStreakBadge() { val day = WorkoutStreak.current(this); streakBadge.text = if (day == 1) "STREAK 1 DAY" else "STREAK $day DAYS" }
    private fun showPoseStatus(message: String, backgroundColor: Int) { poseStatus.text = message; poseStatus.setTextColor(0xFFFAF9F5.toInt()); poseStatus.background = roundedBackground(backgroundColor, 8.dp.toFloat()) }

    /**
     * Reloads the tracking settings, then checks that the selected model file exists with exactly
     * the expected byte size. With a valid file it enables the workout and camera controls and
     * continues to installSelectedModel, either directly when camera permission is held or through
     * the permission request. With no selection, or a file of any other size, it disables those
     * controls, clears activeModel and shows the model button.
     */
    private fun loadInstalledModel() {
        trackingSettings = TrackingSettings.load(this)
        val model = ModelCatalog.selected(this)
        if (
            model != null &&
            File(filesDir, "pose_models/${model.fileName}")
                .let { it.isFile && it.length() == model.sizeBytes }
        ) {
            workoutButton.isEnabled = true
            cameraButton.isEnabled = true
            modelButton.visibility = View.GONE
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                installSelectedModel()
            } else {
                requestCamera.launch(Manifest.permission.CAMERA)
            }
        } else {
            activeModel = null
            workoutButton.isEnabled = false
            cameraButton.isEnabled = false
            modelButton.visibility = View.VISIBLE
            showStatus("CHOOSE A POSE MODEL", 0xFFFFB74D.toInt())
            showPoseStatus("CAMERA DISABLED", 0xCCC64545.toInt())
        }
    }

    /**
     * Reads the selection again at call time, so both the permission callback and
     * loadInstalledModel install whatever is selected at that moment. With no selection it does
     * nothing.
     */
    private fun installSelectedModel() {
        val model = ModelCatalog.selected(this) ?: return
        installModel(model)
    }

    private fun roundedBackground(color: Int, radius: Float) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }

    /**
     * Converts dp to pixels by truncation; for example, 16.dp at density 2.75 gives 44 px.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    /**
     * Runs on the executor so network and file work stay off the UI thread. A missing file, or one
     * of the wrong size, is fetched again. The response must be HTTP 200, and the body is copied
     * to a .download file whose length must equal sizeBytes. Only then is the old file deleted and
     * the new one renamed into place. Any exception, including one from building the landmarker,
     * is logged and shown in the status text.
     */
    private fun installModel(model: ModelCatalog) {
        status.text = "Preparing tracking..."
        executor.execute {
            try {
                val modelDirectory = File(filesDir, "pose_models").apply { mkdirs() }
                val destination = File(modelDirectory, model.fileName)
                if (!destination.exists() || destination.length() != model.sizeBytes) {
                    // Download to a temporary file so a partial download never replaces a valid model.
                    val temporary = File(modelDirectory, "${model.fileName}.download")
                    val connection = (URL(model.downloadUrl).openConnection() as HttpURLConnection).apply {
                        // Timeouts are in milliseconds: 15 seconds to connect and 60 seconds
                        // without data while reading.
                        connectTimeout = 15_000
                        readTimeout = 60_000
                        instanceFollowRedirects = true
                    }
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("Model server returned HTTP ${connection.responseCode}.")
                    }
                    connection.inputStream.use { input ->
                        FileOutputStream(temporary).use { output -> input.copyTo(output) }
                    }
                    connection.disconnect()
                    // A length mismatch means the file is truncated or different, and this check
                    // runs before the existing destination is deleted.
                    if (temporary.length() != model.sizeBytes) {
                        throw IllegalStateException("The model download was incomplete.")
                    }
                    destination.delete()
                    if (!temporary.renameTo(destination)) {
                        throw IllegalStateException("Could not save the downloaded model.")
                    }
                }
                // Built on the executor, the same thread that runs detect, so the swap cannot
                // overlap a frame in progress.
                createLandmarker(destination)
                // View updates and camera binding need the main thread. bindCamera comes last, so
                // frames arrive only after the new landmarker and activeModel are in place.
                runOnUiThread {
                    activeModel = model
                    status.text = "Tracking ready"
                    bindCamera()
                }
            } catch (error: Exception) {
                Log.e("PoseModel", "Could not install tracking model", error)
                runOnUiThread { status.text = "Tracking setup failed: ${error.message}" }
            }
        }
    }

    /**
     * Closes any previous landmarker, then maps the new file read-only into memory. The mapping
     * stays valid after the channel closes, and modelBuffer keeps it referenced for the
     * landmarker.
     */
    private fun createLandmarker(model: File) {
        landmarker?.close()
        modelBuffer = FileInputStream(model).channel.use { channel ->
            channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size())
        }
        // Prefer the GPU delegate and fall back to the CPU when it is unavailable.
        landmarker = try {
            buildLandmarker(Delegate.GPU)
        } catch (error: Exception) {
            buildLandmarker(Delegate.CPU)
        }
    }

    /**
     * Builds options for tracking a single person in a video stream. Partial-body tracking lowers
     * detection and presence confidence from 0.5 to 0.35, and responsive tracking lowers tracking
     * confidence from 0.75 to 0.6. These values are read at build time, so a settings change takes
     * effect only when the landmarker is rebuilt.
     */
    private fun buildLandmarker(delegate: Delegate) = PoseLandmarker.createFromOptions(
        this,
        PoseLandmarker.PoseLandmarkerOptions.builder()
            .setBaseOptions(
                BaseOptions.builder()
                    .setModelAssetBuffer(requireNotNull(modelBuffer))
                    .setDelegate(delegate)
                    .build()
            )
            .setRunningMode(RunningMode.VIDEO)
            .setNumPoses(1)
            .setMinPoseDetectionConfidence(if (trackingSettings.partialBodyTracking) 0.35f else 0.5f)
            .setMinPosePresenceConfidence(if (trackingSettings.partialBodyTracking) 0.35f else 0.5f)
            .setMinTrackingConfidence(if (trackingSettings.responsiveTracking) 0.6f else 0.75f)
            .build()
    )

    /**
     * Gets the camera provider asynchronously and binds on the main executor. unbindAll first
     * removes the previous preview and analysis, so a lens switch or a reinstall replaces the use
     * cases rather than adding to them. HIGH_ACCURACY uses a 480x360 target instead of 640x480.
     * Analysis keeps only the newest frame with a queue depth of one, so slow detection skips
     * frames instead of building a backlog.
     */
    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            val provider = future.get()
            val targetSize = if (activeModel == ModelCatalog.HIGH_ACCURACY) Size(480, 360) else Size(640, 480)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                .setTargetResolution(targetSize)
                .setImageQueueDepth(1)
                .build()
            // The analyzer runs on the shared executor, queued behind any pending model
            // installation.
            analysis.setAnalyzer(executor) { detect(it) }
            provider.unbindAll()
            provider.bindToLifecycle(
                this,
                if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                Preview.Builder()
                    .setTargetResolution(targetSize)
                    .build()
                    .apply { setSurfaceProvider(preview.surfaceProvider) },
                analysis
            )
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on the executor for each frame. It passes the frame and its rotation to the landmarker
     * and turns the first pose into normalized points. It smooths them, posts the overlay and
     * pose-badge updates to the UI thread, and hands the smaller elbow and knee angles to
     * updateCounter. The finally block closes the frame on every path, including the early
     * returns. Under the keep-latest strategy CameraX delivers no further frames until the current
     * one is closed.
     */
    private fun detect(image: ImageProxy) {
        try {
            val currentLandmarker = landmarker ?: return
            // Video mode requires strictly increasing timestamps.
            val timestamp = maxOf(lastTimestamp + 1, System.currentTimeMillis())
            lastTimestamp = timestamp
            val imageWidth = image.width
            val imageHeight = image.height
            val rotation = image.imageInfo.rotationDegrees
            val mediaImage = image.image ?: return
            val options = ImageProcessingOptions.builder().setRotationDegrees(rotation).build()
            val result = MediaImageBuilder(mediaImage).build().use {
                currentLandmarker.detectForVideo(it, options, timestamp)
            }
            val rawPoints = result.landmarks().firstOrNull().orEmpty().map { landmark ->
                if (trackingSettings.hideUncertainLimbs && !(landmark.visibility().orElse(0f) >= 0.7f)) {
                    Float.NaN to Float.NaN
                } else {
                    landmark.x() to landmark.y()
                }
            }
            val points = stabilizePoints(rawPoints)
            runOnUiThread {
                poseOverlay.update(
                    mapToPreview(points, imageWidth, imageHeight, rotation),
                    if (activeModel == ModelCatalog.HIGH_ACCURACY) 45L else 90L
                )
                // A pose counts as in frame with at least 17 finite points, or 6 with partial-body
                // tracking. When no landmarks are found the count is 0, and the badge asks the
                // user to move into frame.
                val minimumVisiblePoints = if (trackingSettings.partialBodyTracking) 6 else 17
                val detected = points.count { isFinitePoint(it.first, it.second) } >= minimumVisiblePoints
                if (poseDetected != detected) {
                    poseDetected = detected
                    if (detected) {
                        showPoseStatus("BODY DETECTED", 0xCC2E8B75.toInt())
                    } else {
                        showPoseStatus("MOVE INTO FRAME", 0xCCC64545.toInt())
                    }
                }
            }
            // MediaPipe pose indices: shoulder, elbow, wrist and hip, knee, ankle on each side.
            val leftElbow = if (points.size > 15) jointAngle(points, 11, 13, 15) else null
            val rightElbow = if (points.size > 16) jointAngle(points, 12, 14, 16) else null
            val leftKnee = if (points.size > 27) jointAngle(points, 23, 25, 27) else null
            val rightKnee = if (points.size > 28) jointAngle(points, 24, 26, 28) else null
            // Taking the smaller side lets the more bent arm or leg drive the counter, and either
            // side alone is enough when the other is hidden.
            updateCounter(
                listOfNotNull(leftElbow, rightElbow).minOrNull(),
                listOfNotNull(leftKnee, rightKnee).minOrNull()
            )
        } catch (error: Exception) {
            Log.e("PoseDetection", "Frame analysis failed", error)
            // The flag is never reset, so one failing frame shows the error and later failures
            // stay in the log only.
            if (!reportedDetectionError) {
                reportedDetectionError = true
                runOnUiThread {
                    showStatus("POSE ERROR: ${error.javaClass.simpleName}", 0xFFC64545.toInt())
                }
            }
        } finally {
            image.close()
        }
    }

    /**
     * Returns the angle in degrees at the vertex point, or null when any of the three points is
     * NaN or infinite.
     */
    private fun jointAngle(
        points: List<Pair<Float, Float>>,
        firstIndex: Int,
        vertexIndex: Int,
        lastIndex: Int
    ): Double? {
        val requiredPoints = listOf(
            points[firstIndex],
            points[vertexIndex],
            points[lastIndex]
        )
        if (requiredPoints.any { !isFinitePoint(it.first, it.second) }) return null
        return angle(
            points[firstIndex].first, points[firstIndex].second,
            points[vertexIndex].first, points[vertexIndex].second,
            points[lastIndex].first, points[lastIndex].second
        )
    }

    /**
     * NaN fails both comparisons, so hidden landmarks stored as NaN count as not finite, as do
     * infinities.
     */
    private fun isFinitePoint(x: Float, y: Float) =
        abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE

    // Blends each point toward its new position to reduce jitter between frames.
    private fun stabilizePoints(rawPoints: List<Pair<Float, Float>>): List<Pair<Float, Float>> {
        // Fewer than 25 points, including the empty list when no pose is found, clears the
        // history, so the next full frame starts unsmoothed.
        if (rawPoints.size < 25) {
            smoothedPoints = emptyList()
            return rawPoints
        }
        // Each coordinate moves this fraction of the way toward its new value. With 0.60, a
        // previous 0.50 and a new 0.60 give 0.56.
        val responsiveness = if (trackingSettings.responsiveTracking) 0.90f else 0.60f
        // A size change, such as the first full frame, takes the raw points as they are.
        val smoothed = if (smoothedPoints.size != rawPoints.size) {
            rawPoints
        } else {
            rawPoints.mapIndexed { index, point ->
                val previous = smoothedPoints[index]
                when {
                    // A hidden point stays hidden, and a point reappearing after being hidden
                    // jumps straight to its raw position.
                    !isFinitePoint(point.first, point.second) ->
                        Float.NaN to Float.NaN
                    !isFinitePoint(previous.first, previous.second) ->
                        point
                    else -> {
                        val x = previous.first + (point.first - previous.first) * responsiveness
                        val y = previous.second + (point.second - previous.second) * responsiveness
                        x to y
                    }
                }
            }
        }
        smoothedPoints = smoothed
        return smoothed
    }

    // Fits the frame inside the overlay like FIT_CENTER, then rotates and mirrors each normalized point.
    private fun mapToPreview(
        points: List<Pair<Float, Float>>,
        frameWidth: Int,
        frameHeight: Int,
        rotation: Int
    ): List<Pair<Float, Float>> {
        // Before layout the overlay has no size, so an empty list is returned and nothing is
        // drawn.
        if (poseOverlay.width == 0 || poseOverlay.height == 0) return emptyList()
        // This is the frame's aspect ratio after rotation; for example, a 640x480 frame at 90
        // degrees gives 0.75.
        val rotatedWidth = if (rotation % 180 == 0) frameWidth.toFloat() / frameHeight else
            frameHeight.toFloat() / frameWidth
        val viewAspect = poseOverlay.width.toFloat() / poseOverlay.height
        val drawnWidth: Float
        val drawnHeight: Float
        // A frame wider than the view fills the width and leaves bands above and below; otherwise
        // it fills the height. For an overlay of 1080x1920 (aspect 0.5625) and a ratio of 0.75,
        // the drawn size is 1080x1440 with offsetY 240.
        if (rotatedWidth > viewAspect) {
            drawnWidth = poseOverlay.width.toFloat()
            drawnHeight = drawnWidth / rotatedWidth
        } else {
            drawnHeight = poseOverlay.height.toFloat()
            drawnWidth = drawnHeight * rotatedWidth
        }
        val offsetX = (poseOverlay.width - drawnWidth) / 2
        val offsetY = (poseOverlay.height - drawnHeight) / 2
        // Example: raw (0.25, 0.50) at 90 degrees becomes (0.50, 0.25). Mirroring for the front
        // camera leaves x at 0.50, so in the view above the point lands at (540, 600).
        return points.map { (rawX, rawY) ->
            val rotatedX: Float
            val rotatedY: Float
            when (rotation) {
                90 -> {
                    rotatedX = 1f - rawY
                    rotatedY = rawX
                }
                180 -> {
                    rotatedX = 1f - rawX
                    rotatedY = 1f - rawY
                }
                270 -> {
                    rotatedX = rawY
                    rotatedY = 1f - rawX
                }
                else -> {
                    rotatedX = rawX
                    rotatedY = rawY
                }
            }
            // The horizontal flip for the front camera keeps the points aligned with the mirrored
            // preview image.
            val x = if (useFrontCamera) 1f - rotatedX else rotatedX
            x * drawnWidth + offsetX to
                rotatedY * drawnHeight + offsetY
        }
    }

    /**
     * Synchronized with resetCounter because this runs on the executor while resets come from the
     * UI thread. Frames are ignored until the countdown switches workoutActive on. Only push-ups
     * and squats have counters, so other exercises and null angles change nothing.
     */
    @Synchronized private fun updateCounter(elbowAngle: Double?, kneeAngle: Double?) {
        if (!workoutActive) return
        when (selectedExercise) {
            "Push-ups" -> elbowAngle?.let { updatePushupCounter(it) }
            "Squats" -> kneeAngle?.let { updateSquatCounter(it) }
        }
    }

    /**
     * A two-phase detector. While up, it tracks the highest elbow angle and switches to down once
     * that top is at least 145 degrees and the current angle is 24 or more below it. While down, a
     * return to within 8 degrees of the stored top counts a rep, and the current angle becomes the
     * new top. Example: a top of 160 goes down at 136 or less and counts at 152 or more.
     */
    private fun updatePushupCounter(elbowAngle: Double) {
        val topAngle = pushupTopAngle
        if (!pushupIsDown) {
            pushupTopAngle = maxOf(topAngle ?: elbowAngle, elbowAngle)
            if ((pushupTopAngle ?: 0.0) >= 145.0 && elbowAngle <= (pushupTopAngle ?: 0.0) - 24.0) {
                pushupIsDown = true
            }
        } else if (elbowAngle >= (topAngle ?: elbowAngle) - 8.0) {
            pushupIsDown = false
            pushupTopAngle = elbowAngle
            recordRep()
        }
    }

    /**
     * Squat state, guarded like the push-up state by the synchronized methods.
     */
    private var squatTopAngle: Double? = null
    private var squatIsDown = false
    /**
     * Uses the push-up scheme on knee angles, with a 150-degree minimum top, a 32-degree drop and
     * a 10-degree return. A top of 170 goes down at 138 and counts a rep at 160.
     */
    private fun updateSquatCounter(kneeAngle: Double) {
        val topAngle = squatTopAngle
        if (!squatIsDown) {
            squatTopAngle = maxOf(topAngle ?: kneeAngle, kneeAngle)
            if ((squatTopAngle ?: 0.0) >= 150.0 && kneeAngle <= (squatTopAngle ?: 0.0) - 32.0) {
                squatIsDown = true
            }
        } else if (kneeAngle >= (topAngle ?: kneeAngle) - 10.0) {
            squatIsDown = false
            squatTopAngle = kneeAngle
            recordRep()
        }
    }

    /**
     * Called from updateCounter on the executor, so the label change is posted to the UI thread.
     */
    private fun recordRep() { repCount += 1; runOnUiThread { reps.text = "REPS $repCount" } }
    /**
     * Called on the UI thread by the reset button and by selectExercise. Plank shows a hold label
     * instead of reps.
     */
    @Synchronized private fun resetCounter() {
        repCount = 0
        pushupTopAngle = null
        pushupIsDown = false
        squatTopAngle = null
        squatIsDown = false
        reps.text = if (selectedExercise == "Plank") "HOLD 0s" else "REPS 0"
    }
    /**
     * Uses the dot product of the two vectors from the vertex. The cosine is clamped to [-1, 1]
     * because float rounding can push it slightly outside, where acos would return NaN. A vector
     * shorter than 1e-5 gives null. Example: (1,0), (0,0), (0,1) give 90 degrees.
     */
    private fun angle(ax: Float, ay: Float, bx: Float, by: Float, cx: Float, cy: Float): Double? {
        val v1x = ax - bx; val v1y = ay - by; val v2x = cx - bx; val v2y = cy - by
        val n1 = sqrt(v1x * v1x + v1y * v1y); val n2 = sqrt(v2x * v2x + v2y * v2y)
        if (n1 < 1e-5f || n2 < 1e-5f) return null
        return Math.toDegrees(acos(((v1x * v2x + v1y * v2y) / (n1 * n2)).coerceIn(-1f, 1f).toDouble()))
    }


    /**
     * Pending ticks are dropped first so none runs after the views are gone. The landmarker is
     * closed on the executor, after any frame still being detected.
     */
    override fun onDestroy() { uiHandler.removeCallbacks(countdownTick); executor.execute { landmarker?.close(); modelBuffer = null }; executor.shutdown(); super.onDestroy() }

    /**
     * Eases the skeleton from its last drawn position to each new set of points over a short
     * transition, redrawing each animation frame until the transition ends. update and onDraw both
     * run on the UI thread.
     */
    private inner class PoseOverlay : View(this@MainActivity) {
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF5DB8A6.toInt()
            strokeWidth = 4.dp.toFloat()
            strokeCap = Paint.Cap.ROUND
        }
        private val jointPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8A55A.toInt()
        }

        /**
         * The start positions of the current transition; targetPoints holds its end positions.
         */
        private var displayedPoints: List<Pair<Float, Float>> = emptyList()
        private var targetPoints: List<Pair<Float, Float>> = emptyList()
        private var transitionStartMs = 0L
        private var transitionDurationMs = 90L

        /**
         * Starts from where the running transition currently is, not from its target, so a frame
         * arriving mid-transition continues smoothly instead of jumping.
         */
        fun update(newPoints: List<Pair<Float, Float>>, transitionDurationMs: Long) {
            val now = SystemClock.uptimeMillis()
            displayedPoints = interpolatedPoints(now)
            targetPoints = newPoints
            this.transitionDurationMs = transitionDurationMs
            transitionStartMs = SystemClock.uptimeMillis()
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val points = interpolatedPoints(SystemClock.uptimeMillis())
            // Draws nothing below 17 points. Arms and shoulders need indices up to 16, torso lines
            // need 25 points and legs need 29.
            if (points.size < 17) return
            val connections = mutableListOf(
                intArrayOf(11, 13, 15), intArrayOf(12, 14, 16), intArrayOf(11, 12)
            )
            if (points.size >= 25) {
                connections += listOf(intArrayOf(11, 23), intArrayOf(12, 24), intArrayOf(23, 24))
            }
            if (points.size >= 29) {
                connections += listOf(intArrayOf(23, 25, 27), intArrayOf(24, 26, 28))
            }
            val visiblePoints = linkedSetOf<Int>()
            connections.forEach { connection ->
                for (index in 0 until connection.lastIndex) {
                    val startReference = points[connection[index]]
                    val endReference = points[connection[index + 1]]
                    if (
                        abs(startReference.first) > Float.MAX_VALUE ||
                        abs(startReference.second) > Float.MAX_VALUE ||
                        abs(endReference.first) > Float.MAX_VALUE ||
                        abs(endReference.second) > Float.MAX_VALUE
                    ) continue
                    canvas.drawLine(startReference.first, startReference.second, endReference.first, endReference.second, linePaint)
                }
                // Every index of a connection is collected even when its segments were skipped;
                // the circle loop filters hidden points again.
                visiblePoints += connection.toList()
            }
            visiblePoints.forEach { index ->
                val point = points[index]
                if (isFinitePoint(point.first, point.second)) {
                    canvas.drawCircle(point.first, point.second, 5.dp.toFloat(), jointPaint)
                }
            }
            // Keeps requesting frames until the transition time has passed, so the final frame
            // draws the targets exactly.
            if (
                transitionStartMs > 0L &&
                SystemClock.uptimeMillis() - transitionStartMs < transitionDurationMs
            ) {
                postInvalidateOnAnimation()
            }
        }

        private fun interpolatedPoints(now: Long): List<Pair<Float, Float>> {
            // Returns the targets directly when the sizes differ or no transition has started yet.
            if (displayedPoints.size != targetPoints.size || transitionStartMs == 0L) {
                return targetPoints
            }
            // The blend is linear in time: 45 ms into a 90 ms transition gives 0.5, so each point
            // sits halfway. Points hidden at either end snap to the target.
            val progress = (now - transitionStartMs).toFloat() / transitionDurationMs
            val amount = progress.coerceIn(0f, 1f)
            return displayedPoints.mapIndexed { index, current ->
                val target = targetPoints[index]
                when {
                    !isFinitePoint(current.first, current.second) ||
                        !isFinitePoint(target.first, target.second) -> target
                    else -> {
                        val x = current.first + (target.first - current.first) * amount
                        val y = current.second + (target.second - current.second) * amount
                        x to y
                    }
                }
            }
        }
    }
}
