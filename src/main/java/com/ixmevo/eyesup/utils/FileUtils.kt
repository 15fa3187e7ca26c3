package com.ixmevo.eyesup.utils

import android.content.Context
import android.net.Uri

/**
 * File paths for picked content.
 */
object FileUtils {

    /**
     * The file path behind a picked uri: a file uri gives its own path, a content uri the "_data"
     * column of its row. Null when the uri is null or no path is stored for it.
     */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if ("file".equals(uri.scheme, true)) {
            return uri.path
        }
        var path: String? = null
        try {
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndexOrThrow("_data"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return path
    }
}
