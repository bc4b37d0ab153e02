/*
 * Static helpers that build and show standard platform dialogs and pass the user's choice back
 * through the given listener or callback. Each show method builds its dialog and displays it at
 * once. Only the progress dialog is returned without being shown.
 */
package com.dornelor.utility;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;

import com.selsatia.R;

import java.util.Calendar;
import java.util.List;

public class DialogUtil {

    public interface OnListDialogListener {
        void onItemClick(int position);

        void onCancel();
    }

    /**
     * A spinning dialog with the given message; it is shown and dismissed by its user.
     */
    public static ProgressDialog createProgressDialogDefaultWithMessage(Context context, int resId) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resId));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the back button cannot close it; whoever shows it has to dismiss it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * An empty title is left unset rather than shown blank.
     */
    public static void showOkDialog(Context context, String message, String title) {
        // With no context or no message, nothing is shown and no error is raised.
        if (context == null || message == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null && !title.equals(""))
            builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // The back button closes it as well as OK.
        builder.setCancelable(true);
        builder.show();
    }

    /**
     * A single-choice list with the checked row marked; a tap closes it and reports the row.
     */
    public static void showListDialog(Context context, String title, List<String> items, int checked,
                                      final OnListDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        // checked is the row marked when the dialog opens, and -1 marks none. The dialog is
        // dismissed before onItemClick runs.
        builder.setSingleChoiceItems(items.toArray(new String[items.size()]), checked,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onItemClick(which);
                    }
                });
        // Runs when the dialog is cancelled, for example with back, but not after a row tap,
        // because dismiss does not count as a cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        builder.show();
    }

    /**
     * Opens on the calendar's date; dates after maxDate cannot be picked.
     */
    public static void showDatePickerDialogWithMaxDate(Context context, Calendar calendar, long maxDate,
                                                       DatePickerDialog.OnDateSetListener listener) {
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed on
        // unchanged.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // maxDate is in epoch milliseconds.
        datePickerDialog.getDatePicker().setMaxDate(maxDate);
        datePickerDialog.show();
    }

    /**
     * Opens on the calendar's hour and minute.
     */
    public static void showTimePickerDialog(Context context, Calendar calendar,
                                            TimePickerDialog.OnTimeSetListener listener) {
        // The clock follows the device's 12/24-hour setting, but the chosen hour reaches the
        // listener as 0 to 23 either way.
        TimePickerDialog timePickerDialog = new TimePickerDialog(context, listener,
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context));
        timePickerDialog.show();
    }
}
