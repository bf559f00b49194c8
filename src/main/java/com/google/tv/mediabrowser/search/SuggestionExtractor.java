/*
 * Turns a query's text into zero or more suggestions.
 */
package com.google.tv.mediabrowser.search;

import java.util.List;

/**
 * Extracts suggestions from query.
 */
public interface SuggestionExtractor {
  List<Suggestion> extract(String queryText);
}
