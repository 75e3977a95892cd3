/*
 * Activity callbacks that start a search of a given type or stop one.
 */
package com.dalmetor.hobo;

public interface Searchable {
    public void startSearch(int searchType);
    public void stopSearch();
}
