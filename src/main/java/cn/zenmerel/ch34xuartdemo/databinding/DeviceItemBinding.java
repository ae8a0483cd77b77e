/*
 * Binds the device_item layout, a LinearLayout root with a Button, a nested RecyclerView and a
 * TextView, to typed final fields. Both inflate overloads go through bind, which resolves each
 * child once; the private constructor only stores what bind found.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class DeviceItemBinding implements ViewBinding {
    public final Button btnClose;
    private final LinearLayout rootView;
    public final RecyclerView rvSerial;
    public final TextView tvDescription;

    public static DeviceItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DeviceItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is always false here so that bind receives the inflated root rather than the
        // parent. A null parent with attachToParent true would fail at addView.
        View root = inflater.inflate(R.layout.device_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DeviceItemBinding bind(View rootView) {
        int id = R.id.btnClose;
        Button btnClose = (Button) rootView.findViewById(id);
        if (btnClose != null) {
            id = R.id.rvSerial;
            RecyclerView rvSerial = (RecyclerView) rootView.findViewById(id);
            if (rvSerial != null) {
                id = R.id.tvDescription;
                TextView tvDescription = (TextView) rootView.findViewById(id);
                if (tvDescription != null) {
                    return new DeviceItemBinding((LinearLayout) rootView, btnClose, rvSerial, tvDescription);
                }
            }
        }
        // Reached when any lookup returns null. id then names the first missing child, for example
        // rvSerial when btnClose exists but rvSerial does not.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private DeviceItemBinding(LinearLayout rootView, Button btnClose, RecyclerView rvSerial, TextView tvDescription) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.rvSerial = rvSerial;
        this.tvDescription = tvDescription;
    }
}
