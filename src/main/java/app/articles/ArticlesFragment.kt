package app.articles

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.zoho.livechat.android.modules.knowledgebase.ui.viewmodels.ArticlesViewModel
import jj.isNotNull
import jj.isNull
import jj.orFalse
import kotlinx.coroutines.flow.FlowCollector

class ArticlesFragment : Fragment() {
    private suspend fun collectArticles() {
        viewModel.K().collect { data ->
            if (!currentCategoryId.isNullOrEmpty()) {
                viewModel.g0(data.map { i -> i.getId() }, currentCategoryId)
            }
            setDataSynced(viewModel.M().value.isNotNull())
            updateEmptyState()
        }
    }

    private suspend fun collectCategories() {
        viewModel.A().collect { data ->
            setSecondaryLoaded(viewModel.C().value.isNotNull())
            if (data != null) {
                // Runs only with the filter active, a non-empty list and viewModel.N() below 1.
                if (isCategoryFilterActive && viewModel.N() < 1 && data.isNotEmpty()) viewModel.X(
                    true
                )
                updateCategoriesUi()
            }
        }
    }

    private suspend fun collectDataFromViewModel() {
        viewModel.M().collect { syncData ->
            setSyncState(syncData?.isSynced.orFalse())
            // A null syncData does not count here; only an explicit gotData of false marks the
            // data as synced with nothing received.
            if (syncData?.gotData == false) {
                setDataSynced(true)
                updateDataState()
            }
            setLoading(false)
            updateDataState()
        }
    }

    private suspend fun collectSecondaryDataFromViewModel() {
        viewModel.C().collect { syncData ->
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
        viewModel.f0().collect {
            // Loading stays on until loadedData is set.
            setLoading(loadedData.isNull())
            refreshArticles()
        }
    }

    private suspend fun collectRecentlyViewedArticlesIncludingItsChildCategories() {
        viewModel.d0().collect {
            setLoading(loadedData.isNull())
            refreshArticles()
        }
    }

    private suspend fun collectRelatedArticles() {
        // Collect only while the fragment is resumed
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.i0().collect {
                refreshArticles()
            }
        }
    }

    inner class ArticlesStateCollector : FlowCollector<ArticlesViewModel.ArticlesState> {
        override suspend fun emit(value: ArticlesViewModel.ArticlesState) {
            updateDataState()
            // The emitted value is ignored; every emission forces a refresh.
            refreshArticles(forceRefresh = true)
        }
    }
}
