/*
 * Groups the Category and Article data classes that Gson fills from the backend's knowledge-base
 * JSON; the outer class itself holds no state.
 */
package com.zoho.livechat.android.modules.knowledgebase.domain.entities

import com.google.gson.annotations.SerializedName

/** Knowledge-base resources. */
class SalesIQResource {
    data class Category(
        val title: String? = null,
        @SerializedName("articles_count") val articlesCount: Int = 0,
        @SerializedName("sub_categories_count") val subCategoriesCount: Int = 0,
        val id: String? = null,
        @SerializedName("parent_category_id") val parentCategoryId: String? = null,
    )

    /** One article; its callers read the id as getId(). */
    data class Article(
        private val id: String = "",
        val title: String? = null,
        val content: String? = null,
        @SerializedName("category_id") val categoryId: String? = null,
    ) {
        /**
         * Article keeps id private and exposes it only through this method, which returns the
         * stored id unchanged.
         */
        fun getId(): String = id
    }
}
