/*
 * While the fragment is at least resumed, collects each related-articles state and feeds it to a
 * fresh ArticlesStateCollector.
 */
package app.articles

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

suspend fun ArticlesFragment.collectRelatedArticlesOnStart() {
        // Collection is cancelled when the fragment drops below resumed and restarts from scratch
        // on the next resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.relatedArticles.collect { state ->
                state.collect(ArticlesStateCollector())
            }
        }
    }
