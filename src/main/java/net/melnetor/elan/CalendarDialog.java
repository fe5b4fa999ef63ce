/*
 * Shows a date-picker dialog with a title and yes/no buttons, and hands the picked date back as a
 * yyyy-MM-dd string. The constructor inflates the layout and wires both buttons, so the text
 * setters and setDate can be called any time after construction. Callers set a listener and a
 * return type. On Yes the listener receives that type with the formatted date and the dialog then
 * dismisses; No only dismisses.
 */
package net.melnetor.elan;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class CalendarDialog extends Dialog implements View.OnClickListener {

    /**
     * One value a caller can pass to setReturnType; the dialog does not read this constant itself
     * and only echoes whatever returnType holds back to the listener.
     */
    public static final int RETURN_BIRTHDAY = 4000;

    private TextView titleText = null;
    private DatePicker datePicker = null;
    private Button confirmNoButton = null;
    private Button confirmYesButton = null;
    private LinearLayout confirmLayout;

    /**
     * Opaque tag passed back unchanged in onCalendarClickYes, which lets a shared listener tell
     * several calendar dialogs apart; it stays 0 until setReturnType is called.
     */
    private int returnType = 0;
    private long delayShow = 0;

    private CalendarClickListener listener = null;

    public CalendarDialog(Context context) {
        super(context);

        try {
            Thread.sleep(delayShow);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_calendar);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/NanumGothic.otf");

        titleText = findViewById(R.id.txtTitle);
        titleText.setTypeface(tf);

        datePicker = findViewById(R.id.datePicker);

        confirmLayout = findViewById(R.id.layoutConfirm);

        confirmNoButton = findViewById(R.id.btnConfirmNo);
        confirmNoButton.setOnClickListener(this);

        confirmYesButton = findViewById(R.id.btnConfirmYes);
        confirmYesButton.setOnClickListener(this);
    }

    public int getReturnType() {
        return returnType;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnConfirmYes: {
                int year = datePicker.getYear();
                // DatePicker months are zero-based, so 1 is added: 5 January 2000 gives year 2000,
                // month 0 + 1 = 1, day 5, formatted as 2000-01-05.
                int month = datePicker.getMonth() + 1;
                int day = datePicker.getDayOfMonth();

                String birthday = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month, day);

                if (listener != null) {
                    listener.onCalendarClickYes(returnType, birthday);
                }
            }
            // The Yes case has no break, so after notifying the listener it falls into this case
            // and dismisses as well.
            case R.id.btnConfirmNo:
                dismiss();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void setConfirmNoText(String text) {
        this.confirmNoButton.setText(text);
    }

    public void setConfirmYesText(String text) {
        this.confirmYesButton.setText(text);
    }

    /**
     * minDate and maxDate are epoch milliseconds and monthOfYear is zero-based, as DatePicker
     * expects. The limits are set before init so the start date is shown within the new range, and
     * init gets no change listener.
     */
    public void setDate(long minDate, long maxDate, int year, int monthOfYear, int dayOfMonth) {
        datePicker.setMinDate(minDate);
        datePicker.setMaxDate(maxDate);

        datePicker.init(year, monthOfYear, dayOfMonth, null);
    }

    public void setDelayShow(long delay) {
        this.delayShow = delay;
    }

    public void setOnCalendarListener(CalendarClickListener listener) {
        this.listener = listener;
    }

    public void setReturnType(int type) {
        this.returnType = type;
    }

    public void setTxtTitle(String title) {
        this.titleText.setText(title);
    }

}
