/*
 * Lets a React Native text input accept images committed by the soft keyboard and hands each one
 * to JS as a local file. Commits are filtered for duplicates and granted read access on the
 * calling thread. They are then processed one at a time on a background thread shared by all
 * instances. That thread picks a concrete image MIME type and extension, copies the content under
 * the app's files directory, and posts a DorroLorRichContentEvent back to the view's thread.
 */
package com.dorrolor.os.staging

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.SystemClock
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.views.textinput.ReactEditText
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * EditText that advertises rich-content (image) support to the software
 * keyboard by declaring supported MIME types in its EditorInfo, and copies
 * committed keyboard content into app storage before reporting it to JS.
 */
class DorroLorRichEditText(context: Context) : ReactEditText(context) {

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Without a base connection from ReactEditText there is nothing to wrap, so no
        // rich-content support is advertised.
        val base = super.onCreateInputConnection(outAttrs) ?: return null
        EditorInfoCompat.setContentMimeTypes(outAttrs, arrayOf("image/*"))
        return InputConnectionCompat.createWrapper(base, outAttrs) { inputContentInfo, flags, _ ->
            handleCommittedContent(inputContentInfo, flags)
            // Report the content as consumed; it is handled asynchronously below.
            true
        }
    }

    private fun handleCommittedContent(inputContentInfo: InputContentInfoCompat, flags: Int) {
        val contentUri = inputContentInfo.contentUri
        val key = contentUri.toString()
        val now = SystemClock.elapsedRealtime()
        // Ignore a repeated commit of the same content within a short window.
        if (key == lastCommittedContentKey && now - lastCommittedContentAt < DUPLICATE_COMMIT_WINDOW_MS) {
            return
        }
        lastCommittedContentKey = key
        lastCommittedContentAt = now

        // The read grant is taken before the work leaves this thread; if it cannot be obtained,
        // the content is abandoned before any background work is queued.
        if ((flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (_: Exception) {
                return
            }
        }

        richContentExecutor.execute {
            try {
                val resolver = context.contentResolver
                val declaredImageMime = inputContentInfo.description
                    .filterMimeTypes("image/*")
                    ?.firstOrNull()
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.startsWith("image/") && !it.endsWith("/*") }
                val resolverImageMime = resolver.getType(contentUri)
                    ?.trim()
                    ?.lowercase()
                    ?.takeIf { it.startsWith("image/") && !it.endsWith("/*") }
                // The resolver's type wins over the keyboard's declared one. Both filters discard
                // wildcard and non-image types, and the octet-stream fallback makes the check
                // below stop the copy.
                val mimeType = resolverImageMime
                    ?: declaredImageMime
                    ?: "application/octet-stream"
                if (!mimeType.startsWith("image/")) return@execute

                val extension = extensionFor(mimeType, queryDisplayName(contentUri))
                val targetDirectory = File(context.filesDir, "DorroLor/chat-media")
                if (!targetDirectory.exists()) {
                    targetDirectory.mkdirs()
                }
                val targetFile = File(targetDirectory, "keyboard-${System.currentTimeMillis()}.$extension")
                // A null stream from the resolver ends the job without dispatching an event.
                resolver.openInputStream(contentUri)?.use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                } ?: return@execute

                val reactContext = UIManagerHelper.getReactContext(this)
                val dispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)
                val surfaceId = UIManagerHelper.getSurfaceId(this)
                // Dispatch goes through post, so the event leaves the executor thread and reaches
                // the dispatcher on the view's thread.
                post {
                    dispatcher?.dispatchEvent(
                        DorroLorRichContentEvent(
                            surfaceId = surfaceId,
                            viewId = id,
                            uri = Uri.fromFile(targetFile).toString(),
                            mimeType = mimeType,
                            fileName = targetFile.name,
                            size = targetFile.length()
                        )
                    )
                }
            } catch (_: Exception) {
                // Keyboard content that fails to copy is simply dropped.
            } finally {
                // The grant is released after every background attempt, whether the copy
                // succeeded, returned early or threw.
                try {
                    inputContentInfo.releasePermission()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Reads the provider's display name for the URI, returning null when the query yields no row,
     * lacks the column or throws; the cursor is closed in every case.
     */
    private fun queryDisplayName(uri: Uri): String? {
        var cursor: Cursor? = null
        return try {
            cursor = context.contentResolver.query(
                uri,
                arrayOf(android.provider.OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index) else null
            } else {
                null
            }
        } catch (_: Exception) {
            null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Example: image/heic with the name photo.HEIC falls through the MIME table and yields heic
     * from the name. A name without a dot gives an empty suffix, fails the 1-10 alphanumeric check
     * and yields img.
     */
    private fun extensionFor(mimeType: String, originalName: String?): String {
        val byMime = when (mimeType.lowercase()) {
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            else -> null
        }
        if (byMime != null) return byMime

        val byName = originalName
            ?.substringAfterLast('.', "")
            ?.lowercase()
            ?.takeIf { it.matches(Regex("[a-z0-9]{1,10}")) }
        return byName ?: "img"
    }

    companion object {
        private const val DUPLICATE_COMMIT_WINDOW_MS = 1_500L

        /**
         * Static, so all inputs share one worker and copies run one at a time in commit order.
         */
        private val richContentExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    private var lastCommittedContentAt = 0L
    private var lastCommittedContentKey: String? = null
}
