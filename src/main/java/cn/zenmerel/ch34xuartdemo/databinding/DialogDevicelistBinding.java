/*
 * Binds the dialog_devicelist layout, a LinearLayout root with a cancel Button and a RecyclerView
 * named list, to typed fields. bind resolves both children once.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class DialogDevicelistBinding implements ViewBinding {
    public final Button cancel;
    public final RecyclerView list;
    private final LinearLayout rootView;

    public static DialogDevicelistBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogDevicelistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the root View comes back to bind. Any attaching is done by
        // hand below, which requires a non-null parent.
        View root = inflater.inflate(R.layout.dialog_devicelist, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogDevicelistBinding bind(View rootView) {
        // Lookups run cancel first and then list, and id keeps the one that failed. So if cancel
        // is present but list is not, the thrown message names list.
        int id = R.id.cancel;
        Button cancel = (Button) rootView.findViewById(id);
        if (cancel != null) {
            id = R.id.list;
            RecyclerView list = (RecyclerView) rootView.findViewById(id);
            if (list != null) {
                return new DialogDevicelistBinding((LinearLayout) rootView, cancel, list);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private DialogDevicelistBinding(LinearLayout rootView, Button cancel, RecyclerView list) {
        this.rootView = rootView;
        this.cancel = cancel;
        this.list = list;
    }
}
