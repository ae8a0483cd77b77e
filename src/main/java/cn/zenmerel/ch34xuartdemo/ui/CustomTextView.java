package cn.zenmerel.ch34xuartdemo.ui;

import a.b.i.x;
import a.h.c.a_2;

import android.content.Context;
import android.util.AttributeSet;

import cn.zenmerel.wchuartdemo.R;

public class CustomTextView extends x {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Forces the blue enabled colour on creation, replacing any text colour given in attrs.
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setTextColor(a_2.a(getContext(), !enabled ? R.color.grey : R.color.blue));
        super.setEnabled(enabled);
    }
}
