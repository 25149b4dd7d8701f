package app.conversations.wms

import config.DeviceConfig
import stubs.push.PushClient
import java.util.Hashtable

/**
 * The SDK's end of the push socket: started with the SDK, it hands each pushed event to its
 * [WmsConversationsEventsHandler] method. The socket's address ("host:port") is the setting [PUSH_ADDRESS_KEY]
 * in the SDK's preferences; without it nothing connects.
 */
object WmsEventsListener {

    const val PUSH_ADDRESS_KEY = "com.zoho.livechat.android.push_address"

    private var client: PushClient? = null

    @JvmStatic
    @Synchronized
    fun start() {
        if (client != null) return
        val address = DeviceConfig.getPreferences()?.getString(PUSH_ADDRESS_KEY, null) ?: return
        val port = address.substringAfterLast(':').toIntOrNull() ?: return
        client = PushClient(address.substringBeforeLast(':'), port, ::onEvent).connect()
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        client?.disconnect()
        client = null
    }

    @Suppress("UNCHECKED_CAST")
    private fun onEvent(type: String, table: Hashtable<String, Any?>) {
        val handler = WmsConversationsEventsHandler.getInstance()
        when (type) {
            "message" -> handler.onMessage(table)
            "botmessage" -> handler.onBotMessage(table)
            "messages" -> handler.onMessages(
                (table["messages"] as? List<Hashtable<String, Any?>>).orEmpty(), table["chid"]?.toString(),
                table["acknowledgement_key"]?.toString(), isHistory = table["history"] == true
            )
            "conversationread" -> handler.onConversationRead(table)
            "session" -> handler.onWmsConversationEvent(table, table["task"]?.toString())
            "proactive" -> handler.onProactiveMessage(table)
            "sending" -> handler.onMessageSending(table)
            "waitingtimer" -> handler.onWaitingTimerStart(table)
            "messageupdate" -> handler.onMessageUpdate(table)
        }
    }
}
