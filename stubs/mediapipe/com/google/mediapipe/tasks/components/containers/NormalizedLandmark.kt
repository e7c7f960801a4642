// Stand-in for MediaPipe's landmark container: com.google.mediapipe is not served, and its native
// core cannot load on the JVM. Only the members that MainActivity calls.
package com.google.mediapipe.tasks.components.containers

import java.util.Optional

class NormalizedLandmark(private val x: Float, private val y: Float, private val visibility: Float) {
    fun x() = x
    fun y() = y
    fun visibility(): Optional<Float> = Optional.of(visibility)
}
