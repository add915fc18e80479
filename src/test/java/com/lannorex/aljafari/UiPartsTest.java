/*
 * Robolectric tests for two UI classes. The first checks the span count that
 * ColumnGridLayoutManager reports on a 2000-pixel-wide RecyclerView, in landscape and in portrait.
 * The second checks that binding a CustomCheckboxPreference lets its title grow past the single
 * line set by its layout.
 */
package com.lannorex.aljafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UiPartsTest {

    /**
     * Under the mdpi qualifiers used below, one dp is one pixel, so the 2000-pixel width equals
     * 2000 dp; the manager is created with a span count of 2.
     */
    private int spanCountOfAWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(view, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass, so the width is measured before it
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, view.getWidth());
        // Detached and attached again, the grid counts from its given span count once more.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is read after the reattach and the layout pass that follows it.
        return ((ColumnGridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w2000dp-h1200dp-land-mdpi")
    public void landscapeGridFitsColumnsOfAboutThePortraitWidth() {
        // In landscape, the given span count of 2 becomes 3 columns.
        assertEquals(3, spanCountOfAWideGrid());
    }

    @Test
    @Config(qualifiers = "w1200dp-h2000dp-port-mdpi")
    public void portraitGridKeepsItsSpanCount() {
        // In portrait, the given count of 2 is left unchanged.
        assertEquals(2, spanCountOfAWideGrid());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference theme overlay supplies the theme attributes that the preference layout
        // needs when it is inflated.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // As inflated, the layout limits the title to one line, and only binding lifts that limit.
        assertEquals(1, title.getMaxLines());
        // createInstanceForTests wraps the inflated view so that onBindViewHolder can be called
        // directly.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertTrue(title.getMaxLines() > 1);
    }
}
