/*
 * Tests two adapters. SettingsListAdapter gets a section title followed by ten on/off rows inside
 * a 200-pixel ListView, each row backed by its own slot in an int array. After scrolling to the
 * end, every visible row must show its own title, and clicking it must write only its own slot;
 * this catches recycled views that keep an earlier row's binding. SettingsAdapter gets an empty
 * cell and a labelled cell, to check that a reused view is refilled and an empty cell ignores
 * clicks.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.widget.FrameLayout;

import app.model2.Labeled;
import app.model2.SelectionState;
import app.model2.ServiceType;
import app.model2.SettingsRow;

import com.veltania.hungrynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsListAdapterTest {

    /**
     * Titles are listed in the order their rows are added, so list position p shows TITLES[p - 1],
     * after the section title at position 0.
     */
    private static final int[] TITLES = {R.string.landscapeMode, R.string.disableStandby, R.string.removeAd,
            R.string.sound, R.string.distanceUnit, R.string.rateApp, R.string.shareApp, R.string.feedback,
            R.string.about, R.string.contact};

    @Test
    public void showsItsRowsAndASwitchChangesItsOwnSettingAfterScrolling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // settings[i] holds row i's value; the row's count reads it and onSelected writes it.
        final int[] settings = new int[TITLES.length];
        List<SettingsRow> rows = new ArrayList<>();
        rows.add(new SettingsRow(SettingsRow.RowType.SECTION_TITLE, R.string.tools));
        for (int i = 0; i < TITLES.length; i++) {
            // Copied to a final local so each anonymous RowSource captures its own index.
            final int index = i;
            SettingsRow row = new SettingsRow(SettingsRow.RowType.ON_OFF, R.drawable.settings_sound, TITLES[i]);
            row.setAdapter(new SettingsRow.RowSource() {
                @Override
                public int count() {
                    return settings[index];
                }

                @Override
                public void onSelected(int which) {
                    settings[index] = which;
                }
            });
            rows.add(row);
        }
        SettingsListAdapter.SettingsListStyle style = new SettingsListAdapter.SettingsListStyle();
        style.rowSpacing = 60;
        style.textScale = 20;
        style.rowTextScale = 20;
        ListView list = new ListView(activity);
        list.setAdapter(new SettingsListAdapter(activity, style, rows));
        // A height of 200 pixels caps how many rows are laid out at once.
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
        shadowOf(Looper.getMainLooper()).idle();

        // Before scrolling, child 0 is the section row and child 1 the first switch row.
        assertEquals("Tools", ((TextView) list.getChildAt(0).findViewById(R.id.sectionText)).getText().toString());
        assertEquals("Landscape mode", ((TextView) list.getChildAt(1).findViewById(R.id.switchText)).getText().toString());

        // Scrolled a row at a time, so the rows leaving the top come back for those entering below.
        int last = rows.size() - 1;
        // Scrolls 30 pixels at a time until the last row is laid out and its bottom fits within
        // the 200 pixels. The list is idled after each step so it lays out again.
        while (list.getLastVisiblePosition() < last || list.getChildAt(list.getChildCount() - 1).getBottom() > 200) {
            list.scrollListBy(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] expected = new int[TITLES.length];
        // Only rows still laid out after scrolling are checked, from the first visible position
        // down to the last row.
        for (int position = list.getFirstVisiblePosition(); position <= last; position++) {
            // The child index is the position minus the first visible position, since ListView
            // children cover only the visible range.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            // position - 1 skips the section title at position 0; for example, position 10 must
            // show TITLES[9].
            assertEquals(activity.getString(TITLES[position - 1]),
                    ((TextView) row.findViewById(R.id.switchText)).getText().toString());
            // Clicking a row's left icon is expected to call its onSelected with 1.
            row.findViewById(R.id.leftIcon).performClick();
            expected[position - 1] = 1;
        }
        // Rows scrolled off the top were never clicked, so their slots must stay 0. A 1 in a wrong
        // slot means a recycled row wrote to another row's setting.
        assertArrayEquals(expected, settings);
    }

    @Test
    public void aGridCellReusedAfterAnEmptyCellShowsItsItemAndAnEmptyCellIgnoresClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectionState kfc = new SelectionState(new Labeled() {
            public String getTitle() {
                return "KFC";
            }

            public String getSnippet() {
                return "kfc";
            }

            public String getKey() {
                return "kfc";
            }
        });
        // A SelectionState wrapping null is the empty cell.
        SelectionState empty = new SelectionState(null);
        final List<SelectionState> picked = new ArrayList<>();
        SettingsAdapter adapter = new SettingsAdapter(activity, new SelectionState[] {empty, kfc}, 120, 160, 0.46f, 20,
                true, ServiceType.HUNGRY_NOW);
        // Every selection the adapter reports is added to picked.
        adapter.setListener(picked::add);
        FrameLayout parent = new FrameLayout(activity);

        View cell = adapter.getView(0, null, parent);
        // Passing the cell back as convertView must return the same view, now bound to the
        // labelled state.
        assertEquals(cell, adapter.getView(1, cell, parent));
        // Title and icon must be visible again, even though the view was first bound to the empty
        // state.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.title).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.mainIcon).getVisibility());

        // Rebinding the same view to the empty state and then clicking it must report nothing.
        adapter.getView(0, cell, parent);
        cell.performClick();
        assertEquals(List.of(), picked);
    }
}
