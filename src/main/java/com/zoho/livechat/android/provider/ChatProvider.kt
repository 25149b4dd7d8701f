/*
 * Keeps chats, messages and shown notifications in one SQLite database and exposes them through
 * content URIs, each of which the UriMatcher maps to a table. Each write goes through table() and
 * the writable database, then notifies the URI it came in on if any rows changed; query cursors
 * register on that same URI, so their observers hear about the change. The provider and its
 * companion share one DatabaseHelper: onCreate sets it, and the companion creates it on demand for
 * raw queries. The companion helpers that fetch the resolver themselves skip the database until
 * the init provider has stored the application.
 */
package com.zoho.livechat.android.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import json.GsonProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The SDK's local database (chats, messages, shown notifications) served as a ContentProvider.
 * The companion holds the chat-level operations the rest of the SDK calls.
 */
class ChatProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // Overwrites any helper the companion created earlier, so both sides use this instance
        // from then on. Using the application context means the helper holds no shorter-lived
        // context.
        helper = DatabaseHelper(context!!.applicationContext)
        return true
    }

    /**
     * The chats and conversations URIs both point to the same table. Any other URI throws, and the
     * error comes out of every operation, getType included.
     */
    private fun table(uri: Uri): String = when (matcher.match(uri)) {
        CHATS, CONVERSATIONS -> ChatContract.Conversations.TABLE
        MESSAGES -> ChatContract.Messages.TABLE
        PUSH_NOTIFICATIONS -> ChatContract.PushNotifications.TABLE
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /**
     * Reads use this handle too. The first call opens the file and, when the database is new, runs
     * DatabaseHelper.onCreate.
     */
    private fun database(): SQLiteDatabase = helper(context!!).writableDatabase

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // No group-by or having clause is passed; selection and sort order go to SQLite unchanged.
        val cursor = database().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)
        // Ties the cursor to this exact URI. A later notifyChange on the same URI from insert,
        // update or delete marks its content as changed. The chats and conversations paths are
        // separate, so a change made through one does not notify a cursor opened on the other.
        cursor.setNotificationUri(context!!.contentResolver, uri)
        return cursor
    }

    /**
     * For example, the messages URI gives
     * vnd.android.cursor.dir/vnd.com.zoho.livechat.android.provider.chat.SIQ_MESSAGES.
     */
    override fun getType(uri: Uri): String = "vnd.android.cursor.dir/vnd.${ChatContract.AUTHORITY}.${table(uri)}"

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = database().insert(table(uri), null, values)
        // SQLiteDatabase.insert returns -1 when it fails, for example for a message row without
        // the NOT NULL CHAT_ID. In that case this returns null and notifies no one.
        if (id < 0) return null
        context!!.contentResolver.notifyChange(uri, null)
        // Appends the row id to the request URI, e.g. .../conversations/42; syncConversation reads
        // it back as the chat's row id.
        return Uri.withAppendedPath(uri, id.toString())
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        // A null or empty selection deletes every row of the table. Observers are notified only
        // when at least one row was deleted.
        val count = database().delete(table(uri), selection?.takeIf { it.isNotEmpty() }, selectionArgs)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        // SQLiteDatabase.update throws on empty values, so this case returns 0 instead.
        if (values == null || values.size() == 0) return 0
        val count = database().update(table(uri), values, selection, selectionArgs)
        if (count > 0) context!!.contentResolver.notifyChange(uri, null)
        return count
    }

    /**
     * Schema version 1: the three tables are created when the database is first opened, and
     * onUpgrade changes nothing.
     */
    private class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // These column names must match the ones the companion puts in ContentValues and reads
            // in readChat, because SQLite rejects a write that names an unknown column.
            db.execSQL(
                "CREATE TABLE ${ChatContract.Conversations.TABLE} (_id INTEGER PRIMARY KEY AUTOINCREMENT, CONVID TEXT, " +
                    "CHATID TEXT, VISITORID TEXT, RCHATID TEXT, VISITID TEXT, DEPTID TEXT, DEPARTMENT_NAME TEXT, QUESTION TEXT, " +
                    "DRAFT TEXT, ATTENDER_NAME TEXT, ATTENDER_ID TEXT, ATTENDER_EMAIL TEXT, ATTENDER_IMGKEY TEXT, " +
                    "STATUS INTEGER, UNREAD_COUNT INTEGER DEFAULT 0, IS_BOT_ATTENDER INTEGER DEFAULT 0, TIME INTEGER DEFAULT 0, " +
                    "LASTMSGTIME INTEGER DEFAULT 0, QUEUE_START_TIME INTEGER DEFAULT 0, QUEUE_END_TIME INTEGER DEFAULT 0, " +
                    "QUEUE_POSITION INTEGER DEFAULT 0, TIMER_START_TIME INTEGER DEFAULT 0, TIMER_END_TIME INTEGER DEFAULT 0, " +
                    "WAITING_TIMER_START_TIME INTEGER DEFAULT 0, LAST_MESSAGE TEXT, TIMESTAMP INTEGER, ERROR_CODE INTEGER, " +
                    "VISITOR_FORM TEXT)"
            )
            // Messages of every chat share one table keyed by CHAT_ID. Its visitor column is named
            // VISITOR_ID, unlike VISITORID in the conversations table, and deleteConversation
            // depends on that difference.
            db.execSQL(
                "CREATE TABLE ${ChatContract.Messages.TABLE} (_id INTEGER PRIMARY KEY AUTOINCREMENT, ACKNOWLEDGEMENT_KEY TEXT, " +
                    "VISITOR_ID TEXT, CHAT_ID TEXT NOT NULL, R_CHAT_ID TEXT, CONVERSATION_ID TEXT, MESSAGE_TYPE TEXT, " +
                    "STATUS INTEGER, MESSAGE_ID TEXT, UNIQUE_ID TEXT, MESSAGE TEXT, SENDER TEXT, DISPLAY_NAME TEXT, " +
                    "ATTACHMENT TEXT, META TEXT, RESPONDED_MESSAGE TEXT, IS_BOT INTEGER DEFAULT 0, EXTRAS TEXT, " +
                    "READ_STATUS INTEGER, COMMENT TEXT, SERVER_TIME INTEGER, CLIENT_TIME INTEGER, SEQUENCE_ID INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE ${ChatContract.PushNotifications.TABLE} (_id INTEGER PRIMARY KEY AUTOINCREMENT, CHATID TEXT, " +
                    "SENDER TEXT, DNAME TEXT, SOURCE TEXT, TITLE TEXT, IMAGE_URL TEXT, MESSAGE TEXT, DEEP_LINK TEXT, " +
                    "EXTRAS TEXT, TIME INTEGER)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        private const val DATABASE_NAME = "siq_chats.db"
        private const val CHATS = 1
        private const val CONVERSATIONS = 2
        private const val MESSAGES = 3
        private const val PUSH_NOTIFICATIONS = 4

        /**
         * Only these four exact paths match. A URI with a row id appended, such as .../messages/5,
         * gets NO_MATCH, and table() throws.
         */
        private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(ChatContract.AUTHORITY, "chats", CHATS)
            addURI(ChatContract.AUTHORITY, "conversations", CONVERSATIONS)
            addURI(ChatContract.AUTHORITY, "messages", MESSAGES)
            addURI(ChatContract.AUTHORITY, "push_notifications", PUSH_NOTIFICATIONS)
        }

        /**
         * Shared by the provider and the companion; set by onCreate or created lazily by helper().
         */
        private var helper: DatabaseHelper? = null
        /**
         * The SupervisorJob keeps one failed background update from cancelling the scope for the
         * updates launched after it.
         */
        private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Synchronized so that callers racing through this method on first use create only one
         * helper.
         */
        @Synchronized
        private fun helper(context: Context): DatabaseHelper =
            helper ?: DatabaseHelper(context.applicationContext).also { helper = it }

        /**
         * Null until MobilistenInitProvider.onCreate has stored the application.
         */
        private fun resolver(): ContentResolver? = MobilistenInitProvider.application()?.contentResolver

        /** Writes [chat] to its row (found by its row id, else its CONVID, else its CHATID), or adds the row. */
        @JvmStatic
        fun syncConversation(chat: SalesIQChat?) {
            // Without a resolver or a chat, nothing is written and pkid keeps its value.
            val resolver = resolver() ?: return
            chat ?: return
            val values = ContentValues().apply {
                put("CONVID", chat.convID)
                put("CHATID", chat.chid)
                put("VISITORID", chat.visitorid)
                put("RCHATID", chat.rchatid)
                put("VISITID", chat.visitid)
                put("DEPTID", chat.deptid)
                put("DEPARTMENT_NAME", chat.departmentName)
                put("QUESTION", chat.question)
                put("DRAFT", chat.draft)
                put("ATTENDER_NAME", chat.attenderName)
                put("ATTENDER_ID", chat.attenderid)
                put("ATTENDER_EMAIL", chat.attenderEmail)
                put("ATTENDER_IMGKEY", chat.attenderImgkey)
                put("STATUS", chat.status)
                put("UNREAD_COUNT", chat.unreadCount)
                put("IS_BOT_ATTENDER", chat.isBotAttender)
                put("TIME", chat.time)
                put("LASTMSGTIME", chat.lastmsgtime)
                put("QUEUE_START_TIME", chat.queueStartTime)
                put("QUEUE_END_TIME", chat.queueEndTime)
                put("QUEUE_POSITION", chat.queuePosition)
                put("TIMER_START_TIME", chat.timerStartTime)
                put("TIMER_END_TIME", chat.timerEndTime)
                put("WAITING_TIMER_START_TIME", chat.waitingTimerStartTime)
                // The last message is stored as Gson JSON, which readChat parses back; with no
                // last message the column is set to null.
                put("LAST_MESSAGE", chat.lastMessage?.let { GsonProvider.getGson().toJson(it) })
            }
            // Uses the most specific key the chat has: the row id, then CONVID, then CHATID.
            val (selection, args) = when {
                chat.pkid != null -> "_id=?" to chat.pkid.toString()
                chat.convID != null -> "CONVID=?" to chat.convID
                else -> "CHATID=?" to chat.chid
            }
            val uri = ChatContract.Conversations.CONTENT_URI
            // If all three keys are null, or the update matched no row, the row is inserted
            // instead, and the returned URI gives the new row id. For example, .../conversations/7
            // sets pkid to 7, so the next sync updates by _id.
            if (args == null || resolver.update(uri, values, selection, arrayOf(args)) == 0) {
                resolver.insert(uri, values)?.lastPathSegment?.toLongOrNull()?.let { chat.pkid = it }
            } else if (chat.pkid == null) {
                // The row was found by CONVID or CHATID, so its row id is looked up and kept. If
                // several rows matched, all of them were updated and the first one's id is taken.
                resolver.query(uri, arrayOf("_id"), selection, arrayOf(args), null)?.use {
                    if (it.moveToFirst()) chat.pkid = it.getLong(0)
                }
            }
        }

        /**
         * Returns 0 when there is no resolver.
         */
        @JvmStatic
        fun delete(resolver: ContentResolver?, uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int =
            resolver?.delete(uri, selection, selectionArgs) ?: 0

        /** Clears the unread count of [chat], in memory and in its row. */
        @JvmStatic
        fun markRead(chat: SalesIQChat?) {
            chat ?: return
            // The in-memory count is cleared even when no resolver is available.
            chat.unreadCount = 0
            val values = ContentValues().apply { put("UNREAD_COUNT", 0) }
            // Matches on CHATID, so every row with that chat id has its count cleared.
            resolver()?.update(ChatContract.Conversations.CONTENT_URI, values, "CHATID=?", arrayOf(chat.chid))
        }

        /**
         * Deletes the chat row of [chatId] (or, with [byVisitor], every row of [visitorId]) and, with
         * [deleteMessages], the messages of those chats.
         */
        @JvmStatic
        fun deleteConversation(resolver: ContentResolver?, visitorId: String?, chatId: String?, deleteMessages: Boolean, byVisitor: Boolean) {
            resolver ?: return
            // The visitor column is VISITORID in conversations but VISITOR_ID in messages, which
            // is why each table gets its own selection.
            val (selection, messageSelection, arg) =
                if (byVisitor) Triple("VISITORID=?", "VISITOR_ID=?", visitorId) else Triple("CHATID=?", "CHAT_ID=?", chatId)
            // If the chosen key is null, nothing is deleted.
            arg ?: return
            resolver.delete(ChatContract.Conversations.CONTENT_URI, selection, arrayOf(arg))
            // Messages are deleted after the chat rows; without deleteMessages they stay in their
            // table.
            if (deleteMessages) resolver.delete(ChatContract.Messages.CONTENT_URI, messageSelection, arrayOf(arg))
        }

        /** Ends the chat's end-chat countdown: its timer times are cleared off the calling thread. */
        @JvmStatic
        fun endChatTimerAsync(chatId: String?) {
            chatId ?: return
            // Runs on the IO dispatcher and returns at once, so callers can neither wait for nor
            // see the result. Zero is also these columns' default value.
            ioScope.launch {
                val values = ContentValues().apply {
                    put("TIMER_START_TIME", 0L)
                    put("TIMER_END_TIME", 0L)
                }
                resolver()?.update(ChatContract.Conversations.CONTENT_URI, values, "CHATID=?", arrayOf(chatId))
            }
        }

        /**
         * Runs the SQL directly on the shared helper and bypasses the provider, so the cursor gets
         * no notification URI and any writes notify no one. It throws if the application has not
         * been stored yet, and the caller owns the cursor and must close it.
         */
        @JvmStatic
        fun executeRawQuery(query: String): Cursor =
            helper(MobilistenInitProvider.application()!!).readableDatabase.rawQuery(query, null)

        @JvmStatic
        fun insertPushNotification(
            resolver: ContentResolver,
            chatId: String?,
            sender: String?,
            displayName: String?,
            source: ChatContract.PushNotificationSource,
            title: String?,
            imageUrl: String?,
            message: String,
            deepLink: String?,
            extras: String?,
            time: Long,
        ) {
            val values = ContentValues().apply {
                put("CHATID", chatId)
                put("SENDER", sender)
                put("DNAME", displayName)
                // The source is stored under its enum name, e.g. WMS.
                put("SOURCE", source.name)
                put("TITLE", title)
                put("IMAGE_URL", imageUrl)
                put("MESSAGE", message)
                put("DEEP_LINK", deepLink)
                put("EXTRAS", extras)
                put("TIME", time)
            }
            // The returned URI is ignored, so a failed insert goes unnoticed.
            resolver.insert(ChatContract.PushNotifications.CONTENT_URI, values)
        }

        /** The chat of the cursor's current row of the conversations table. */
        internal fun readChat(cursor: Cursor): SalesIQChat {
            // getColumnIndexOrThrow throws when a column is missing, so the cursor must include
            // every column read here; findChat's null projection does.
            fun string(column: String): String? = cursor.getString(cursor.getColumnIndexOrThrow(column))
            fun long(column: String): Long = cursor.getLong(cursor.getColumnIndexOrThrow(column))
            return SalesIQChat(string("CONVID"), string("CHATID"), string("VISITORID"), long("TIME"), long("STATUS").toInt()).apply {
                pkid = long("_id")
                rchatid = string("RCHATID")
                visitid = string("VISITID")
                deptid = string("DEPTID")
                departmentName = string("DEPARTMENT_NAME")
                question = string("QUESTION")
                draft = string("DRAFT")
                attenderName = string("ATTENDER_NAME")
                attenderid = string("ATTENDER_ID")
                attenderEmail = string("ATTENDER_EMAIL")
                attenderImgkey = string("ATTENDER_IMGKEY")
                unreadCount = long("UNREAD_COUNT").toInt()
                // Any non-zero stored flag reads as true.
                isBotAttender = long("IS_BOT_ATTENDER") != 0L
                lastmsgtime = long("LASTMSGTIME")
                queueStartTime = long("QUEUE_START_TIME")
                queueEndTime = long("QUEUE_END_TIME")
                queuePosition = long("QUEUE_POSITION")
                timerStartTime = long("TIMER_START_TIME")
                timerEndTime = long("TIMER_END_TIME")
                waitingTimerStartTime = long("WAITING_TIMER_START_TIME")
                // Parses the JSON that syncConversation wrote.
                lastMessage = string("LAST_MESSAGE")?.let { GsonProvider.getGson().fromJson(it, Message::class.java) }
            }
        }

        /** The first chat whose row matches [selection], or null. */
        internal fun findChat(selection: String, args: Array<String>): SalesIQChat? =
            resolver()?.query(ChatContract.Conversations.CONTENT_URI, null, selection, args, null)?.use {
                // Only the first matching row is read, and use closes the cursor. The result is
                // also null when there is no resolver or the query returns no cursor.
                if (it.moveToFirst()) readChat(it) else null
            }
    }
}
