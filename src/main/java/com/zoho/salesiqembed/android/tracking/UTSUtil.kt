package com.zoho.salesiqembed.android.tracking

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracking of bot-triggered actions: per bot, the state its triggered actions reached and the custom actions it has.
 */
object UTSUtil {

    enum class ActionState { Delayed }

    private val actionStates = ConcurrentHashMap<String, ActionState>()
    private val customActions = ConcurrentHashMap<String, Any>()

    @JvmStatic
    fun updateBotTriggeredActionsList(botId: String, state: ActionState, actions: Any?) {
        actionStates[botId] = state
        if (actions != null) customActions[botId] = actions else customActions.remove(botId)
    }

    @JvmStatic
    fun getCustomActions(botId: String): Any? = customActions[botId]

    @JvmStatic
    fun getActionState(botId: String): ActionState? = actionStates[botId]
}
