// Stand-in for the phone's media store (MediaStore's authority), a host that Robolectric lacks:
// each inserted image gets a row id and a file in the cache folder, written through openFile.
package com.wellavia.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    private val rows = AtomicLong()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, rows.incrementAndGet())

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-" + uri.lastPathSegment), ParcelFileDescriptor.parseMode(mode))

    /**
     * update always reports one changed row and query always gives null, whatever the uri; the
     * system media store changes and searches real rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri) = "image/jpeg"
}
