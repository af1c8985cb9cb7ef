/*
 * Builds a date-picking dialog around a CalendarView inflated from a layout, with a "Suivant"
 * button that hands the chosen day to the listener. The constructor builds the dialog once and
 * keeps the view, so setStartDate and setEndDate change that same calendar and apply before
 * showCalendar displays it. The public YEAR, MONTH and DAY fields start at today and follow each
 * day the user taps.
 */
package fr.talralor.hygienecontrole;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import java.util.Date;

public class CalendarDialogBuilder {

    private AlertDialog.Builder alertBuilder;
    private CalendarView mCv;
    
    private OnDateSetListener dateSetlistener;
    /**
     * MONTH is zero-based, as CalendarView reports it, so January is 0.
     */
    public int YEAR, MONTH, DAY;
    
    private Context context;

    public interface OnDateSetListener {
        public void onDateSet(int year, int month, int dayOfMonth);
    }

    public CalendarDialogBuilder(Context ctx,
            OnDateSetListener listener) {
        context = ctx;
        dateSetlistener = listener;
        alertBuilder = returnDialog();
    }

    public AlertDialog.Builder returnDialog() {
        LayoutInflater inflater = (LayoutInflater) context
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout ll = (LinearLayout) inflater.inflate(
                R.layout.calendar_dialog, null, false);

        // The layout's root must have the CalendarView as its first child, or this cast fails.
        mCv = (CalendarView) ll.getChildAt(0);
        mCv.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year,int month, int dayOfMonth) {
				YEAR = year;
				MONTH = month;
				DAY = dayOfMonth;
			}
        	
        });
        configCalendarView();
        AlertDialog.Builder aDBuilder = new AlertDialog.Builder(context)
                .setView(ll)
                .setPositiveButton("Suivant",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Sends the last tapped day, or today's values if the user never
                                // changed the selection.
                                dateSetlistener.onDateSet(YEAR, MONTH, DAY);
                            }
                        });
        return aDBuilder;
    }

    public void showCalendar() {
        alertBuilder.show();
    }
    
    /**
     * Bounds are epoch milliseconds, as CalendarView expects.
     */
    public void setStartDate(long startDate) {
        mCv.setMinDate(startDate);
    }

    public void setEndDate(long endDate) {
        mCv.setMaxDate(endDate);
    }

    @SuppressLint("NewApi")
	private void configCalendarView(){
        mCv.setShowWeekNumber(false);
        mCv.setDate(new Date().getTime());
        // getYear counts from 1900, so 1900 is added; getMonth is already zero-based like
        // CalendarView.
        YEAR = new Date().getYear() + 1900;
        MONTH = new Date().getMonth();
        DAY = new Date().getDate();
        mCv.setBackgroundColor(context.getResources().getColor(R.color.a200_orange));
        // These colour setters need API 16, so older devices only get the background colour.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            mCv.setSelectedWeekBackgroundColor(context.getResources().getColor(R.color.a100_orange));
            mCv.setSelectedDateVerticalBar(new ColorDrawable(context.getResources().getColor(R.color.green)));
            mCv.setUnfocusedMonthDateColor(context.getResources().getColor(R.color.grey));
            mCv.setWeekSeparatorLineColor(context.getResources().getColor(R.color.darkgreen));
        }
    }

}
