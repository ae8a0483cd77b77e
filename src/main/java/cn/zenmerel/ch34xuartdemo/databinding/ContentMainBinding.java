/*
 * Holds typed references to the views of the content_main layout, whose root is a LinearLayout.
 * Both inflate paths end in bind, which looks up each required child once. Callers then read the
 * final public fields instead of repeating findViewById, and the private constructor only stores
 * what bind found.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;
import cn.zenmerel.ch34xuartdemo.ui.CustomTextView;

public final class ContentMainBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView rvDevice;
    public final SwitchCompat scRead;
    public final CustomTextView tvClearRead;
    public final TextView tvReadCount;
    public final TextView tvReadData;

    public static ContentMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ContentMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false so the returned View is the layout root that bind
        // expects, while the parent still supplies layout parameters. When attachToParent is true,
        // parent must be non-null, since it is added by hand below.
        View root = inflater.inflate(R.layout.content_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ContentMainBinding bind(View rootView) {
        // Children are checked in a fixed order and id always holds the one just looked up, so the
        // first missing view leaves its id here for the error message. For example, if rvDevice
        // and scRead exist but tvClearRead does not, the exception names tvClearRead.
        int id = R.id.rvDevice;
        RecyclerView rvDevice = (RecyclerView) rootView.findViewById(id);
        if (rvDevice != null) {
            id = R.id.scRead;
            SwitchCompat scRead = (SwitchCompat) rootView.findViewById(id);
            if (scRead != null) {
                id = R.id.tvClearRead;
                CustomTextView tvClearRead = (CustomTextView) rootView.findViewById(id);
                if (tvClearRead != null) {
                    id = R.id.tvReadCount;
                    TextView tvReadCount = (TextView) rootView.findViewById(id);
                    if (tvReadCount != null) {
                        id = R.id.tvReadData;
                        TextView tvReadData = (TextView) rootView.findViewById(id);
                        if (tvReadData != null) {
                            // The root is cast to LinearLayout, so a root of another type fails
                            // with a ClassCastException rather than the missing-view error.
                            return new ContentMainBinding((LinearLayout) rootView, rvDevice, scRead, tvClearRead, tvReadCount, tvReadData);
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

    private ContentMainBinding(LinearLayout rootView, RecyclerView rvDevice, SwitchCompat scRead, CustomTextView tvClearRead, TextView tvReadCount, TextView tvReadData) {
        this.rootView = rootView;
        this.rvDevice = rvDevice;
        this.scRead = scRead;
        this.tvClearRead = tvClearRead;
        this.tvReadCount = tvReadCount;
        this.tvReadData = tvReadData;
    }
}
