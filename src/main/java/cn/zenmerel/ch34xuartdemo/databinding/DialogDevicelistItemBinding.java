/*
 * Binds the dialog_devicelist_item layout, a LinearLayout root with three TextViews whose fields
 * are named id, name and type. Both inflate paths end in bind, and the private constructor just
 * stores the views it found.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class DialogDevicelistItemBinding implements ViewBinding {
    public final TextView id;
    public final TextView name;
    private final LinearLayout rootView;
    public final TextView type;

    public static DialogDevicelistItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogDevicelistItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_devicelist_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogDevicelistItemBinding bind(View rootView) {
        // The local view is called idView because the int id already holds the resource id being
        // looked up, and the error message below relies on that int. The field of the same name is
        // a TextView, not a number.
        int id = R.id.id;
        TextView idView = (TextView) rootView.findViewById(id);
        if (idView != null) {
            id = R.id.name;
            TextView name = (TextView) rootView.findViewById(id);
            if (name != null) {
                id = R.id.type;
                TextView type = (TextView) rootView.findViewById(id);
                if (type != null) {
                    // A root that is not a LinearLayout fails here with a ClassCastException.
                    return new DialogDevicelistItemBinding((LinearLayout) rootView, idView, name, type);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private DialogDevicelistItemBinding(LinearLayout rootView, TextView id, TextView name, TextView type) {
        this.rootView = rootView;
        this.id = id;
        this.name = name;
        this.type = type;
    }
}
