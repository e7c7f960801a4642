// Stand-in for the camera device, which this machine does not have. CameraX is real: Robolectric's
// camera shadows give it a back camera ("0") and a front camera ("1"), and ShadowImageAnalysis
// records the analyzer that the app sets, so that show() can hand it the caller's bitmaps as RGBA
// frames, on the executor that the app gave.
package stubs

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

object FakeCamera {
    @Volatile internal var analysis: ImageAnalysis? = null
    @Volatile internal var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null

    /** The lens of the camera that the analysis is bound to. */
    val lensFacing get() = analysis?.camera?.cameraInfo?.lensFacing

    fun install() {
        analysis = null; analyzer = null
        val cameras = shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java))
        listOf(CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (format in listOf(ImageFormat.YUV_420_888, ImageFormat.PRIVATE, 0x21)) {
                for (size in listOf(Size(320, 240), Size(640, 480), Size(1280, 720), Size(1920, 1080))) {
                    sizes.addOutputSize(format, size)
                }
            }
            shadowOf(characteristics).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
                set(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
                )
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            }
            cameras.addCamera(id.toString(), characteristics)
        }
    }

    /** Hands the bitmap to the app's analyzer as an RGBA frame and waits until it is analysed. */
    fun show(bitmap: Bitmap) {
        val (executor, analyzer) = checkNotNull(analyzer) { "No analyzer is set." }
        val done = CountDownLatch(1)
        executor.execute {
            try {
                analyzer.analyze(Frame(RgbaImage(bitmap)))
            } finally {
                done.countDown()
            }
        }
        check(done.await(10, TimeUnit.SECONDS)) { "The frame was not analysed." }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** CameraX keeps its camera provider for the whole process; a test ends with this. */
    fun shutdown() {
        ProcessCameraProvider.shutdown().get()
    }

    /**
     * Unlike a real android.media.Image, close() here frees nothing, and getTransform and
     * getScalingMode always return 0. The timestamp is the time the object was made, not a capture
     * time.
     */
    private class RgbaImage(bitmap: Bitmap) : Image() {
        private val frameWidth = bitmap.width
        private val frameHeight = bitmap.height
        private val timestamp = System.nanoTime()
        private val plane = object : Plane() {
            private val pixels = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4).apply {
                val colors = IntArray(frameWidth * frameHeight)
                bitmap.getPixels(colors, 0, frameWidth, 0, 0, frameWidth, frameHeight)
                colors.forEach { putInt(it shl 8 or (it ushr 24)) }
                rewind()
            }

            override fun getRowStride() = frameWidth * 4
            override fun getPixelStride() = 4
            override fun getBuffer(): ByteBuffer = pixels
        }

        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = frameWidth
        override fun getHeight() = frameHeight
        override fun getTimestamp() = timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() {}
    }

    private class Frame(private val image: Image) : ImageProxy {
        private var cropRect = Rect(0, 0, image.width, image.height)

        override fun close() = image.close()
        override fun getCropRect() = cropRect
        override fun setCropRect(rect: Rect?) {
            cropRect = rect ?: Rect(0, 0, image.width, image.height)
        }
        override fun getFormat() = image.format
        override fun getHeight() = image.height
        override fun getWidth() = image.width
        override fun getPlanes() = image.planes.map { plane ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = plane.rowStride
                override fun getPixelStride() = plane.pixelStride
                override fun getBuffer(): ByteBuffer = plane.buffer
            }
        }.toTypedArray<ImageProxy.PlaneProxy>()
        /**
         * Every frame reports rotation 0 and an identity sensor-to-buffer matrix. Real CameraX
         * frames carry the rotation and transform of the camera they come from.
         */
        override fun getImageInfo(): ImageInfo =
            ImmutableImageInfo.create(TagBundle.emptyBundle(), image.timestamp, 0, Matrix(), 0)
        override fun getImage() = image
    }
}

/** Records the analyzer that the app sets on its ImageAnalysis, then sets it as usual. */
@Implements(ImageAnalysis::class)
class ShadowImageAnalysis {
    @RealObject
    private lateinit var realAnalysis: ImageAnalysis

    @Implementation
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        FakeCamera.analysis = realAnalysis
        FakeCamera.analyzer = executor to analyzer
        reflector(ImageAnalysisReflector::class.java, realAnalysis).setAnalyzer(executor, analyzer)
    }

    @ForType(ImageAnalysis::class)
    private interface ImageAnalysisReflector {
        @Direct
        fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer)
    }
}
