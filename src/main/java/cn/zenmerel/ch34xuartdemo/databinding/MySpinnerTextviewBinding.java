/*
 * Wraps the my_spinner_textview layout, whose root is itself a TextView, so the binding holds only
 * that root and has no child lookups.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class MySpinnerTextviewBinding implements ViewBinding {
    private final TextView rootView;

    public static MySpinnerTextviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MySpinnerTextviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach stays false so that bind gets the TextView root rather than the parent.
        View root = inflater.inflate(R.layout.my_spinner_textview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MySpinnerTextviewBinding bind(View rootView) {
        // With no children to find, the only check is that the root is non-null. A root that is
        // not a TextView fails the cast with ClassCastException.
        if (rootView != null) {
            return new MySpinnerTextviewBinding((TextView) rootView);
        }
        throw new NullPointerException("rootView");
    }

    @Override
    public TextView getRoot() {
        return this.rootView;
    }

    private MySpinnerTextviewBinding(TextView rootView) {
        this.rootView = rootView;
    }
}
