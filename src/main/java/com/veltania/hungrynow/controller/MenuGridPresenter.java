/*
 * Builds a selectable grid of the brands for the configured country and keeps the user's picks as
 * favorites in AppConfig. getItems filters and sorts the brand list once, then caches both the
 * list and its size. buildGrid lays the items out, marks the selected ones and rebuilds
 * selectedNames. toggleSelection updates that set and writes it back, so buildGrid must run before
 * toggleSelection.
 */
package com.veltania.hungrynow.controller;

import app.billing.MapUtils;
import app.model2.SelectionState;
import app.util.CommonUtils;
import app.util.Predicate;
import c.c.b.event.EventBus;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.place.BrandInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MenuGridPresenter extends EventBus {
    private ArrayList<BrandInfo> items = null;
    private int itemCount;
    private Set<String> selectedNames;

    public List<BrandInfo> getItems() {
        // Computed only on the first call; later calls return the cached list even if AppConfig
        // changes.
        if (items == null) {
            if (AppConfig.getBrandList() != null) {
                items = CommonUtils.filter(AppConfig.getBrandList(), new Predicate<BrandInfo>() {
                    @Override
                    public boolean test(BrandInfo g) {
                        String[] arr = g.getCountryCodes();
                        // A brand is kept when any of its country codes matches the configured
                        // code ignoring case. Brands with no codes are dropped.
                        if (arr != null && MapUtils.anyMatchArray(arr, new Predicate<String>() {
                                    @Override
                                    public boolean test(String s) {
                                        return s.equalsIgnoreCase(AppConfig.getCountryCode());
                                    }
                        })) {
                            return true;
                        }
                        return false;
                    }});
                Collections.sort(items, new BrandInfo.BrandNameComparator());
            } else {
                items = new ArrayList<>();
            }
            itemCount = items.size();
        }
        return items;
    }

    public SelectionState[] buildGrid(int numColumns, int numRows) {
        List<BrandInfo> items = getItems();
        Set<String> favorites = AppConfig.getFavorites();
        selectedNames = new HashSet<>();
        SelectionState[] array = new SelectionState[numColumns * numRows];
        for (int i = 0; i < numColumns; i++) {
            for (int j = 0; j < numRows; j++) {
                // items fill the grid column by column, the array is laid out row by row
                int from = i * numRows + j;
                // With 3 columns and 2 rows, item 1 has i=0 and j=1, so from=1 and to=3, the first
                // cell of the second row. Items beyond columns times rows are left out.
                int to = j * numColumns + i;
                SelectionState cell;
                if (from < itemCount) {
                    BrandInfo bi = items.get(from);
                    cell = new SelectionState(bi);
                    // an empty favorites set means every item is selected
                    if (favorites != null) {
                        if (favorites.size() == 0 || favorites.contains(cell.getHolder().getSnippet())) {
                            cell.setSelected(true);
                            selectedNames.add(cell.getHolder().getSnippet());
                        }
                    }
                } else {
                    // Cells beyond the item list get a null holder, so every array slot is filled.
                    cell = new SelectionState(null);
                }
                array[to] = cell;
            }
        }
        return array;
    }

    public void toggleSelection(SelectionState item) {
        item.setSelected(!item.isSelected());
        // An unselected item falls to the else branch, which removes its name.
        if (item.isSelected() && !selectedNames.contains(item.getHolder().getSnippet())) {
            selectedNames.add(item.getHolder().getSnippet());
        } else {
            selectedNames.remove(item.getHolder().getSnippet());
        }
        // null stores "none selected", an empty set stores "all selected"
        if (selectedNames.size() == 0) {
            AppConfig.setFavorites(null);
        } else if (selectedNames.size() == itemCount) {
            AppConfig.setFavorites(new HashSet<String>());
        } else {
            AppConfig.setFavorites(selectedNames);
        }
    }
}
