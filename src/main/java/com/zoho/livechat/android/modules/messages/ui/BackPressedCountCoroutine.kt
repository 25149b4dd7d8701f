package com.zoho.livechat.android.modules.messages.ui

import badge.UnreadBadgeCounter

// Returns the unread badge count.
internal suspend fun ChatFragment.backPressedCountCoroutine(): Int = UnreadBadgeCounter.getUnreadCount()
