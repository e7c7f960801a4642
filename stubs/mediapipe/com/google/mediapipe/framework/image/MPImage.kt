// Stand-in for MediaPipe's image classes: com.google.mediapipe is not served, and its native core
// cannot load on the JVM. Only the members that MainActivity calls.
package com.google.mediapipe.framework.image

import android.media.Image
import java.io.Closeable

/** A camera frame for the landmarker: an android.media.Image whose first plane holds RGBA pixels. */
class MPImage internal constructor(internal val image: Image) : Closeable {
    // The frame belongs to the camera, which closes it.
    override fun close() {}
}

class MediaImageBuilder(private val image: Image) {
    fun build() = MPImage(image)
}
