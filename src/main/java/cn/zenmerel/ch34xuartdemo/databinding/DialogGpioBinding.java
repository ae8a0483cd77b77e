/*
 * Binds the dialog_gpio layout, a LinearLayout root holding a RecyclerView and six TextViews, to
 * typed final fields. inflate creates the view tree and hands its root to bind. bind resolves the
 * seven children one after another and returns a binding only when every one is present; otherwise
 * it throws, naming the first that is absent. The resulting object cannot be changed after
 * construction, so callers can keep it for as long as they use the inflated views.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class DialogGpioBinding implements ViewBinding {
    public final RecyclerView rvGPIO;
    private final LinearLayout rootView;
    public final TextView tvClose;
    public final TextView tvConfigGPIO;
    public final TextView tvDes;
    public final TextView tvGetAllGPIO;
    public final TextView tvGetGPIOVal;
    public final TextView tvSetGPIOVal;

    public static DialogGpioBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogGpioBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false keeps the returned View as the layout root for bind,
        // while the parent still provides layout parameters. addView below needs a non-null parent
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_gpio, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogGpioBinding bind(View rootView) {
        int id = R.id.rvGPIO;
        RecyclerView rvGPIO = (RecyclerView) rootView.findViewById(id);
        if (rvGPIO != null) {
            // The resource id here is tv_close, while the field is tvClose. The lookup must use
            // the layout's id name, not the field name.
            id = R.id.tv_close;
            TextView tvClose = (TextView) rootView.findViewById(id);
            if (tvClose != null) {
                id = R.id.tvConfigGPIO;
                TextView tvConfigGPIO = (TextView) rootView.findViewById(id);
                if (tvConfigGPIO != null) {
                    id = R.id.tvDes;
                    TextView tvDes = (TextView) rootView.findViewById(id);
                    if (tvDes != null) {
                        id = R.id.tvGetAllGPIO;
                        TextView tvGetAllGPIO = (TextView) rootView.findViewById(id);
                        if (tvGetAllGPIO != null) {
                            id = R.id.tvGetGPIOVal;
                            TextView tvGetGPIOVal = (TextView) rootView.findViewById(id);
                            if (tvGetGPIOVal != null) {
                                id = R.id.tvSetGPIOVal;
                                TextView tvSetGPIOVal = (TextView) rootView.findViewById(id);
                                if (tvSetGPIOVal != null) {
                                    return new DialogGpioBinding((LinearLayout) rootView, rvGPIO, tvClose, tvConfigGPIO, tvDes, tvGetAllGPIO, tvGetGPIOVal, tvSetGPIOVal);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Each failed null check falls through to this throw with id still set to the last lookup
        // tried. For example, with rvGPIO, tvClose and tvConfigGPIO present but tvDes missing, the
        // message names tvDes.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private DialogGpioBinding(LinearLayout rootView, RecyclerView rvGPIO, TextView tvClose, TextView tvConfigGPIO, TextView tvDes, TextView tvGetAllGPIO, TextView tvGetGPIOVal, TextView tvSetGPIOVal) {
        this.rootView = rootView;
        this.rvGPIO = rvGPIO;
        this.tvClose = tvClose;
        this.tvConfigGPIO = tvConfigGPIO;
        this.tvDes = tvDes;
        this.tvGetAllGPIO = tvGetAllGPIO;
        this.tvGetGPIOVal = tvGetGPIOVal;
        this.tvSetGPIOVal = tvSetGPIOVal;
    }
}
