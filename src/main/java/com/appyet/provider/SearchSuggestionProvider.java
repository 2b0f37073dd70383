/*
 * Stores recent search queries in the platform's recent-suggestions table and serves them back as
 * suggestions.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, offered as suggestions by the search field (res/xml/searchable.xml).
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

    public SearchSuggestionProvider() {
        // The authority must match the one the provider is declared with. Query-only mode stores
        // no second line.
        setupSuggestions("com.zambia.news.latest.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
