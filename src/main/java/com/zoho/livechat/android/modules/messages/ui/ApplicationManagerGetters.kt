package com.zoho.livechat.android.modules.messages.ui

import android.app.Application
import yi.ApplicationManager

/** The host application, for the chat screen's callers that read it as a getter (ApplicationManager keeps it as a property). */
internal fun ApplicationManager.getApplication(): Application? = application
