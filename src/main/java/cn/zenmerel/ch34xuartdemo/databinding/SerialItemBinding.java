/*
 * Binds the views of the serial_item layout to typed fields, so callers reach each check box,
 * switch, input field and label without looking them up again. The inflate overloads expand the
 * layout and pass its root to bind. bind looks up 19 required IDs in a fixed order and builds the
 * instance only when every one is found. Otherwise it throws a NullPointerException naming the
 * first missing ID. An instance never changes after it is built: every field is final and set once
 * in the private constructor.
 */
package cn.zenmerel.ch34xuartdemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;

import cn.zenmerel.ch34xuartdemo.R;
import cn.zenmerel.ch34xuartdemo.ui.CustomTextView;

/**
 * Callers get instances only through inflate or bind, because the constructor is private.
 */
public final class SerialItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The ten check boxes from cbBreak to cbRing are each found through an ID with the same name as
   * the field.
   */
  @NonNull
  public final AppCompatCheckBox cbBreak;

  @NonNull
  public final AppCompatCheckBox cbCTS;

  @NonNull
  public final AppCompatCheckBox cbDCD;

  @NonNull
  public final AppCompatCheckBox cbDSR;

  @NonNull
  public final AppCompatCheckBox cbDTR;

  @NonNull
  public final AppCompatCheckBox cbFrame;

  @NonNull
  public final AppCompatCheckBox cbOverrun;

  @NonNull
  public final AppCompatCheckBox cbParity;

  @NonNull
  public final AppCompatCheckBox cbRTS;

  @NonNull
  public final AppCompatCheckBox cbRing;

  @NonNull
  public final CustomTextView queryErrorStatus;

  @NonNull
  public final SwitchCompat scWrite;

  /**
   * Looked up through R.id.send_data, the one field whose name does not match its ID.
   */
  @NonNull
  public final EditText sendData;

  @NonNull
  public final CustomTextView tvClearWrite;

  @NonNull
  public final CustomTextView tvSerialConfig;

  @NonNull
  public final TextView tvSerialDescription;

  @NonNull
  public final TextView tvSerialInfo;

  @NonNull
  public final CustomTextView tvWrite;

  @NonNull
  public final TextView tvWriteCount;

  private SerialItemBinding(@NonNull LinearLayout rootView, @NonNull AppCompatCheckBox cbBreak,
      @NonNull AppCompatCheckBox cbCTS, @NonNull AppCompatCheckBox cbDCD,
      @NonNull AppCompatCheckBox cbDSR, @NonNull AppCompatCheckBox cbDTR,
      @NonNull AppCompatCheckBox cbFrame, @NonNull AppCompatCheckBox cbOverrun,
      @NonNull AppCompatCheckBox cbParity, @NonNull AppCompatCheckBox cbRTS,
      @NonNull AppCompatCheckBox cbRing, @NonNull CustomTextView queryErrorStatus,
      @NonNull SwitchCompat scWrite, @NonNull EditText sendData,
      @NonNull CustomTextView tvClearWrite, @NonNull CustomTextView tvSerialConfig,
      @NonNull TextView tvSerialDescription, @NonNull TextView tvSerialInfo,
      @NonNull CustomTextView tvWrite, @NonNull TextView tvWriteCount) {
    this.rootView = rootView;
    this.cbBreak = cbBreak;
    this.cbCTS = cbCTS;
    this.cbDCD = cbDCD;
    this.cbDSR = cbDSR;
    this.cbDTR = cbDTR;
    this.cbFrame = cbFrame;
    this.cbOverrun = cbOverrun;
    this.cbParity = cbParity;
    this.cbRTS = cbRTS;
    this.cbRing = cbRing;
    this.queryErrorStatus = queryErrorStatus;
    this.scWrite = scWrite;
    this.sendData = sendData;
    this.tvClearWrite = tvClearWrite;
    this.tvSerialConfig = tvSerialConfig;
    this.tvSerialDescription = tvSerialDescription;
    this.tvSerialInfo = tvSerialInfo;
    this.tvWrite = tvWrite;
    this.tvWriteCount = tvWriteCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SerialItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the root is not added to any view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SerialItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, and the root is added below instead, so both paths reach
    // bind the same way; a non-null parent still serves to build the root's layout params.
    View root = inflater.inflate(R.layout.serial_item, parent, false);
    // Passing true requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SerialItemBinding bind(@NonNull View rootView) {
    // Holds the ID being checked at each step, so after a break the error message can name the one
    // that failed.
    int id;
    // Each failed lookup breaks out of this block to the throw below; the return at its end runs
    // only when all 19 views were found.
    missingId: {
      id = R.id.cbBreak;
      AppCompatCheckBox cbBreak = rootView.findViewById(id);
      if (cbBreak == null) {
        break missingId;
      }

      id = R.id.cbCTS;
      AppCompatCheckBox cbCTS = rootView.findViewById(id);
      if (cbCTS == null) {
        break missingId;
      }

      id = R.id.cbDCD;
      AppCompatCheckBox cbDCD = rootView.findViewById(id);
      if (cbDCD == null) {
        break missingId;
      }

      id = R.id.cbDSR;
      AppCompatCheckBox cbDSR = rootView.findViewById(id);
      if (cbDSR == null) {
        break missingId;
      }

      id = R.id.cbDTR;
      AppCompatCheckBox cbDTR = rootView.findViewById(id);
      if (cbDTR == null) {
        break missingId;
      }

      id = R.id.cbFrame;
      AppCompatCheckBox cbFrame = rootView.findViewById(id);
      if (cbFrame == null) {
        break missingId;
      }

      id = R.id.cbOverrun;
      AppCompatCheckBox cbOverrun = rootView.findViewById(id);
      if (cbOverrun == null) {
        break missingId;
      }

      id = R.id.cbParity;
      AppCompatCheckBox cbParity = rootView.findViewById(id);
      if (cbParity == null) {
        break missingId;
      }

      id = R.id.cbRTS;
      AppCompatCheckBox cbRTS = rootView.findViewById(id);
      if (cbRTS == null) {
        break missingId;
      }

      id = R.id.cbRing;
      AppCompatCheckBox cbRing = rootView.findViewById(id);
      if (cbRing == null) {
        break missingId;
      }

      id = R.id.queryErrorStatus;
      CustomTextView queryErrorStatus = rootView.findViewById(id);
      if (queryErrorStatus == null) {
        break missingId;
      }

      id = R.id.scWrite;
      SwitchCompat scWrite = rootView.findViewById(id);
      if (scWrite == null) {
        break missingId;
      }

      id = R.id.send_data;
      EditText sendData = rootView.findViewById(id);
      if (sendData == null) {
        break missingId;
      }

      id = R.id.tvClearWrite;
      CustomTextView tvClearWrite = rootView.findViewById(id);
      if (tvClearWrite == null) {
        break missingId;
      }

      id = R.id.tvSerialConfig;
      CustomTextView tvSerialConfig = rootView.findViewById(id);
      if (tvSerialConfig == null) {
        break missingId;
      }

      id = R.id.tvSerialDescription;
      TextView tvSerialDescription = rootView.findViewById(id);
      if (tvSerialDescription == null) {
        break missingId;
      }

      id = R.id.tvSerialInfo;
      TextView tvSerialInfo = rootView.findViewById(id);
      if (tvSerialInfo == null) {
        break missingId;
      }

      id = R.id.tvWrite;
      CustomTextView tvWrite = rootView.findViewById(id);
      if (tvWrite == null) {
        break missingId;
      }

      id = R.id.tvWriteCount;
      TextView tvWriteCount = rootView.findViewById(id);
      if (tvWriteCount == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other view type makes this cast throw
      // ClassCastException.
      return new SerialItemBinding((LinearLayout) rootView, cbBreak, cbCTS, cbDCD, cbDSR, cbDTR,
          cbFrame, cbOverrun, cbParity, cbRTS, cbRing, queryErrorStatus, scWrite, sendData,
          tvClearWrite, tvSerialConfig, tvSerialDescription, tvSerialInfo, tvWrite, tvWriteCount);
    }
    // Turns the numeric ID into its full resource name, for example
    // cn.zenmerel.ch34xuartdemo:id/cbCTS when the CTS check box was the first one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
