/*
 * Shows a calendar for picking a day of one pet's health, track or walk records, with the record
 * type set as the intent action by one of the launch methods. Whenever the picker binds a month
 * view, it asks the controller for that record type which days of that month have data. It then
 * marks those days on the view when either a cached or a new result comes in. Picking a day, or
 * tapping the right title button to pick today, puts the chosen time into the launching intent,
 * returns it with result code 1 and closes the screen.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.calendar.DatePickerController;
import dravidor.client.android.hardware.uilibrary.calendar.DayPickerView;
import dravidor.client.android.hardware.uilibrary.calendar.SimpleMonthAdapter;
import dravidor.client.android.hardware.uilibrary.calendar.SimpleMonthView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PetCalendarActivity extends PetstarActivity implements
		DatePickerController {

	private TitleBar mTitleBar;

	/**
	 * Holds "health", "track" or "walk"; any other value means no records are fetched, so the
	 * calendar shows no marked days.
	 */
	private String mAction;

	private long mPetId;

	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		super.onSafeCreate(savedInstanceState);
		setContentView(R.layout.activity_pet_calendar);

		mAction = getIntent().getAction();

		final DayPickerView dayPickerView = (DayPickerView) findViewById(R.id.pickerView);
		dayPickerView.setController(this);

		// The day shown as selected, in milliseconds, or 0 when the caller gave none.
		final long mSelectTime = getIntent().getLongExtra("time", 0);
		mPetId = getIntent().getLongExtra("petId", 0);

		dayPickerView.setSelectDay(mSelectTime);
		initTitleBar();

		SimpleMonthAdapter.DateListener mDateListener = new SimpleMonthAdapter.DateListener() {

			@Override
			public void onDateViewBind(final SimpleMonthView view, final int year, final int month) {
				// Handles cached and new results the same way: it keeps only this view's month and
				// redraws the view.
				Listener<List<Long>> listener = new Listener<List<Long>>() {

					@Override
					public void onCacheComplete(Controller controller,
							List<Long> result) {
						super.onCacheComplete(controller, result);
						view.setHasDataDays(getDays(result, month, year));
						view.invalidate();
					}

					@Override
					public void onNext(Controller controller, List<Long> result) {
						super.onNext(controller, result);
						view.setHasDataDays(getDays(result, month, year));
						view.invalidate();
					}
				};

				// The view's month is zero-based and TimeUtils takes a one-based month, hence the
				// +1.
				long start = TimeUtils.getMillsFromDate(year, month + 1, 1);
				// 请求范围为从月初起 31 天
				long end = start + 2678400000L;

				// Months that begin in the future cannot have records, so no request is made for
				// them.
				if (start < System.currentTimeMillis()) {

					// Health and track take the range as a "start,end" string, while walk takes
					// the two longs.
					if ("health".equals(mAction)) {
						HardwareController.getInstance().getPetHealthStatus(
								getLoginAccount(), mPetId, start + "," + end,
								listener);
					} else if ("track".equals(mAction)) {
						HardwareController.getInstance().getSportsHistory(
								getLoginAccount(), mPetId, start + "," + end,
								listener);
					} else if ("walk".equals(mAction)) {
						LiuliuController.getInstance().getPetWalkRecordStatus(
								getLoginAccount(), mPetId, start, end, listener);
					}
				}
			}
		};
		dayPickerView.setDateListener(mDateListener);
	}

	/**
	 * Turns record timestamps into day-of-month numbers for one month and year; a null result
	 * gives an empty list. For example, a timestamp that TimeUtils places in month 3 becomes
	 * result_month 2 and matches only a view whose month is 2. Duplicate days are kept.
	 */
	private List<Integer> getDays(List<Long> result, int month, int year) {
		List<Integer> days = new ArrayList<>();
		if (result != null) {
			for (long dateTime : result) {
				int result_year = TimeUtils.getYear(dateTime);
				int result_month = TimeUtils.getMonth(dateTime) - 1;
				int result_day = TimeUtils.getDay(dateTime);

				if (month == result_month && result_year == year) {
					days.add(result_day);
				}
			}

		}
		return days;
	}

	private void initTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		// The title first shows MIN_YEAR and is replaced whenever onYearChanged is called.
		mTitleBar.setTitleView(MIN_YEAR + PetStringUtil.getString(R.string.pet_text_1189));
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_624));
		mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

			@Override
			public void onSafeClick(View v) {
				finish();
			}
		});

		mTitleBar.setRightViewOnClickListener(new OnClickListener() {

			@Override
			public void onSafeClick(View v) {
				long todayTime = System.currentTimeMillis();
				// Converts today to the zero-based month that onDayOfMonthSelected expects, the
				// same as a tap on a day.
				onDayOfMonthSelected(TimeUtils.getYear(todayTime),
						TimeUtils.getMonth(todayTime) - 1,
						TimeUtils.getDay(todayTime));
			}
		});
	}

	@Override
	public int getMinYear() {
		return MIN_YEAR;
	}

	@Override
	public int getMaxYear() {
		return MAX_YEAR;
	}

	@Override
	public void onDayOfMonthSelected(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// set(year, month, day) changes only the date fields, so the returned time keeps the
		// current hour, minute and second rather than midnight.
		calendar.set(year, month, day);
		long time = calendar.getTimeInMillis();

		// Reuses the launching intent, so the action and petId go back to the caller along with
		// the new time.
		Intent i = getIntent();
		i.putExtra("time", time);
		// Code 1 is not RESULT_OK (-1), so callers must check for 1.
		setResult(1, i);
		finish();
	}

	private static final int MIN_YEAR = 2016;
	/**
	 * Read once when the class loads, so the upper year bound stays fixed for as long as the
	 * process lives.
	 */
	private static final int MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@Override
	public void onYearChanged(int newYear, int oldYear) {
        mTitleBar.setTitleView(newYear + PetStringUtil.getString(R.string.pet_text_1189));
	}

	public static void launchForHealth(Activity context, long petId,
			long selectTimes, int requestId) {
		// Each launch method differs only in the action it sets, and that action selects the
		// controller call made for each month.
		Intent i = new Intent(new Intent(context, PetCalendarActivity.class));
		i.putExtra("time", selectTimes);
		i.setAction("health");
		i.putExtra("petId", petId);
		context.startActivityForResult(i, requestId);
	}
	
	public static void launchForTrack(Activity context, long petId,
			long selectTimes, int requestId) {
		Intent i = new Intent(new Intent(context, PetCalendarActivity.class));
		i.putExtra("time", selectTimes);
		i.setAction("track");
		i.putExtra("petId", petId);
		context.startActivityForResult(i, requestId);
	}
	
	public static void launchForWalk(Activity context, long petId,
			long selectTimes, int requestId) {
		Intent i = new Intent(new Intent(context, PetCalendarActivity.class));
		i.putExtra("time", selectTimes);
		i.setAction("walk");
		i.putExtra("petId", petId);
		context.startActivityForResult(i, requestId);
	}
}
