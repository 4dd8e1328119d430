/*
 * Turns a picked image's Uri into a file path for upload.
 */
package zennetro.myscarystory.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object ImageFilePath {

    /** The file path behind a picked image: a file: Uri's own path, else the MediaStore DATA column, else null. */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        val column = MediaStore.Images.Media.DATA
        // use closes the cursor; a null cursor skips to the null answer.
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            val index = it.getColumnIndex(column)
            // A provider without the DATA column gives index -1, and so null.
            if (index >= 0 && it.moveToFirst()) return it.getString(index)
        }
        return null
    }
}
