/*
 * Downloads each media URL passed in the arguments Bundle into a temporary file in the app cache
 * directory and returns the list of absolute file paths. The URL list is read once at
 * construction. loadInBackground walks it, createTempMediaFile names each target file, and
 * proceedWithConnection streams the HTTP body into that file. Any non-OK response, IOException or
 * failed copy makes the whole load return null rather than a partial list. proceedWithConnection
 * clears mediaUris when it finishes, which is what stops onStartLoading from forcing another load
 * afterwards.
 */
package com.vellenex.visonicalerts.data.loader

import android.content.AsyncTaskLoader
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loader downloading the media files to local storage
 */
class MediaFileLoader(context: Context,
                      args: Bundle
) : AsyncTaskLoader<List<@JvmSuppressWildcards String>>(context) {

    companion object {
        private const val TAG = "MediaFileLoader"
        private const val PACKAGE_BASE = "com.vellenex.visonicalerts.data.loader.MediaFileLoader"
        const val MEDIA_URL = "$PACKAGE_BASE.MEDIA_URL"
        const val MEDIA_NAME = "$PACKAGE_BASE.MEDIA_NAME"
        private const val KB_4 = 4096
    }

    /**
     * A missing MEDIA_URL yields an empty list, not null, so a fresh loader always starts loading;
     * each entry is parsed as a Uri and later turned back into a java.net.URL.
     */
    private var mediaUris: List<Uri>? = args.getStringArrayList(MEDIA_URL)?.let {
        it.map { Uri.parse(it) }
    } ?: ArrayList()
    private val mediaName: String? = args.getString(MEDIA_NAME)
    private val cacheDir: File = context.cacheDir

    private fun createTempMediaFile(mediaUri: Uri) : File {
        // The suffix is the extension of the last path segment, defaulting to mp4 when there is no
        // dot: "clip.jpg" gives jpg, "clip" gives mp4.
        var suffix = mediaUri.lastPathSegment?.substringAfterLast('.', "mp4")
        Log.d(TAG, String.format("path is %s, with suffix %s", "media_file", suffix))
        val tempFile = File.createTempFile("media_file", ".$suffix", cacheDir)
        tempFile.deleteOnExit()
        return tempFile
    }

    override fun loadInBackground(): List<String>? {
        if (mediaUris == null) {
            return null
        }
        val paths = ArrayList<String>()
        for(mediaUri in mediaUris!!) {
            try {
                val url = URL(mediaUri.toString())
                val resultFile = createTempMediaFile(mediaUri)
                val connection = url.openConnection() as HttpURLConnection
                connection.useCaches = false
                connection.connect()
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    return null
                }
                // A true result means the copy failed or the load was cancelled, so files already
                // downloaded are dropped along with this one.
                if (proceedWithConnection(connection, resultFile)) return null
                paths.add(resultFile.absolutePath)
            } catch (e: IOException) {
                Log.e(TAG, e.message, e)
                // A download that fails drops the whole share, as a non-OK response does.
                return null
            }
        }

        return paths
    }

    private fun proceedWithConnection(connection: HttpURLConnection, outputFile: File): Boolean {
        try {
            connection.inputStream.use { input ->
                FileOutputStream(outputFile).use { output ->
                    val buf = ByteArray(KB_4)
                    var len: Int
                    // read returns -1 at end of stream, which ends the loop; the cancel flag is
                    // checked between 4 KB chunks, so a cancellation stops the copy within one
                    // chunk.
                    while ((input.read(buf)).also { len = it } >= 0) {
                        if (isLoadInBackgroundCanceled) return true
                        output.write(buf, 0, len)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.d(TAG, "Can't save file", ex)
            return true
        } finally {
            connection.disconnect()
            mediaUris = null
        }
        return false
    }

    // Starts the download only while there are media URIs left to fetch.
    override fun onStartLoading() {
        if (mediaUris != null) {
            forceLoad()
        }
    }

    // Loading is not cancelled here, so a started download runs to completion.
    override fun onStopLoading() {
    }
}
