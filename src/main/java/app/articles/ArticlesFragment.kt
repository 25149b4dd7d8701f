/*
 * Shows a searchable list of articles with a list of categories above it, driven by flows from
 * ArticlesViewModel. onViewCreated starts one collector coroutine per flow in the view's lifecycle
 * scope. Each collector sets some loading and sync flags on the fragment, then rebuilds the UI
 * from them through updateDataState, updateEmptyState, updateCategoriesUi and refreshArticles.
 * Picking a category row stores its id, puts the screen back into loading and asks the view model
 * for that category. Opening an article row goes through the view model and shows a toast if it
 * fails.
 */
package app.articles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import chat.ui.ArticleCategoryViewHolder
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import com.zoho.livechat.android.utils.MobilistenUtil
import extensions.isNotNull
import extensions.isNull
import extensions.orFalse
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The articles (knowledge base) screen: a search field, the categories, and the articles of the
 * chosen category (all when none), the recently viewed first.
 */
class ArticlesFragment : Fragment() {
    /**
     * Resolved on first use with no synchronization (LazyThreadSafetyMode.NONE), so it must only
     * be read from the main thread; the view model's store and its creation extras both come from
     * this one lazy value.
     */
    private val viewModelOwner = lazy(LazyThreadSafetyMode.NONE, ViewModelOwnerSupplier(FragmentSupplier(this)))
    internal val viewModel: ArticlesViewModel by createViewModelLazy(
        ArticlesViewModel::class, ViewModelStoreSupplier(viewModelOwner), CreationExtrasSupplier(null, viewModelOwner)
    )

    /**
     * Null means no category filter; onCategorySelected sets it, and collectArticles only passes
     * article ids to the view model while it holds a non-empty id.
     */
    internal var currentCategoryId: String? = null
    internal val isCategoryFilterActive: Boolean
        get() = currentCategoryId != null

    /** The articles the list shows; null until first shown. */
    internal var loadedData: List<SalesIQResource.Article>? = null

