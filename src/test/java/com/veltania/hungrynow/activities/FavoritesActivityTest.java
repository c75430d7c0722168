/*
 * Checks that tapping brands in the favourites grid toggles them on and off. The choice must be
 * stored in AppConfig and in the "favorites" preference, and it must come back when the screen
 * reopens. Choosing every brand stores the empty set, while choosing none stores null. Started
 * through startApp, the grid offers the six brands sold in France.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.brands;
import static com.veltania.hungrynow.activities.Screens.click;
import static com.veltania.hungrynow.activities.Screens.nextScreen;
import static com.veltania.hungrynow.activities.Screens.open;
import static com.veltania.hungrynow.activities.Screens.tapBrand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import app.model2.SelectionState;
import app.util.Prefs;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * Collects the snippet of each cell that has a bound holder and is selected. Cells without a
     * holder are skipped, so only cells the grid has built are counted.
     */
    private static List<String> selected(GridView grid) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            SelectionState cell = (SelectionState) grid.getAdapter().getItem(i);
            if (cell.getHolder() != null && cell.isSelected()) {
                ids.add(cell.getHolder().getSnippet());
            }
        }
        return ids;
    }

    @Test
    public void tappedBrandsBecomeTheFavouritesAndStay() {
        Screens.startApp();
        FavoritesActivity favorites = open(FavoritesActivity.class);
        GridView grid = favorites.findViewById(R.id.settingsGrid);
        // The six brands sold in France, none a favourite yet.
        assertEquals(6, brands(grid).size());
        assertTrue(selected(grid).isEmpty());

        // Tapping the first brand a second time toggles it off again, leaving only the second one
        // chosen.
        tapBrand(grid, "Kfc");
        tapBrand(grid, "Quick");
        tapBrand(grid, "Kfc");
        assertEquals(Set.of("Quick"), AppConfig.getFavorites());
        assertEquals(Set.of("Quick"), Prefs.getStringSet("favorites"));

        // Opened again, the screen shows what was kept.
        favorites = open(FavoritesActivity.class);
        grid = favorites.findViewById(R.id.settingsGrid);
        assertEquals(List.of("Quick"), selected(grid));

        // Every brand chosen is stored as the empty set ("all"), none as no set.
        for (String brand : new String[] {"McDonalds", "BurgerKing", "Kfc", "Subway", "Starbucks"}) {
            tapBrand(grid, brand);
        }
        assertTrue(AppConfig.getFavorites().isEmpty());
        // Tapping all six again clears every one, including the brand kept from earlier, and that
        // is stored as null rather than as an empty set.
        for (String brand : new String[] {"McDonalds", "BurgerKing", "Kfc", "Subway", "Starbucks", "Quick"}) {
            tapBrand(grid, brand);
        }
        assertNull(AppConfig.getFavorites());
        assertFalse(selected(grid).contains("Quick"));

        // Back leads to the settings.
        click(favorites, R.id.backButton);
        assertEquals(SettingsActivity.class.getName(), nextScreen(favorites));
    }
}
