/*
 * The year range fixes how many months the list holds and the year at each position, and the
 * callbacks carry taps and scrolls back out.
 */
package dravidor.client.android.hardware.uilibrary.calendar;

/**
 * Host of a DayPickerView: gives the year range and hears of picked days (month 0-based) and of
 * the year scrolled to.
 */
public interface DatePickerController {
    int getMinYear();

    int getMaxYear();

    void onDayOfMonthSelected(int year, int month, int day);

    void onYearChanged(int newYear, int oldYear);
}
