/*
 * A dialog fragment that lets the user pick a date and a time under the delay-send title and
 * reports the result to its target fragment. onCreate casts the target fragment to
 * DateTimeDialogListener, so the caller has to set a target fragment that implements it before
 * showing the dialog. onCreateDialog inflates the pickers. OK builds a Date from the picker values
 * and passes it to onSuccess, while Cancel calls onCancel; both then dismiss the dialog.
 */
package lv.inbox.mailapp.activity.compose;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

import lv.inbox.mailapp.R;

public class DateTimePickerDialog extends DialogFragment {

    public interface DateTimeDialogListener {
        void onSuccess(Date dateTime);

        void onCancel();
    }

    private DateTimeDialogListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The cast accepts null, so if no target fragment is set, nothing fails here and the
            // listener is only used when a button is pressed.
            listener = (DateTimeDialogListener) getTargetFragment();
        } catch (final ClassCastException e) {
            throw new RuntimeException("Activity should implement DateTimeDialogListener", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The pickers are kept in fields because the button lambdas read them when pressed, after
     * onCreateDialog has returned.
     */
    private DatePicker date;
    private TimePicker time;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.datetime_picker_layout, null);
        date = (DatePicker) view.findViewById(R.id.datePicker);
        time = (TimePicker) view.findViewById(R.id.timePicker);
        builder.setView(view);
        builder.setTitle(R.string.delay_send);
        builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> {
            // Calendar.set replaces only year through minute, so seconds and milliseconds stay
            // those of the current time. The month is zero-based, which matches what DatePicker
            // returns.
            Calendar calendar = Calendar.getInstance();
            calendar.set(
                    date.getYear(),
                    date.getMonth(),
                    date.getDayOfMonth(),
                    time.getCurrentHour(),
                    time.getCurrentMinute()
            );
            Date dateTime = calendar.getTime();
            listener.onSuccess(dateTime);
            dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> {
            listener.onCancel();
            dismiss();
        });

        return builder.create();
    }
}
