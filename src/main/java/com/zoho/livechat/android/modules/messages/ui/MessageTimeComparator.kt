/*
 * Sorts newest first by swapping the arguments to compareValues, so messages that are null or have
 * no time sort last.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message

import java.util.Comparator

// Orders messages by server time, newest first.
class MessageTimeComparator : Comparator<Message?> {
    override fun compare(arg0: Message?, arg1: Message?): Int {
        val serverTime1 = arg1?.serverTime
        val serverTime2 = arg0?.serverTime
        return compareValues(serverTime1, serverTime2)
    }
}
