/*
 * Runs a guided face-movement check for a React Native app: it speaks prompts with text-to-speech,
 * scores recorded clips for one requested action with on-device ML Kit face detection, picks the
 * clearest frontal frame from a longer live recording, and joins several clips into one MP4. All
 * video work goes to one single-thread executor, so these calls queue and finish in the order they
 * arrive, and each promise is settled from that worker thread. A speak call works only after the
 * speech engine reports a successful init, and each call replaces the engine's single progress
 * listener. Frames and merged videos are written to the app cache directory and returned as file
 * URIs.
 */
package com.dorrolor.os.staging

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class DorroLorHVChallengeModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * One thread for every media job, so two decodes or merges never run at the same time.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * The init callback arrives asynchronously and is the only place that sets the ready flag.
     */
    private val speech: TextToSpeech = TextToSpeech(context) { status ->
        speechReady = status == TextToSpeech.SUCCESS
    }
    /**
     * Volatile because the engine's callback thread writes it and the bridge thread reads it.
     */
    @Volatile private var speechReady = false
    /**
     * Promises of utterances not yet finished, by id, so a later call's listener still settles an
     * earlier call's promise.
     */
    private val pendingSpeech: MutableMap<String, Promise> = Collections.synchronizedMap(HashMap())

    override fun getName(): String = "DorroLorHVChallenge"

    override fun invalidate() {
        speech.shutdown()
        worker.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun speak(message: String, promise: Promise) {
        // Resolves false rather than rejecting, so the caller can go on without audio.
        if (!speechReady) {
            promise.resolve(false)
            return
        }
        // A timestamp id, so the listener can tell this utterance's events from those of any
        // other.
        val id = "hv" + System.nanoTime()
        pendingSpeech[id] = promise
        // The engine keeps one listener, so this one replaces the listener set by an earlier call;
        // it settles whichever pending promise the event's id belongs to, so an utterance flushed
        // by this call still settles its own promise.
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                pendingSpeech.remove(utteranceId)?.resolve(true)
            }
            @Deprecated("Compatibility with older Android speech engines")
            override fun onError(utteranceId: String?) {
                pendingSpeech.remove(utteranceId)?.resolve(false)
            }
            override fun onError(utteranceId: String?, errorCode: Int) {
                pendingSpeech.remove(utteranceId)?.resolve(false)
            }
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                pendingSpeech.remove(utteranceId)?.resolve(false)
            }
        })
        speech.setLanguage(Locale.ENGLISH)
        // Text is cut to its first 220 characters, and QUEUE_FLUSH drops anything still queued; if
        // the engine refuses the request, the promise resolves false at once, since no callback
        // will follow.
        if (speech.speak(message.take(220), TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            pendingSpeech.remove(id)?.resolve(false)
        }
    }

    @ReactMethod
    fun stopSpeaking(promise: Promise) {
        speech.stop()
        promise.resolve(true)
    }

    @ReactMethod
    fun evaluateStep(uri: String, action: String, promise: Promise) {
        // Checked before any work is queued, so a bad action fails without opening the video.
        if (action !in setOf("center", "turn", "blink", "smile")) {
            promise.reject("HV_ACTION_INVALID", "Unknown action")
            return
        }
        worker.execute {
            val retriever = MediaMetadataRetriever()
            // A new detector is made for each call and closed in the finally block; fast mode with
            // classification gives the eye and smile probabilities read below.
            val detector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .build()
            )
            try {
                retriever.setDataSource(context, Uri.parse(uri))
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                // Duration comes from metadata in milliseconds; a missing or unreadable value
                // becomes 0 and fails this check.
                if (duration < 1_800L) throw IllegalArgumentException("Video too short to assess")
                val faces = ArrayList<Face>()
                // Blinks are brief, so twice as many frames are sampled for them.
                val checked = if (action == "blink") 28 else 14
                var centered = 0
                for (index in 1..checked) {
                    // Converts milliseconds to microseconds and spaces the samples evenly, leaving
                    // out both ends: with 2,000 ms and 14 samples, index 1 is 2,000×1×1,000/15 =
                    // 133,333 µs and index 14 is 1,866,666 µs.
                    val frameTimeUs = duration * index * 1_000L / (checked + 1)
                    // Frames that fail to decode are skipped, so fewer faces than samples may be
                    // collected.
                    val bitmap = retriever.getScaledFrameAtTime(
                        frameTimeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST,
                        480,
                        640
                    ) ?: continue
                    try {
                        val result = Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0)), 5, TimeUnit.SECONDS)
                        // Frames with no face or with several faces are left out of every list
                        // below.
                        if (result.size == 1) {
                            val face = result[0]
                            faces.add(face)
                            val bounds = face.boundingBox
                            val cx = bounds.exactCenterX() / bitmap.width
                            val cy = bounds.exactCenterY() / bitmap.height
                            // The face centre must lie in the middle 68% of the frame on both
                            // axes, and the box must be at least 18% of the frame height.
                            if (cx in 0.16f..0.84f && cy in 0.16f..0.84f && bounds.height() >= bitmap.height * 0.18f) {
                                centered++
                            }
                        }
                    } finally {
                        // Frees each bitmap right after detection, so at most one decoded frame is
                        // held at a time.
                        bitmap.recycle()
                    }
                }
                // Every verdict requires at least 7 single-face frames, 5 of them centred;
                // otherwise the status is "retry" with the framing message.
                val hasAxis = faces.size >= 7 && centered >= 5
                val yaw = faces.map { it.headEulerAngleY.toDouble() }
                val pitch = faces.map { it.headEulerAngleX.toDouble() }
                // Keeps only frames where both eye probabilities are present and not negative,
                // averaging them into one openness value per frame.
                val eyes = faces.mapNotNull {
                    val left = it.leftEyeOpenProbability
                    val right = it.rightEyeOpenProbability
                    if (left != null && right != null && left >= 0f && right >= 0f) ((left + right) / 2).toDouble() else null
                }
                val smiles = faces.mapNotNull {
                    it.smilingProbability?.takeIf { value -> value >= 0f }?.toDouble()
                }
                // Acceptance needs a contrast within the clip: for "turn", one frame with yaw of
                // at least 18° and one within 12°; for "smile", one sample of at least 0.66 and
                // one of at most 0.55.
                val accepted = hasAxis && when (action) {
                    "center" -> yaw.count { abs(it) <= 18.0 } >= 5 && pitch.count { abs(it) <= 18.0 } >= 5
                    "turn" -> yaw.any { abs(it) >= 18.0 } && yaw.any { abs(it) <= 12.0 }
                    "blink" -> eyes.size >= 9 && countBlinks(eyes) >= 1
                    "smile" -> smiles.size >= 5 && smiles.any { it >= 0.66 } && smiles.any { it <= 0.55 }
                    else -> false
                }
                // Looser thresholds that turn a failed attempt into "almost"; it is never true
                // when the action was accepted.
                val near = hasAxis && !accepted && when (action) {
                    "center" -> yaw.any { abs(it) <= 23.0 }
                    "turn" -> yaw.any { abs(it) >= 11.0 }
                    "blink" -> eyes.size >= 6 && eyes.min() <= 0.52
                    "smile" -> smiles.any { it >= 0.48 }
                    else -> false
                }
                promise.resolve(Arguments.createMap().apply {
                    putString("status", if (accepted) "accepted" else if (near) "almost" else "retry")
                    putInt("framesWithFace", faces.size)
                    putInt("framesCentered", centered)
                    // Takes the yaw farthest from zero: for yaws of −20 and 5 it picks −20, so the
                    // direction is −1; within ±15° it is 0.
                    val turnYaw = yaw.maxByOrNull { abs(it) } ?: 0.0
                    putInt("turnDirection", when { turnYaw > 15.0 -> 1; turnYaw < -15.0 -> -1; else -> 0 })
                    putInt("framesChecked", checked)
                    putString("message", when {
                        accepted -> "Action observed. Government and anti-spoof verification remain pending."
                        !hasAxis -> "Keep exactly one face inside the oval throughout the recording."
                        near -> "Almost there. Repeat the movement more clearly."
                        else -> "Movement not confirmed. Please retry."
                    })
                })
            } catch (error: Exception) {
                // Any failure, including a detection timeout, rejects with one generic message and
                // keeps the cause as the error.
                promise.reject("HV_STEP_ASSESSMENT", "This action cannot be confirmed. Repeat this step.", error)
            } finally {
                // Runs on success and on failure, so the detector and retriever are always
                // released.
                detector.close()
                retriever.release()
            }
        }
    }

    // Counts open -> closed -> reopened transitions in the eye-open samples.
    private fun countBlinks(values: List<Double>): Int {
        // Needs at least 9 samples, the same minimum the blink rule checks.
        if (values.size < 9) return 0
        // Phase 0 waits for open eyes, phase 1 tracks the open peak until the eyes close, and
        // phase 2 waits for them to reopen.
        var phase = 0
        var maximum = 0.0
        var count = 0
        for (value in values) {
            when (phase) {
                0 -> if (value >= 0.57) { phase = 1; maximum = value }
                1 -> {
                    maximum = maxOf(maximum, value)
                    // A close counts only if the value drops to 0.46 or below and falls at least
                    // 0.23 from the peak: for 0.9, 0.8, 0.3, 0.7 the third sample closes, the
                    // fourth reopens, and the count is 1.
                    if (value <= 0.46 && maximum - value >= 0.23) phase = 2
                }
                else -> if (value >= 0.55 && value - 0.46 >= 0.09) { count++; phase = 1; maximum = value }
            }
        }
        return count
    }

    @ReactMethod
    fun extractComparisonFrame(videoUri: String, promise: Promise) {
        worker.execute {
            val retriever = MediaMetadataRetriever()
            // Accurate mode is used here, because only one frame is chosen and its quality matters
            // more than speed.
            val detector = FaceDetection.getClient(
                FaceDetectorOptions.Builder()
                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .build()
            )
            var output: File? = null
            try {
                retriever.setDataSource(context, Uri.parse(videoUri))
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                // Requires at least 12 seconds of live video.
                if (duration < 12_000L) throw IllegalArgumentException("Live capture was too short")
                var bestTimeUs: Long? = null
                var bestScore = Double.NEGATIVE_INFINITY
                // Ten fixed points between 10% and 90% of the clip; at 12,000 ms the first is
                // 12,000×1,000×0.10 = 1,200,000 µs.
                listOf(0.10, 0.16, 0.22, 0.28, 0.36, 0.45, 0.55, 0.68, 0.80, 0.90).forEach { ratio ->
                    val timeUs = (duration * 1_000.0 * ratio).toLong()
                    val bitmap = retriever.getScaledFrameAtTime(
                        timeUs,
                        MediaMetadataRetriever.OPTION_CLOSEST,
                        640,
                        800
                    ) ?: return@forEach
                    try {
                        val faces = Tasks.await(detector.process(InputImage.fromBitmap(bitmap, 0)), 5, TimeUnit.SECONDS)
                        if (faces.size != 1) return@forEach
                        val face = faces[0]
                        val centreX = face.boundingBox.exactCenterX() / bitmap.width
                        val centreY = face.boundingBox.exactCenterY() / bitmap.height
                        val relativeArea = face.boundingBox.width().toDouble() * face.boundingBox.height() /
                            (bitmap.width.toDouble() * bitmap.height.toDouble())
                        // The box area as a share of the frame area; the horizontal band here
                        // is narrower than the vertical one.
                        if (centreX !in 0.19f..0.81f || centreY !in 0.16f..0.84f || relativeArea < 0.075) {
                            return@forEach
                        }
                        // Rejects frames where yaw is over 17° or pitch is over 16°, so only
                        // near-frontal poses are scored.
                        if (abs(face.headEulerAngleY) > 17.0 || abs(face.headEulerAngleX) > 16.0) return@forEach
                        // Missing or negative eye probabilities count as 0, so closed or unknown
                        // eyes lower the score.
                        val eyes = (face.leftEyeOpenProbability ?: 0f).coerceAtLeast(0f).toDouble() +
                            (face.rightEyeOpenProbability ?: 0f).coerceAtLeast(0f).toDouble()
                        // For example, area 0.2, yaw 10°, pitch 5° and eyes 0.9 + 0.9 score 2.0 −
                        // 0.55 − 0.275 + 1.8 = 2.975; a tie keeps the earlier frame.
                        val score = relativeArea * 10.0 -
                            abs(face.headEulerAngleY) * 0.055 -
                            abs(face.headEulerAngleX) * 0.055 +
                            eyes
                        if (score > bestScore) {
                            bestScore = score
                            bestTimeUs = timeUs
                        }
                    } finally {
                        bitmap.recycle()
                    }
                }
                // Null when no sampled frame passed every filter.
                val frameTimeUs = bestTimeUs ?: throw IllegalArgumentException("No clear front-facing image in live recording")
                // The winning time is decoded again at full size, because the scored bitmaps were
                // downscaled and have already been recycled.
                val frame = retriever.getFrameAtTime(
                    frameTimeUs,
                    MediaMetadataRetriever.OPTION_CLOSEST
                ) ?: throw IllegalStateException("Could not decode original comparison frame")
                // A nanosecond suffix gives each call its own file name.
                val file = File(context.cacheDir, "hv-live-frame-" + System.nanoTime() + ".jpg")
                output = file
                try {
                    FileOutputStream(file).use { stream ->
                        if (!frame.compress(Bitmap.CompressFormat.JPEG, 92, stream)) {
                            throw IllegalStateException("Could not preserve comparison frame")
                        }
                    }
                    // A JPEG under 4 KB is treated as a failed write.
                    if (file.length() < 4_096L) throw IllegalStateException("Comparison frame was incomplete")
                    promise.resolve(Uri.fromFile(file).toString())
                } finally {
                    frame.recycle()
                }
            } catch (error: Exception) {
                // Removes a partly written file; output is still null if the failure came before
                // the file was named.
                output?.delete()
                promise.reject(
                    "HV_LIVE_FRAME",
                    "Could not select a clear comparison image from the live video. Please retake the recording.",
                    error
                )
            } finally {
                detector.close()
                retriever.release()
            }
        }
    }

    @ReactMethod
    fun mergeVideos(uris: ReadableArray, promise: Promise) {
        worker.execute {
            // The path is fixed before the try block, so the catch block can delete it.
            val output = File(context.cacheDir, "hv-accepted-" + System.nanoTime() + ".mp4")
            var muxer: MediaMuxer? = null
            var started = false
            try {
                // Accepts 2 to 7 clips; the message is the same for too few and too many.
                if (uris.size() < 2 || uris.size() > 7) {
                    throw IllegalArgumentException("Missing action recordings")
                }
                muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                var destinationTrack = -1
                var expectedMime = ""
                // Starts at −1, so the first segment's first sample is written at −1 + 33,333 =
                // 33,332 µs.
                var offsetUs = -1L
                for (segment in 0 until uris.size()) {
                    val uri = uris.getString(segment) ?: throw IllegalArgumentException("Missing segment")
                    val extractor = MediaExtractor()
                    try {
                        extractor.setDataSource(context, Uri.parse(uri), null)
                        // Uses the first track whose MIME type begins with "video/"; audio and
                        // other tracks are not copied.
                        val sourceTrack = (0 until extractor.trackCount).firstOrNull {
                            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
                        } ?: throw IllegalArgumentException("No video track")
                        val format = extractor.getTrackFormat(sourceTrack)
                        val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                        // The muxer takes the track format from the first clip and must be started
                        // before any sample is written; later clips must match its MIME type.
                        if (!started) {
                            destinationTrack = muxer.addTrack(format)
                            muxer.start()
                            started = true
                            expectedMime = mime
                        } else if (mime != expectedMime) {
                            throw IllegalArgumentException("Incompatible action recordings")
                        }
                        extractor.selectTrack(sourceTrack)
                        // A 4 MiB direct buffer, created once per clip, receives each compressed
                        // sample.
                        val buffer = ByteBuffer.allocateDirect(4 * 1024 * 1024)
                        val info = MediaCodec.BufferInfo()
                        // A fixed gap of about one frame at 30 fps between clips, so the first
                        // sample of a clip does not share a timestamp with the last sample of the
                        // one before.
                        val playbackDeltaUs = 33_333L
                        var firstUs = -1L
                        var maximumUs = offsetUs
                        while (true) {
                            buffer.clear()
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) break
                            val sourceUs = extractor.sampleTime
                            if (firstUs < 0L) firstUs = sourceUs
                            // Shifts each clip so it starts at zero and then follows the previous
                            // clip: if the first clip's last sample is 2,000,000 µs after its
                            // start, it lands at 2,033,332 µs, and the next clip begins at
                            // 2,066,665 µs.
                            val normalizedUs = offsetUs + playbackDeltaUs + maxOf(0L, sourceUs - firstUs)
                            // Holds the latest timestamp written so far, which becomes the next
                            // clip's offset even when samples arrive out of timestamp order.
                            maximumUs = maxOf(maximumUs, normalizedUs)
                            info.set(0, size, normalizedUs, extractor.sampleFlags)
                            muxer.writeSampleData(destinationTrack, buffer, info)
                            extractor.advance()
                        }
                        // An unchanged offset means no sample was read, so the clip is rejected as
                        // empty.
                        if (maximumUs <= offsetUs) throw IllegalArgumentException("Empty action segment")
                        offsetUs = maximumUs
                    } finally {
                        extractor.release()
                    }
                }
                // Stopping the muxer writes the MP4 index, so the file length is checked only
                // after stop and release.
                if (!started) throw IllegalStateException("No videos")
                muxer.stop()
                muxer.release()
                muxer = null
                if (output.length() < 4_096L) throw IllegalArgumentException("Combined video is invalid")
                promise.resolve(Uri.fromFile(output).toString())
            } catch (error: Exception) {
                // Stops the muxer only if it was started, and wraps stop and release in
                // runCatching, so cleanup errors cannot hide the original failure before the
                // partial file is deleted.
                muxer?.let {
                    if (started) runCatching { it.stop() }
                    runCatching { it.release() }
                }
                output.delete()
                promise.reject("HV_VIDEO_COMBINE", "Could not preserve all approved action recordings. Retry the session.", error)
            }
        }
    }
}
