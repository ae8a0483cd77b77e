/*
 * Binds the dialog_serial layout, a LinearLayout root with two Buttons, a SwitchCompat and four
 * Spinners, to typed final fields. inflate produces the view tree and passes its root to bind,
 * which checks the seven children one by one and only then calls the private constructor. Any
 * absent child stops the chain at once, and the thrown NullPointerException names it by its
 * resource name.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;

public final class DialogSerialBinding implements ViewBinding {
    public final Button cancel;
    public final SwitchCompat scFLow;
    public final Button set;
    public final Spinner spinnerBaud;
    public final Spinner spinnerData;
    public final Spinner spinnerParity;
    public final Spinner spinnerStop;
    private final LinearLayout rootView;

    public static DialogSerialBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogSerialBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating without attaching returns the dialog_serial root itself for bind. If
        // attachToParent is true the root is added afterwards, which needs a non-null parent.
        View root = inflater.inflate(R.layout.dialog_serial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogSerialBinding bind(View rootView) {
        int id = R.id.cancel;
        Button cancel = (Button) rootView.findViewById(id);
        if (cancel != null) {
            id = R.id.scFLow;
            SwitchCompat scFLow = (SwitchCompat) rootView.findViewById(id);
            if (scFLow != null) {
                id = R.id.set;
                Button set = (Button) rootView.findViewById(id);
                if (set != null) {
                    // The four spinner ids use underscores, spinner_baud through spinner_stop,
                    // while the fields use camel case. Lookups must keep the layout's names.
                    id = R.id.spinner_baud;
                    Spinner spinnerBaud = (Spinner) rootView.findViewById(id);
                    if (spinnerBaud != null) {
                        id = R.id.spinner_data;
                        Spinner spinnerData = (Spinner) rootView.findViewById(id);
                        if (spinnerData != null) {
                            id = R.id.spinner_parity;
                            Spinner spinnerParity = (Spinner) rootView.findViewById(id);
                            if (spinnerParity != null) {
                                id = R.id.spinner_stop;
                                Spinner spinnerStop = (Spinner) rootView.findViewById(id);
                                if (spinnerStop != null) {
                                    // The root must be a LinearLayout, or this cast throws
                                    // ClassCastException.
                                    return new DialogSerialBinding((LinearLayout) rootView, cancel, scFLow, set, spinnerBaud, spinnerData, spinnerParity, spinnerStop);
                                }
                            }
                        }
                    }
                }
            }
        }
        // id holds whichever lookup returned null first. For example, with cancel, scFLow and set
        // present but spinner_baud missing, getResourceName yields the full name of spinner_baud
        // for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    private DialogSerialBinding(LinearLayout rootView, Button cancel, SwitchCompat scFLow, Button set, Spinner spinnerBaud, Spinner spinnerData, Spinner spinnerParity, Spinner spinnerStop) {
        this.rootView = rootView;
        this.cancel = cancel;
        this.scFLow = scFLow;
        this.set = set;
        this.spinnerBaud = spinnerBaud;
        this.spinnerData = spinnerData;
        this.spinnerParity = spinnerParity;
        this.spinnerStop = spinnerStop;
    }
}
