/*
 * Extends the support library checkbox preference, passing every constructor straight to the
 * parent and changing only how the row is bound. After the parent binds the holder, the view found
 * under the platform title id is taken out of single-line mode so a long title wraps instead of
 * being cut off.
 */
package com.lannorex.aljafari;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * CheckBoxPreference whose title may wrap onto several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    // From CheckBoxPreference
    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        // A layout with no view under that id is left exactly as the parent bound it.
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
