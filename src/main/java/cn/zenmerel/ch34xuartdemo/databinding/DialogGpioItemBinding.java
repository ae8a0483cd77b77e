/*
 * Binds the dialog_gpio_item layout, a LinearLayout root with two AppCompatCheckBoxes, two
 * AppCompatRadioButtons and a TextView, to typed final fields. bind fetches the five children in
 * order and builds the binding only when all are found. The inflate overloads simply create the
 * view tree first.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class DialogGpioItemBinding implements ViewBinding {
    public final AppCompatCheckBox cbEnable;
    public final AppCompatCheckBox cbVal;
    public final AppCompatRadioButton rbIn;
    public final AppCompatRadioButton rbOut;
    private final LinearLayout rootView;
    public final TextView tvLabel;

    public static DialogGpioItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogGpioItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach stays false so that the layout root, not the parent, reaches bind. When
        // attachToParent is true the root is added by hand, so parent must not be null.
        View root = inflater.inflate(R.layout.dialog_gpio_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogGpioItemBinding bind(View rootView) {
        // The order of lookups decides which id the error reports. If cbEnable and cbVal exist but
        // rbIn is absent, id is left at rbIn and the message names it.
        int id = R.id.cbEnable;
        AppCompatCheckBox cbEnable = (AppCompatCheckBox) rootView.findViewById(id);
        if (cbEnable != null) {
            id = R.id.cbVal;
            AppCompatCheckBox cbVal = (AppCompatCheckBox) rootView.findViewById(id);
            if (cbVal != null) {
                id = R.id.rbIn;
                AppCompatRadioButton rbIn = (AppCompatRadioButton) rootView.findViewById(id);
                if (rbIn != null) {
                    id = R.id.rbOut;
                    AppCompatRadioButton rbOut = (AppCompatRadioButton) rootView.findViewById(id);
                    if (rbOut != null) {
                        id = R.id.tvLabel;
                        TextView tvLabel = (TextView) rootView.findViewById(id);
                        if (tvLabel != null) {
                            // The cast to LinearLayout throws ClassCastException if the root is
                            // some other type.
                            return new DialogGpioItemBinding((LinearLayout) rootView, cbEnable, cbVal, rbIn, rbOut, tvLabel);
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private DialogGpioItemBinding(LinearLayout rootView, AppCompatCheckBox cbEnable, AppCompatCheckBox cbVal, AppCompatRadioButton rbIn, AppCompatRadioButton rbOut, TextView tvLabel) {
        this.rootView = rootView;
        this.cbEnable = cbEnable;
        this.cbVal = cbVal;
        this.rbIn = rbIn;
        this.rbOut = rbOut;
        this.tvLabel = tvLabel;
    }
}
