/*
 * After a 500 ms delay, passes the trimmed query to setSearchQuery only when it is empty or long
 * enough.
 */
package app.articles

import extensions.orZero
import kotlinx.coroutines.delay

suspend fun ArticlesFragment.queryTextChangeHandler(query: String?) {
        delay(500)
        with(query?.trim()) {
            when {
                // Whitespace-only input trims to empty, so it clears the search just like deleted
                // text.
                isNullOrEmpty() -> {
                    // you can delete words
                    setSearchQuery(this)
                }

                // Shorter text is ignored and the previous query stays: with a minimum of 3, "ab "
                // trims to length 2 and does nothing.
                this?.length.orZero() >= minSearchLength() -> {
                    // text entered is valid search text
                    setSearchQuery(this)
                }
            }
        }
    }
