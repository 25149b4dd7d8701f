package com.zoho.livechat.android.modules.knowledgebase.data

import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import network.ApiClient
import network.ApiEndpoints

/**
 * The knowledge base: categories and articles as the backend serves them, and the articles the
 * visitor opened (recently viewed, latest first) for as long as the app runs.
 */
object ArticlesRepository {

    private val viewedIds = MutableStateFlow<List<String>>(emptyList())
    private val openedArticle = MutableStateFlow<SalesIQResource.Article?>(null)

    /** Ids of the opened articles, the latest first. */
    val recentlyViewed: StateFlow<List<String>> = viewedIds.asStateFlow()

    /** The article opened last. */
    val lastOpened: StateFlow<SalesIQResource.Article?> = openedArticle.asStateFlow()

    private fun screenName(): String = LiveChatUtil.getScreenName() ?: throw IllegalStateException("No screen name")

    suspend fun getCategories(): SalesIQResult<List<SalesIQResource.Category>> = withContext(Dispatchers.IO) {
        ApiClient.get { ApiEndpoints.articleCategories(screenName()) }
            .toResponse(Array<SalesIQResource.Category>::class.java).toSalesIQResult().map { it.orEmpty().toList() }
    }

    /** The articles of [categoryId] (all when null) whose text holds [search] (any when null). */
    suspend fun getArticles(categoryId: String?, search: String?): SalesIQResult<List<SalesIQResource.Article>> =
        withContext(Dispatchers.IO) {
            ApiClient.get { ApiEndpoints.articles(screenName(), categoryId, search) }
                .toResponse(Array<SalesIQResource.Article>::class.java).toSalesIQResult().map { it.orEmpty().toList() }
        }

    /** Fetches the article [id]; once had, it is the latest recently viewed one. */
    suspend fun open(id: String): SalesIQResult<SalesIQResource.Article> {
        val result = withContext(Dispatchers.IO) {
            ApiClient.get { ApiEndpoints.article(screenName(), id) }
                .toResponse(SalesIQResource.Article::class.java).toSalesIQResult()
        }
        result.data?.let { article ->
            viewedIds.value = listOf(article.getId()) + (viewedIds.value - article.getId())
            openedArticle.value = article
        }
        return result
    }
}