    /**
     * Starts true, so the loading view shows until a sync-state collector calls setLoading(false);
     * setLoading only stores the flag, so the change appears at the next updateDataState.
     */
    private var isLoading = true
    /**
     * Becomes true once the articles side has a sync state or reports it got no data;
     * onCategorySelected sets it back to false.
     */
    private var isDataSynced = false
    /**
     * Plays the same role as isDataSynced for the categories side; updateDataState waits for both.
     */
    private var isSecondaryLoaded = false
    /**
     * This flag and the next only choose the empty-state text: if either is false, the sync-failed
     * message shows instead of the plain empty one.
     */
    private var isSynced = true
    private var isSecondarySynced = true
    /**
     * The pending search coroutine, cancelled whenever the text changes again.
     */
    private var searchJob: Job? = null
    private val articlesAdapter = ArticlesAdapter()
    private val categoriesAdapter = CategoriesAdapter()
    private lateinit var categoriesView: RecyclerView
    private lateinit var articlesView: RecyclerView
    private lateinit var loadingView: View
    private lateinit var emptyView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.siq_fragment_articles, container, false)
        categoriesView = view.findViewById<RecyclerView>(R.id.siq_articles_categories).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = categoriesAdapter
        }
        articlesView = view.findViewById<RecyclerView>(R.id.siq_articles_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = articlesAdapter
        }
        loadingView = view.findViewById(R.id.siq_articles_loading)
        emptyView = view.findViewById(R.id.siq_articles_empty)
        // Each change launches in the view lifecycle scope, so a pending search is also cancelled
        // when the view is destroyed.
        view.findViewById<EditText>(R.id.siq_articles_search).doAfterTextChanged { text ->
            // A newer text cancels the pending one before its debounce is over.
            searchJob?.cancel()
            searchJob = viewLifecycleOwner.lifecycleScope.launch { queryTextChangeHandler(text?.toString()) }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All collectors run in the view lifecycle scope, so they stop with the view and start
        // again for a new one; the lateinit views from onCreateView are already set before any of
        // them emits.
        with(viewLifecycleOwner.lifecycleScope) {
            launch { collectRecentlyViewedArticles() }
            launch { collectRecentlyViewedArticlesIncludingItsChildCategories() }
            launch { collectArticles() }
            launch { collectCategories() }
            launch { collectDataFromViewModel() }
            launch { collectSecondaryDataFromViewModel() }
            launch { collectRelatedArticles() }
            launch { collectRelatedArticlesOnStart() }
            launch { collectSearchResults() }
        }
    }

    /**
     * Stores the flag and redraws at once, unlike setSyncState, setSecondarySyncState and
     * setLoading, which only store their value.
     */
    internal fun setDataSynced(synced: Boolean) {
        isDataSynced = synced
        updateDataState()
    }

    internal fun setSecondaryLoaded(loaded: Boolean) {
        isSecondaryLoaded = loaded
        updateDataState()
    }

    internal fun setSyncState(synced: Boolean) {
        isSynced = synced
    }

    internal fun setSecondarySyncState(synced: Boolean) {
        isSecondarySynced = synced
    }

    internal fun setLoading(loading: Boolean) {
        isLoading = loading
    }

    /** Loading shows until both the articles and the categories came (or failed). */
    internal fun updateDataState() {
        // Any pending part keeps loading on: with the articles synced and isLoading false but the
        // categories not loaded, this is true, so the list stays INVISIBLE (keeping its layout
        // space) behind the loading view.
        val loading = isLoading || !isDataSynced || !isSecondaryLoaded
        loadingView.visibility = if (loading) View.VISIBLE else View.GONE
        articlesView.visibility = if (loading) View.INVISIBLE else View.VISIBLE
        // Must run after the visibility change above, because updateEmptyState reads loadingView's
        // visibility.
        updateEmptyState()
    }

    internal fun updateEmptyState() {
        // The empty view shows only after loading is over; a null loadedData (nothing shown yet)
        // counts as empty too.
        val empty = loadingView.visibility != View.VISIBLE && loadedData.isNullOrEmpty()
        emptyView.setText(if (isSynced && isSecondarySynced) R.string.siq_articles_empty else R.string.siq_articles_sync_failed)
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }

    /** Top-level categories show at the start; in a category its sub-categories show once expanded. */
    internal fun updateCategoriesUi() {
        val categories = viewModel.subCategories().value.orEmpty()
        // For example, with a category chosen and the categories not expanded, three
        // sub-categories still submit an empty list, which hides the whole categories view below.
        categoriesAdapter.submit(if (!isCategoryFilterActive || viewModel.isCategoriesExpanded) categories else emptyList())
        categoriesView.visibility = if (categoriesAdapter.itemCount > 0) View.VISIBLE else View.GONE
    }

    internal fun refreshArticles(forceRefresh: Boolean = false) {
        val articles = viewModel.articlesToShow()
        // List == compares element by element, so an equal new list skips the rebind; forceRefresh
        // rebinds anyway, which also picks up changed recently viewed ids.
        if (!forceRefresh && articles == loadedData) return
        // Stored before updateEmptyState, so the empty check sees the new list.
        loadedData = articles
        articlesAdapter.submit(articles, viewModel.recentlyViewedIds().value)
        updateEmptyState()
    }

    internal fun setSearchQuery(query: String?) {
        viewModel.search(query)
    }

    internal fun minSearchLength(): Int = 2

    internal fun onSearchResultsChanged() {
        refreshArticles()
    }

    private fun onCategorySelected(category: SalesIQResource.Category) {
        currentCategoryId = category.id
        // setLoading only stores the flag; setDataSynced(false) then redraws, so the loading view
        // is up before the view model starts on the new category.
        setLoading(true)
        setDataSynced(false)
        viewModel.selectCategory(category.id)
    }

    private fun openArticle(article: SalesIQResource.Article) {
        // The callback's result only decides the failure toast; nothing happens here on success.
        viewModel.openArticle(article.getId()) { result ->
            if (!result.isSuccess) MobilistenUtil.showToast(R.string.resourceOpenFailed, Toast.LENGTH_SHORT)
        }
    }

    /**
     * Each submit rebinds the whole list; a row shows its recent marker when the article's id is
     * in the recently viewed list.
     */
    private inner class ArticlesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<SalesIQResource.Article> = emptyList()
        private var viewed: List<String> = emptyList()

        fun submit(articles: List<SalesIQResource.Article>, recentlyViewed: List<String>) {
            items = articles
            viewed = recentlyViewed
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.siq_item_articles_row, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val article = items[position]
            holder.itemView.findViewById<TextView>(R.id.siq_articles_row_title).text = article.title
            // Searches the viewed list linearly on each bind.
            holder.itemView.findViewById<View>(R.id.siq_articles_row_recent).visibility =
                if (article.getId() in viewed) View.VISIBLE else View.GONE
            // Set on every bind, because a recycled row would otherwise keep the listener for the
            // article it showed before.
            holder.itemView.setOnClickListener { openArticle(article) }
        }
    }

    /**
     * Each row is an ArticleCategoryViewHolder given onCategorySelected, so tapping a category
     * runs it with that category.
     */
    private inner class CategoriesAdapter : RecyclerView.Adapter<ArticleCategoryViewHolder>() {
        private var items: List<SalesIQResource.Category> = emptyList()

        fun submit(categories: List<SalesIQResource.Category>) {
            items = categories
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleCategoryViewHolder = ArticleCategoryViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.siq_item_article_category, parent, false), ::onCategorySelected
        )

        override fun onBindViewHolder(holder: ArticleCategoryViewHolder, position: Int) = holder.bind(items[position], position)
    }
    private suspend fun collectArticles() {
        viewModel.categoryArticles().collect { data ->
            if (!currentCategoryId.isNullOrEmpty()) {
                // Passes the new list's ids to the view model together with the chosen category's
                // id.
                viewModel.setCategoryArticleIds(data.map { i -> i.getId() }, currentCategoryId)
            }
            // The articles count as synced only once articlesSyncState has a value, whatever this
            // list holds.
            setDataSynced(viewModel.articlesSyncState().value.isNotNull())
            updateEmptyState()
        }
    }

    private suspend fun collectCategories() {
        viewModel.subCategories().collect { data ->
            setSecondaryLoaded(viewModel.categoriesSyncState().value.isNotNull())
            // A null list is skipped; otherwise a category with no articles of its own but with
            // sub-categories expands straight to them, and the category rows are then redrawn.
            if (data != null) {
                // Runs only with the filter active, a non-empty list and viewModel.categoryArticleCount() below 1.
                if (isCategoryFilterActive && viewModel.categoryArticleCount() < 1 && data.isNotEmpty()) viewModel.setCategoriesExpanded(
                    true
                )
                updateCategoriesUi()
            }
        }
    }

    private suspend fun collectDataFromViewModel() {
        viewModel.articlesSyncState().collect { syncData ->
            setSyncState(syncData?.isSynced.orFalse())
            // A null syncData fails the == false test, so only an explicit gotData of false marks
            // the articles as synced here, and loading does not wait for data that will not come.
            if (syncData?.gotData == false) {
                setDataSynced(true)
                updateDataState()
            }
            // Any emission ends the initial loading, but updateDataState still waits for both data
            // flags.
            setLoading(false)
            updateDataState()
        }
    }

    private suspend fun collectSecondaryDataFromViewModel() {
        // Works like collectDataFromViewModel, but for the categories, driving isSecondarySynced
        // and isSecondaryLoaded.
        viewModel.categoriesSyncState().collect { syncData ->
            setSecondarySyncState(syncData?.isSynced.orFalse())
            if (syncData?.gotData == false) {
                setSecondaryLoaded(true)
                updateDataState()
            }
            setLoading(false)
            updateDataState()
        }
    }

    private suspend fun collectRecentlyViewedArticles() {
        viewModel.recentlyViewedIds().collect {
            // Loading stays on until a first list has been shown; refreshArticles then sets
            // loadedData.
            setLoading(loadedData.isNull())
            refreshArticles()
        }
    }

    private suspend fun collectRecentlyViewedArticlesIncludingItsChildCategories() {
        // Handles recentlyViewedIdsInCategory the same way collectRecentlyViewedArticles handles
        // its ids.
        viewModel.recentlyViewedIdsInCategory().collect {
            setLoading(loadedData.isNull())
            refreshArticles()
        }
    }

    private suspend fun collectRelatedArticles() {
        // Collect only while the fragment is resumed
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // repeatOnLifecycle suspends until the lifecycle is destroyed; it starts this
            // collection on each resume and cancels it on pause, and each new value re-checks the
            // shown articles.
            viewModel.lastOpenedArticle().collect {
                refreshArticles()
            }
        }
    }

    /**
     * Collects view-model state values: each value redraws the loading state, then forces the list
     * to rebind even if it is unchanged.
     */
    inner class ArticlesStateCollector : FlowCollector<ArticlesViewModel.ArticlesState> {
        override suspend fun emit(value: ArticlesViewModel.ArticlesState) {
            updateDataState()
            refreshArticles(forceRefresh = true)
        }
    }

    companion object {
        /** Extra of the SDK's activity: the name of the ZohoSalesIQ.ResourceType whose screen it shows instead of the chat. */
        const val RESOURCE_TYPE = "siq_resource_type"
    }
}
