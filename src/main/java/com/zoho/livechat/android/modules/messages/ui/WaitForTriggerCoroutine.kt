/*
 * Waits five seconds, then clears the trigger held in ChatStateHolder.
 */
package com.zoho.livechat.android.modules.messages.ui

import kotlinx.coroutines.delay

import state.ChatStateHolder

private suspend fun waitForTriggerCoroutine() {
    delay(5000L)
    ChatStateHolder.setTrigger(null)
}
