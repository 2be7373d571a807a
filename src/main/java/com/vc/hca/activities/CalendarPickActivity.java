/*
 * Lets the user pick one date and a start and end time, then returns both moments to the caller as
 * Date extras. Touching any of the three text fields opens the matching picker dialog on
 * finger-up. The date pick is copied into both calendars, so the start and end always share a day,
 * while each time picker sets only its own calendar's hour and minute. The button checks that all
 * fields are filled, that the end is not before the start and that the start lies in the future,
 * then sets RESULT_OK with both Dates and finishes.
 */
package com.vc.hca.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.Settings;

import java.util.Calendar;
import java.util.Date;

public class CalendarPickActivity extends ActionBarActivity
		implements View.OnTouchListener, View.OnClickListener {
	private static final String TAG = CalendarPickActivity.class.getSimpleName();
	
	/**
	 * Each key carries a java.util.Date taken from the matching calendar.
	 */
	public static final String CALENDAR_START_EXTRA = "calendarStart";
	public static final String CALENDAR_END_EXTRA = "calendarEnd";
	
	EditText dateText;
	EditText  startTimeText;
	EditText  endTimeText;
	
	/**
	 * Both calendars are created at the current moment in onCreate. The pickers never change
	 * seconds or milliseconds, so those keep their creation-time values.
	 */
	Calendar startDateCalendar;
	Calendar endDateCalendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_pick);
		
		startDateCalendar = Calendar.getInstance();
		endDateCalendar = Calendar.getInstance();
				
		dateText = (EditText) findViewById(R.id.date_picker_text);
		startTimeText = (EditText) findViewById(R.id.start_time_picker_text);
		endTimeText = (EditText) findViewById(R.id.end_time_picker_text);
	
		dateText.setOnTouchListener(this);
		startTimeText.setOnTouchListener(this);
		endTimeText.setOnTouchListener(this);
		
		Button button = (Button) findViewById(R.id.button);
		button.setOnClickListener(this);
		button.getBackground().setColorFilter(getResources().getColor(R.color.theme_light_blue), PorterDuff.Mode.MULTIPLY);
		button.setTextColor(Color.WHITE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;			
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reacting only to ACTION_UP opens one dialog per tap. Returning false still lets the
		// EditText process the event itself.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			switch(v.getId()) {
				case R.id.date_picker_text:
				{
					DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							startDateCalendar.set(Calendar.YEAR, year);
							startDateCalendar.set(Calendar.MONTH, monthOfYear);
							startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							
							// set the end date based on the start date
							endDateCalendar.set(Calendar.YEAR, year);
							endDateCalendar.set(Calendar.MONTH, monthOfYear);
							endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							
							dateText.setText(Settings.getDefaultDateFormat().format(startDateCalendar.getTime()));
						}
					}, startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH));
					
					datePickerDialog.show();
				}
				break;
				case R.id.start_time_picker_text:
				{
					// The final true selects a 24-hour picker.
					TimePickerDialog startTimeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							startDateCalendar.set(Calendar.HOUR_OF_DAY,  hourOfDay);
							startDateCalendar.set(Calendar.MINUTE, minute);
							startTimeText.setText(Settings.getDefaultTimeFormat().format(startDateCalendar.getTime()));
						}
					}, startDateCalendar.get(Calendar.HOUR_OF_DAY), startDateCalendar.get(Calendar.MINUTE), true);
					
					startTimeDialog.show();
				}
				break;
				case R.id.end_time_picker_text:
				{
					TimePickerDialog endTimeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							endDateCalendar.set(Calendar.HOUR_OF_DAY,  hourOfDay);
							endDateCalendar.set(Calendar.MINUTE, minute);
							endTimeText.setText(Settings.getDefaultTimeFormat().format(endDateCalendar.getTime()));
						}
					}, endDateCalendar.get(Calendar.HOUR_OF_DAY), endDateCalendar.get(Calendar.MINUTE), true);
					
					endTimeDialog.show();
				}
				break;
				default:
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button) {
			// if text is empty
			if(dateText.getText().toString().isEmpty() || startTimeText.getText().toString().isEmpty() || endTimeText.getText().toString().isEmpty()) {
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.form_not_completed), Toast.LENGTH_LONG).show();
			}
			// if end time is before start time
			else if(startDateCalendar.compareTo(endDateCalendar) > 0) {
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.end_date_before_start_date), Toast.LENGTH_LONG).show();
			}
			// if start time is passed, cannot be
			else if(startDateCalendar.getTime().compareTo(new Date()) <= 0) {
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.passed_date), Toast.LENGTH_LONG).show();
			}
			else {
				Intent intent = new Intent();
				intent.putExtra(CALENDAR_START_EXTRA, startDateCalendar.getTime());
				intent.putExtra(CALENDAR_END_EXTRA, endDateCalendar.getTime());
				
				// When the activity is embedded in a parent, the result is set on the parent
				// instead.
				if(getParent() == null) {
					setResult(Activity.RESULT_OK, intent);
				}
				else {
					getParent().setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		}
	}
}
