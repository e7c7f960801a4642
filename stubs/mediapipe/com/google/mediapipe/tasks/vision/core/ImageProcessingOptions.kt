// Stand-in for MediaPipe's vision options: com.google.mediapipe is not served, and its native core
// cannot load on the JVM. Only the members that MainActivity calls.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { VIDEO }

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {
    class Builder {
        private var rotationDegrees = 0

        fun setRotationDegrees(degrees: Int) = apply { rotationDegrees = degrees }
        fun build() = ImageProcessingOptions(rotationDegrees)
    }

    companion object {
        fun builder() = Builder()
    }
}
