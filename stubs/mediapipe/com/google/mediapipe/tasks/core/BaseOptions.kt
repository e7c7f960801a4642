// Stand-in for MediaPipe's task options: com.google.mediapipe is not served, and its native core
// cannot load on the JVM. Only the members that MainActivity calls.
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetBuffer: ByteBuffer, val delegate: Delegate) {
    class Builder {
        private var modelAssetBuffer: ByteBuffer? = null
        private var delegate = Delegate.CPU

        fun setModelAssetBuffer(buffer: ByteBuffer) = apply { modelAssetBuffer = buffer }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun build() = BaseOptions(requireNotNull(modelAssetBuffer) { "No model asset was given." }, delegate)
    }

    companion object {
        fun builder() = Builder()
    }
}
