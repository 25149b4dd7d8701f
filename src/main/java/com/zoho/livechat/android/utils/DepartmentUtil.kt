package com.zoho.livechat.android.utils

import com.zoho.livechat.android.models.Department

/**
 * The departments a chat can go to, as the stored app settings list them.
 */
object DepartmentUtil {

    @JvmStatic
    fun getDepartment(id: String?): Department? = ChatPrefs.getDepartments()?.firstOrNull { it.id == id }
}
