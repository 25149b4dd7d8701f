package com.zoho.livechat.android.modules.knowledgebase.domain.entities

import com.google.gson.annotations.SerializedName

/** Knowledge-base resources. */
class SalesIQResource {
    data class Category(
        val title: String?,
        @SerializedName("articles_count") val articlesCount: Int,
        @SerializedName("sub_categories_count") val subCategoriesCount: Int,
    )
}
