package com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.knowledgebase.data.ArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource.Article
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource.Category
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The articles screen's data: the categories and articles the backend serves (those of the chosen
 * category, or all), a text search over them, and the recently viewed ones.
 */
class ArticlesViewModel : ViewModel() {

    /** [isSynced]: the last fetch succeeded; [gotData]: it brought at least one item. */
    data class SyncData(val isSynced: Boolean?, val gotData: Boolean?)

    /** The listing of [categoryId] (null: all): its articles, the recently viewed first. */
    data class ArticlesState(val categoryId: String?, val articles: List<Article>)

    private val repository = ArticlesRepository
    private val categoryId = MutableStateFlow<String?>(null)
    private val articles = MutableStateFlow<List<Article>>(emptyList())
    private val categories = MutableStateFlow<List<Category>?>(null)
    private val articlesSync = MutableStateFlow<SyncData?>(null)
    private val categoriesSync = MutableStateFlow<SyncData?>(null)
    private val categoryArticleIds = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val categoriesExpanded = MutableStateFlow(false)
    private val searched = MutableStateFlow<List<Article>?>(null)
    private var articleCount = 0
    private var articlesJob: Job? = null
    private var searchJob: Job? = null

    // Held back while the chosen category's articles load, so that categoryArticleCount() counts them when it comes.
    private val shownCategories: StateFlow<List<Category>?> = combine(categories, categoryId, articlesSync) { list, id, sync ->
        list?.takeIf { sync != null }?.filter { it.parentCategoryId == id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** The results of the current search; null while no search is on. */
    val searchResults: StateFlow<List<Article>?> = searched

    /** For the chosen category, the flow of its listing; a new one each time the category changes. */
    val relatedArticles: Flow<Flow<ArticlesState>> = categoryId.map { id ->
        combine(articles, repository.recentlyViewed) { list, viewed -> ArticlesState(id, recentFirst(list, viewed)) }
    }

    /** Sub-categories of the chosen category are shown; set when it has no articles of its own. */
    val isCategoriesExpanded: Boolean
        get() = categoriesExpanded.value

    init {
        viewModelScope.launch {
            val result = repository.getCategories()
            categoriesSync.value = syncData(result)
            categories.value = result.data ?: emptyList()
        }
        loadArticles()
    }

    /** The articles of the chosen category (all when none). */
    fun categoryArticles(): StateFlow<List<Article>> = articles

    /** Notes [ids] as the articles of [categoryId]. */
    fun setCategoryArticleIds(ids: List<String>, categoryId: String?) {
        if (categoryId != null) categoryArticleIds.value = categoryArticleIds.value + (categoryId to ids)
    }

    /** Sync state of the articles; null while the first fetch of the chosen category runs. */
    fun articlesSyncState(): StateFlow<SyncData?> = articlesSync

    /** Sync state of the categories. */
    fun categoriesSyncState(): StateFlow<SyncData?> = categoriesSync

    /** The categories under the chosen one (top-level ones when none); null until fetched and while its articles load. */
    fun subCategories(): StateFlow<List<Category>?> = shownCategories

    /** How many articles the chosen category has. */
    fun categoryArticleCount(): Int = articleCount

    fun setCategoriesExpanded(expanded: Boolean) {
        categoriesExpanded.value = expanded
    }

    /** Ids of the recently viewed articles, the latest first. */
    fun recentlyViewedIds(): StateFlow<List<String>> = repository.recentlyViewed

    /** The recently viewed articles of the chosen category and its child categories (all when none). */
    fun recentlyViewedIdsInCategory(): Flow<List<String>> = combine(recentlyViewedIds(), categoryArticleIds, categoryId, categories) { viewed, byCategory, id, all ->
        if (id == null) viewed
        else {
            val scope = listOf(id) + all.orEmpty().filter { it.parentCategoryId == id }.mapNotNull { it.id }
            val inScope = scope.flatMap { byCategory[it].orEmpty() }.toSet()
            viewed.filter { it in inScope }
        }
    }

    /** The article opened last. */
    fun lastOpenedArticle(): StateFlow<Article?> = repository.lastOpened

    /** Lists [id]'s articles and sub-categories; null goes back to all. */
    fun selectCategory(id: String?) {
        categoryId.value = id
        categoriesExpanded.value = false
        loadArticles()
    }

    /** Searches the articles for [query]; null or empty ends the search. */
    fun search(query: String?) {
        searchJob?.cancel()
        if (query.isNullOrEmpty()) {
            searched.value = null
            return
        }
        searchJob = viewModelScope.launch {
            searched.value = repository.getArticles(categoryId.value, query).data ?: emptyList()
        }
    }

    /** Opens [id]: it becomes the latest recently viewed article. */
    fun openArticle(id: String, onResult: (SalesIQResult<Article>) -> Unit) {
        viewModelScope.launch { onResult(repository.open(id)) }
    }

    /** What the list shows: the search results while a search is on, else the chosen category's articles. */
    fun articlesToShow(): List<Article> = searched.value ?: recentFirst(articles.value, recentlyViewedIds().value)

    private fun loadArticles() {
        articlesJob?.cancel()
        articlesSync.value = null
        articlesJob = viewModelScope.launch {
            val result = repository.getArticles(categoryId.value, null)
            val list = result.data ?: emptyList()
            // The count and the sync state go first: collectors run as soon as a value is set and read them.
            articleCount = list.size
            articlesSync.value = syncData(result)
            articles.value = list
        }
    }

    private fun syncData(result: SalesIQResult<List<*>>) = SyncData(result.isSuccess, !result.data.isNullOrEmpty())

    private fun recentFirst(list: List<Article>, viewed: List<String>): List<Article> =
        list.sortedBy { article -> viewed.indexOf(article.getId()).let { if (it < 0) Int.MAX_VALUE else it } }
}
