/*
 * Stand-in for ML Kit face detection, whose on-device model does not run on the JVM. It finds
 * faces by a plain rule instead:
 * - a face is each 4-connected region of pixels whose red channel is at least 200 (the marker);
 *   its bounding box is the region's box;
 * - in the region's upper half, mean green over the left and right halves of the box gives the
 *   left and right eye-open probabilities (green / 255), and mean blue gives the yaw
 *   (headEulerAngleY = (blue - 128) * 90 / 128 degrees);
 * - in its lower half, mean green gives the smiling probability and mean blue the pitch
 *   (headEulerAngleX), the same way.
 * process answers with a real play-services Task, already complete.
 */
package com.google.mlkit.vision.face

import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(
  val boundingBox: Rect,
  val headEulerAngleX: Float,
  val headEulerAngleY: Float,
  val leftEyeOpenProbability: Float?,
  val rightEyeOpenProbability: Float?,
  val smilingProbability: Float?,
)

class FaceDetectorOptions private constructor(val performanceMode: Int, val classificationMode: Int) {
  class Builder {
    private var performanceMode = PERFORMANCE_MODE_FAST
    private var classificationMode = CLASSIFICATION_MODE_NONE

    fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }

    fun setClassificationMode(mode: Int) = apply { classificationMode = mode }

    fun build() = FaceDetectorOptions(performanceMode, classificationMode)
  }

  companion object {
    const val PERFORMANCE_MODE_FAST = 1
    const val PERFORMANCE_MODE_ACCURATE = 2
    const val CLASSIFICATION_MODE_NONE = 1
    const val CLASSIFICATION_MODE_ALL = 2
  }
}

object FaceDetection {
  @JvmStatic fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) : AutoCloseable {
  fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(detect(image))

  override fun close() = Unit

  private fun detect(image: InputImage): List<Face> {
    val bitmap = image.bitmap
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    val seen = BooleanArray(pixels.size)
    val faces = ArrayList<Face>()
    for (start in pixels.indices) {
      if (seen[start] || Color.red(pixels[start]) < 200) continue
      val region = ArrayList<Int>()
      val stack = ArrayDeque(listOf(start))
      seen[start] = true
      while (stack.isNotEmpty()) {
        val index = stack.removeLast()
        region.add(index)
        val x = index % width
        val y = index / width
        for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
          val next = ny * width + nx
          if (nx in 0 until width && ny in 0 until height && !seen[next] && Color.red(pixels[next]) >= 200) {
            seen[next] = true
            stack.addLast(next)
          }
        }
      }
      faces.add(face(region, pixels, width))
    }
    return faces
  }

  private fun face(region: List<Int>, pixels: IntArray, width: Int): Face {
    val box = Rect(region.minOf { it % width }, region.minOf { it / width }, region.maxOf { it % width } + 1, region.maxOf { it / width } + 1)
    val upper = region.filter { it / width < box.centerY() }
    val lower = region.filter { it / width >= box.centerY() }
    fun mean(part: List<Int>, channel: (Int) -> Int) = if (part.isEmpty()) 128f else part.map { channel(pixels[it]) }.average().toFloat()
    fun angle(blue: Float) = (blue - 128f) * 90f / 128f
    val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
    return Face(
      boundingBox = box,
      headEulerAngleX = angle(mean(lower, Color::blue)),
      headEulerAngleY = angle(mean(upper, Color::blue)),
      leftEyeOpenProbability = if (classify) mean(upper.filter { it % width < box.centerX() }, Color::green) / 255f else null,
      rightEyeOpenProbability = if (classify) mean(upper.filter { it % width >= box.centerX() }, Color::green) / 255f else null,
      smilingProbability = if (classify) mean(lower, Color::green) / 255f else null,
    )
  }
}
