/*
 * Captures the host Application when the system creates this provider, and from there starts the
 * SDK's ApplicationManager and WmsEventsListener. application() hands the stored Application to
 * code such as ChatProvider and ImageViewerViewModel, and returns null until onCreate has run.
 */
package com.zoho.livechat.android.provider

import android.app.Application
import app.conversations.wms.WmsEventsListener
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import yi.ApplicationManager

/**
 * Created by the system before the host's Application.onCreate; keeps the Application for the SDK.
 * It serves no data.
 */
class MobilistenInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Stays null if the context is not an Application; the manager is then not started, but
        // the WMS listener starts either way.
        application = context?.applicationContext as? Application
        application?.let(ApplicationManager::start)
        WmsEventsListener.start()
        return true
    }

    /**
     * Every data operation is inert: no rows, no type, nothing written.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        private var application: Application? = null

        @JvmStatic
        fun application(): Application? = application
    }
}
