/*
 * Builds a title-less dialog with four spinners and a flow-control switch for choosing serial
 * parameters, and preselects them from a SerialSettings passed to the constructor. onCreateView
 * first loads each spinner from a string-array resource and gives it a fixed default position.
 * Only when settings is non-null does it overwrite those positions, by matching the settings'
 * values as text against the same arrays through findArrayIndex. The two buttons get click
 * handlers that receive this dialog, and the widgets stay reachable as public fields.
 */
package app.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import cn.zenmerel.ch34xuartdemo.WCHApplication;
import cn.zenmerel.wchuartdemo.R;
import usb.model.SerialSettings;

// 串口设置弹出框
public class SerialSettingsDialog extends androidx.fragment.app.DialogFragment {
    public Button setButton;
    public Button cancelButton;

    public SwitchCompat flowSwitch;

    public Spinner baudSpinner;
    public Spinner dataSpinner;
    public Spinner stopSpinner;
    public Spinner paritySpinner;

    /**
     * Values to preselect; null when the no-argument constructor was used, in which case the
     * spinners keep their fixed default positions.
     */
    public SerialSettings settings;
    public interface SettingsListener {}
    public SettingsListener listener;
    // 定义常量
    public static final int DEFAULT_INDEX = 0;
    // A dialog that the fragment manager recreates has no settings and no listener.
    public SerialSettingsDialog() {
        this(null);
    }

    public SerialSettingsDialog(SerialSettings settings) {
        this.settings = settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestWindowFeature has to be called before content is added to the dialog's window,
        // which is why it runs before the layout is inflated and returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.dialog_serial, null);
        setButton = view.findViewById(R.id.set);
        cancelButton = view.findViewById(R.id.cancel);
        flowSwitch = view.findViewById(R.id.scFLow);

        // 波特率
        baudSpinner = view.findViewById(R.id.spinner_baud);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(WCHApplication.context, R.array.baud, R.layout.my_spinner_textview);
        adapter.setDropDownViewResource(R.layout.my_spinner_textview);
        baudSpinner.setAdapter(adapter);
        baudSpinner.setGravity(Gravity.CENTER_VERTICAL);
        // These positions are the defaults used when settings is null; if settings is non-null,
        // the block below replaces each of them.
        baudSpinner.setSelection(22);
        // 数据位
        dataSpinner = view.findViewById(R.id.spinner_data);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(WCHApplication.context, R.array.data, R.layout.my_spinner_textview);
        adapter.setDropDownViewResource(R.layout.my_spinner_textview);
        dataSpinner.setAdapter(adapter2);
        dataSpinner.setGravity(Gravity.CENTER_VERTICAL);
        dataSpinner.setSelection(3);
        // 停止位
        stopSpinner = view.findViewById(R.id.spinner_stop);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(WCHApplication.context, R.array.stop, R.layout.my_spinner_textview);
        adapter.setDropDownViewResource(R.layout.my_spinner_textview);
        stopSpinner.setAdapter(adapter3);
        stopSpinner.setGravity(Gravity.CENTER_VERTICAL);
        stopSpinner.setSelection(0);
        // 奇偶校验
        paritySpinner = view.findViewById(R.id.spinner_parity);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(WCHApplication.context, R.array.parity, R.layout.my_spinner_textview);
        adapter.setDropDownViewResource(R.layout.my_spinner_textview);
        paritySpinner.setAdapter(adapter4);
        paritySpinner.setGravity(Gravity.CENTER_VERTICAL);
        paritySpinner.setSelection(0);

        //界面元素跟随配置写入
        if (this.settings != null) {
            // 波特率
            baudSpinner.setSelection(findArrayIndex(WCHApplication.context, R.array.baud, Integer.toString(settings.baudRate)));
            //数据位
            dataSpinner.setSelection(findArrayIndex(WCHApplication.context, R.array.data, Integer.toString(settings.dataBits)));
            //停止位
            stopSpinner.setSelection(findArrayIndex(WCHApplication.context, R.array.stop, Integer.toString(settings.stopBits)));
            //奇偶校验
            int serialParity = settings.parity;
            // The parity code is turned into the text of an R.array.parity entry because
            // findArrayIndex matches strings, not codes. Codes 1 to 4 each pick a label, and any
            // other value, including 0, picks "无". Example: parity 2 selects the position of
            // "偶校验".
            String result = "无";
            switch (serialParity) {
                case 1:
                    result = "奇校验";
                    break;
                case 2:
                    result = "偶校验";
                    break;
                case 3:
                    result = "标志位";
                    break;
                case 4:
                    result = "空白位";
                    break;
                default:
                    result = "无";
                    break;
            }
            // If the label is not in the array, findArrayIndex returns 0, so an unknown value
            // quietly selects the first entry.
            paritySpinner.setSelection(findArrayIndex(WCHApplication.context, R.array.parity, result));
            //流控
            flowSwitch.setChecked(settings.flowControl);
        }

        // Both handlers receive this dialog instance and are attached last, after every widget has
        // its adapter and selection.
        cancelButton.setOnClickListener(new ExitClickListener(this));
        setButton.setOnClickListener(new SubmitClickListener(this));

        return view;

    }

    /**
     * Linear search over the string array for the first entry equal to target, returning its
     * position, or DEFAULT_INDEX (0) when nothing matches. Example: target "9600" against an array
     * whose fourth entry is "9600" returns 3. target must be non-null because equals is called on
     * it, and an empty array returns 0.
     */
    public final int findArrayIndex(Context context, int arrayResId, String target) {
        String[] array = context.getResources().getStringArray(arrayResId);

        for (int i = 0; i < array.length; i++) {
            if (target.equals(array[i])) {
                Log.d("UARTLibLOG", "初始化: " + target+" 位置："+i);  // 这将输出位置信息
                return i;
            }
        }
        return DEFAULT_INDEX;
    }
}
