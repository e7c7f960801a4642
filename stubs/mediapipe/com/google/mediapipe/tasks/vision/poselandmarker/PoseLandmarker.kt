// Stand-in for MediaPipe's pose landmarker: com.google.mediapipe is not served, and its native
// core cannot load on the JVM. Only the members that MainActivity calls. It finds the pose in the
// frame itself: landmark i (0 to 32) is a dot of the colour red 255, green 7 * i, blue 0 in the
// RGBA frame, and its landmark is the dot's centre, normalised, with visibility 1, or visibility 0
// where that colour is absent. A frame with no dot holds no pose. This machine has no GPU, so the
// GPU delegate fails as it does on such a device.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable

class PoseLandmarker private constructor() : Closeable {
    // Frames are searched as they come; the rotation is left to the caller.
    fun detectForVideo(image: MPImage, options: ImageProcessingOptions, timestampMs: Long): PoseLandmarkerResult {
        val frame = image.image
        val plane = frame.planes[0]
        val pixels = plane.buffer
        val sums = Array(LANDMARKS) { LongArray(3) }
        for (y in 0 until frame.height) {
            for (x in 0 until frame.width) {
                val offset = y * plane.rowStride + x * plane.pixelStride
                val green = pixels.get(offset + 1).toInt() and 0xFF
                val index = green / 7
                if (
                    pixels.get(offset).toInt() and 0xFF == 255 && pixels.get(offset + 2).toInt() == 0 &&
                    green % 7 == 0 && index < LANDMARKS
                ) {
                    sums[index][0] += x.toLong(); sums[index][1] += y.toLong(); sums[index][2] += 1
                }
            }
        }
        if (sums.all { it[2] == 0L }) return PoseLandmarkerResult(emptyList())
        return PoseLandmarkerResult(listOf(sums.map { (x, y, count) ->
            if (count == 0L) NormalizedLandmark(0f, 0f, 0f) else NormalizedLandmark(
                (x.toFloat() / count + 0.5f) / frame.width, (y.toFloat() / count + 0.5f) / frame.height, 1f
            )
        }))
    }

    override fun close() {}

    class PoseLandmarkerOptions private constructor(val baseOptions: BaseOptions) {
        // The dots are certain, so the pose count and the confidence thresholds change nothing here.
        class Builder {
            private var baseOptions: BaseOptions? = null

            fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }
            fun setRunningMode(mode: RunningMode) = this
            fun setNumPoses(numPoses: Int) = this
            fun setMinPoseDetectionConfidence(confidence: Float) = this
            fun setMinPosePresenceConfidence(confidence: Float) = this
            fun setMinTrackingConfidence(confidence: Float) = this
            fun build() = PoseLandmarkerOptions(requireNotNull(baseOptions) { "No base options were given." })
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        private const val LANDMARKS = 33

        fun createFromOptions(context: Context, options: PoseLandmarkerOptions): PoseLandmarker {
            check(options.baseOptions.delegate != Delegate.GPU) { "The GPU delegate is not available on this device." }
            return PoseLandmarker()
        }
    }
}

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks() = landmarks
}
