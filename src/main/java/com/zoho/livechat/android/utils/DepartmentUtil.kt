package com.zoho.livechat.android.utils

import com.zoho.livechat.android.models.Department

/**
 * The departments a chat can go to, as the stored app settings list them.
 */
object DepartmentUtil {

    /** The stored department [id]; an unknown id gives an unavailable department without a name. */
    @JvmStatic
    fun getDepartment(id: String?): Department =
        ChatPrefs.getDepartments()?.firstOrNull { it.id == id } ?: Department(id, "", false)

    /**
     * The stored departments; [includeTemp] also keeps entries without an id. The callers pass no
     * [filter] (null).
     */
    @JvmStatic
    fun getDepartments(includeTemp: Boolean, filter: Any?): List<Department> =
        ChatPrefs.getDepartments().orEmpty().filter { includeTemp || !it.id.isNullOrEmpty() }
}
