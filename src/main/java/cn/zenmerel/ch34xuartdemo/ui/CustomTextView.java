/*
 * Text view that shows its text blue when enabled and grey when disabled, recolouring on every
 * setEnabled call.
 */
package cn.zenmerel.ch34xuartdemo.ui;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.util.AttributeSet;

import cn.zenmerel.wchuartdemo.R;

public class CustomTextView extends AppCompatTextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Applies the blue colour at creation, replacing any text colour set by the XML
        // attributes.
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setTextColor(ContextCompat.getColor(getContext(), !enabled ? R.color.grey : R.color.blue));
        super.setEnabled(enabled);
    }
}
