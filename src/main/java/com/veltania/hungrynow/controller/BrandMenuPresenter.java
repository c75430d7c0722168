/*
 * Backs the brand picker for the venue in the current EditSession. getItems filters and sorts the
 * configured brands once. buildGrid lays them into a fixed-size array of SelectionState cells and
 * marks the venue's brand. setBrand writes a new brand into the venue and uses the cells from the
 * last buildGrid call to unselect the old one. Without a session, getBrand reports
 * Brand.NOT_DEFINED and setBrand does nothing.
 */
package com.veltania.hungrynow.controller;

import app.billing.MapUtils;
import app.model2.EditSession;
import app.model2.SelectionState;
import app.util.CommonUtils;
import app.util.Predicate;
import c.c.b.event.EventBus;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.BrandInfo;
import com.veltania.hungrynow.place.Venue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrandMenuPresenter extends EventBus {

    /**
     * Grid for choosing the venue's delivery brand. The cell for the current brand is marked
     * selected.
     */
    private ArrayList<BrandInfo> items = null;
    private SelectionState[] cells = null;

    public Brand getBrand() {
        EditSession session = EditSession.getInstance();
        if (session != null) {
            return ((Venue)session.getPlace()).getBrand();
        }
        return Brand.NOT_DEFINED;
    }

    public List<BrandInfo> getItems() {
        // Built once and cached, using the same country filter and name order as the favorites
        // grid.
        if (items == null) {
            // A null brand list yields an empty list, which is cached like any other result, so
            // buildGrid then fills only empty cells.
            if (AppConfig.getBrandList() != null) {
                items = CommonUtils.filter(AppConfig.getBrandList(), new Predicate<BrandInfo>() {
                    @Override
                    public boolean test(BrandInfo g) {
                        // A brand is kept only when one of its country codes equals
                        // AppConfig.getCountryCode() ignoring case; a brand with no code array, or
                        // a null current country, matches nothing.
                        String[] arr = g.getCountryCodes();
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
        }
        return items;
    }

    public SelectionState[] buildGrid(int numColumns, int numRows) {
        List<BrandInfo> items = getItems();
        // Kept so setBrand can clear the previously selected cell.
        cells = new SelectionState[numColumns * numRows];
        final Brand selV = getBrand();
        // Only the first numColumns*numRows items appear, so a 2x3 grid drops a seventh item;
        // cells beyond the item count get a SelectionState holding null.
        for (int i = 0; i < numColumns; i++) {
            for (int j = 0; j < numRows; j++) {
                // items fill the grid column by column, the array is laid out row by row
                int from = i * numRows + j;
                // With 2 columns and 3 rows, item 4 (i=1, j=1) goes to index 1*2+1=3.
                int to = j * numColumns + i;
                if (from < items.size()) {
                    BrandInfo bi = items.get(from);
                    SelectionState cell = new SelectionState(bi);
                    // Brands are compared by identity, so only cells whose brand is the venue's
                    // current one start selected.
                    cell.setSelected(bi.getBrand() == selV);
                    cells[to] = cell;
                } else {
                    SelectionState cell = new SelectionState(null);
                    cells[to] = cell;
                }
            }
        }
        return cells;
    }

    /**
     * Does nothing without a session or when v is already set. Only the old cell is deselected;
     * the cell for v is not marked here.
     */
    public void setBrand(final Brand v) {
        EditSession session = EditSession.getInstance();
        if (session != null) {
            final Brand current = ((Venue)session.getPlace()).getBrand();
            // When the brand differs, the current brand's cell is unselected before the venue gets
            // v, because the lookup needs the old value.
            if (current != v) {
                SelectionState ss = MapUtils.findFirstInArray(cells, new Predicate<SelectionState>() {
                    @Override
                    public boolean test(SelectionState s) {
                        BrandInfo v = (BrandInfo)s.getHolder();
                        // Empty cells hold null, so the holder is checked before its brand is
                        // read.
                        return s.getHolder() != null && v.getBrand() == current;
                    }
                });
                if (ss != null) {
                    ss.setSelected(false);
                }
                ((Venue) session.getPlace()).setBrand(v);
            }
        }
    }
}
