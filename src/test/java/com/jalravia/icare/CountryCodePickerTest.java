/*
 * Robolectric test of the country-code picker fragment, shown as a dialog over a plain
 * FragmentActivity. It checks the full list size, live filtering from the search box, the
 * highlight span on the matched text, the country handed to listViewClickInstance after a tap, and
 * an empty list when nothing matches.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.jalravia.common.SettingPhoneNumberSelectCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The common package's country-code picker, shown from an activity as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodePickerTest {

    /**
     * Overrides the click hook to record the tapped country as "name dial_code" for the test to
     * assert on.
     */
    public static class Picker extends SettingPhoneNumberSelectCodeFragment {
        String picked;

        @Override
        public void listViewClickInstance(int position) {
            // The tap at row 3 after filtering yields Papua New Guinea, so position indexes the
            // filtered rows of countryObjs.
            picked = countryObjs.get(position).name + " " + countryObjs.get(position).dial_code;
        }
    }

    @Test
    public void listsFiltersAndHandsOnTheTappedCountry() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Picker picker = new Picker();
        picker.show(activity.getSupportFragmentManager(), "picker");
        // Runs pending main-thread work so the dialog's view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = picker.getView().findViewById(R.id.country_code_listview);
        EditText search = picker.getView().findViewById(R.id.quick_search_ed);
        assertEquals(249, list.getAdapter().getCount());

        search.setText("guinea");
        // The lower-case query still matches capitalised names, giving four rows.
        assertEquals(4, list.getAdapter().getCount());
        Spanned name = (Spanned) ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.name_tv)).getText();
        assertEquals("Papua New Guinea", name.toString());
        BackgroundColorSpan mark = name.getSpans(0, name.length(), BackgroundColorSpan.class)[0];
        // In "Papua New Guinea", "Guinea" starts at index 10 and the span ends at 16, just past
        // its last letter.
        assertEquals(10, name.getSpanStart(mark));
        assertEquals(16, name.getSpanEnd(mark));
        // Clicks row 3 through the list itself, which triggers the picker's item handler.
        list.performItemClick(null, 3, 3);
        assertEquals("Papua New Guinea +675", picker.picked);

        search.setText("atlantis");
        assertEquals(0, list.getAdapter().getCount());
    }
}
