package app.articles

import kotlinx.coroutines.flow.collectLatest

suspend fun ArticlesFragment.collectSearchResults() {
        // Refresh the fragment whenever the search results change
        viewModel.searchResults.collectLatest {
            // With collectLatest, a newer emission cancels this block if it is still running.
            onSearchResultsChanged()
        }
    }
