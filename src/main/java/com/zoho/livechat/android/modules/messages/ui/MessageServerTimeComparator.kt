/*
 * Orders messages newest first by serverTime, so a null message or a null time sorts last.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message

import java.util.Comparator

class MessageServerTimeComparator : Comparator<Message?> {
    override fun compare(o1: Message?, o2: Message?): Int {
        return compareValues(o2?.serverTime, o1?.serverTime)
    }
}
