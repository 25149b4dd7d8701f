package com.zoho.livechat.android.modules.messages.ui

import badge.UnreadBadgeCounter

// Returns the unread badge count.
internal suspend fun ChatFragment.backPressedCountCoroutine(): Int = UnreadBadgeCounter.getCount()

// The badge count under the name this file uses
private fun UnreadBadgeCounter.getCount() = getUnreadCount()
