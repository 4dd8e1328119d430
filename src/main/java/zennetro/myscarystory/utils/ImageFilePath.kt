package zennetro.myscarystory.utils

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object ImageFilePath {

    /** The file path behind a picked image: a file: Uri's own path, else the MediaStore DATA column. */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == "file") return uri.path
        val column = MediaStore.Images.Media.DATA
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(it.getColumnIndexOrThrow(column))
        }
        return null
    }
}
