/*
 * An Android screen for editing an alert filter: a date and time, whether alerts must fall before
 * or after it, an event count, and which groups of event types to include. onCreate takes the
 * filter and an optional unit from the launching intent's extras, or starts a default filter, then
 * wires the click handlers and calls setViewFields to draw the current values. Every handler
 * writes straight into alertFilterModel. The header buttons hand that same object back to the
 * caller under the key it arrived with. The date and time pickers share the alertDateCalendar
 * field, so its time zone is whatever the last picker set.
 */
package com.selsatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selsatia.Utility.V5DateUtils;
import com.selsatia.constant.Constant;
import com.selsatia.enums.TimeZonePrefs;
import com.selsatia.model.AlertFilterModel;
import com.selsatia.model.ContentUnitModel;
import com.dornelor.Header.HeaderLayout;
import com.dornelor.utility.DialogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * One onClick serves the seven row and button IDs registered in onCreate, switching on the view
 * ID.
 */
public class AlertFilterActivity extends AppCompatActivity implements View.OnClickListener {

	private HeaderLayout mHeaderLayout;
	private Context context;
	private AlertFilterModel alertFilterModel;
	private RecyclerView eventTypesRecyclerView;
	private TextView totalAlertCountTv;
	private TextView timePickerTv;
	private TextView alertTimeZoneTv;

	private TextView datePickerTv;
	private ImageView radioTickTimeAfterIv;
	private ImageView radioTickTimeBeforeIv;
	private ContentUnitModel contentUnitModel;
	/**
	 * Scratch calendar shared by both pickers and their callbacks; each picker resets it to the
	 * filter's time before showing.
	 */
	private Calendar alertDateCalendar = Calendar.getInstance();
	private EventListAdapter eventListAdapter;
	public boolean isDisplayingLatestAlerts = true;

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_alert_filter);
		context = this;

		Bundle extras = getIntent().getExtras();

		// With no extras at all, a default filter is built and contentUnitModel stays null, which
		// the rest of the screen treats as "no single unit".
		if (extras != null) {
			alertFilterModel = extras.getParcelable("alterFilterObject");
			contentUnitModel = extras.getParcelable("contentUnitModel");
		} else {
			alertFilterModel = new AlertFilterModel();
		}

		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		String screenName = "alert_filters";
		mFirebaseAnalytics.setCurrentScreen( null, screenName, screenName );

		datePickerTv = (TextView) findViewById(R.id.date_filter_tv);
		timePickerTv = (TextView) findViewById(R.id.time_filter_tv);
		totalAlertCountTv = (TextView) findViewById(R.id.alert_filter_count_tv);
		alertTimeZoneTv = (TextView) findViewById(R.id.alert_timezone_tv);

		// There are three label cases: a unit's own GMT-prefixed zone; GMT plus a note when the
		// app-wide preference is unit-local but no unit was given; otherwise the default offset.
		// Only the first case stores unitTimeZoneOffsetMillis, which both pickers later apply.
		if (contentUnitModel != null) {
			TimeZone timeZone = TimeZone.getTimeZone("GMT" + contentUnitModel.getmTimeZone());
			unitTimeZoneOffsetMillis = contentUnitModel.getTimeZoneOffsetInMillis();
			alertTimeZoneTv.setText("Date & Time(" + V5DateUtils.getTimeDefaultZoneOffset(timeZone) + ")");
		} else if (V5DateUtils.appWideTimePref == TimeZonePrefs.UNIT_LOCAL) {
			alertTimeZoneTv.setText("Date & Time(" + TimeZone.getTimeZone("GMT").getID() + ")\n" + "Unit local time can not be chosen as individual units can be in different time zones");
		} else {
			alertTimeZoneTv.setText("Date & Time(" + V5DateUtils.getTimeDefaultZoneOffset(null) + ")");
		}


		radioTickTimeAfterIv = (ImageView) findViewById(R.id.time_after_iv);
		radioTickTimeBeforeIv = (ImageView) findViewById(R.id.time_before_iv);
		// These are the IDs the onClick switch handles.
		for (int id : new int[]{R.id.date_filter_ll, R.id.time_filter_ll, R.id.time_after_ll, R.id.time_before_ll, R.id.alert_filter_count_rl, R.id.reset_all_filters_tv, R.id.reset_date_filters_tv})
			findViewById(id).setOnClickListener(this);

		// The header wrapper must exist before setHeader attaches its title and listeners.
		mHeaderLayout = new HeaderLayout(findViewById(R.id.alert_filter_header_rl));
		setHeader();

		setViewFields();

	}

	/**
	 * Redraws every control from the current alertFilterModel. It runs at start and again after
	 * reset-all replaces the model, so it must read the field rather than a saved reference.
	 */
	public void setViewFields() {
		totalAlertCountTv.setText(Integer.toString(alertFilterModel.getEventCount()));
		setDateTimeFields();
		setTimeBeforeAfter();
		setEventTypes();
	}

	/**
	 * When no unit is set, timeZone stays null and is passed as is to the V5DateUtils display
	 * helpers.
	 */
	public void setDateTimeFields() {
		TimeZone timeZone = null;
		if (contentUnitModel != null) {
			timeZone = TimeZone.getTimeZone("GMT" + contentUnitModel.getmTimeZone());
		}

		datePickerTv.setText(V5DateUtils.getDefaultDateStringForDisplay(alertFilterModel.getEventTime(), timeZone, context));
		timePickerTv.setText(V5DateUtils.getDefaultTimeStringForDisplay(alertFilterModel.getEventTime(), timeZone, context));
	}

	/**
	 * A group counts as selected only if every one of its types is in the filter (containsAll).
	 * For example, all GSL types plus one video type gives gslEvents true and videoEvents false.
	 */
	public void setEventTypes() {


		List<String> eventTypesList = new ArrayList<String>(Arrays.asList(alertFilterModel.getEventTypes()));

		boolean gslEvents = eventTypesList.containsAll(Constant.gslEventsSet);
		boolean videoEvents = eventTypesList.containsAll(Constant.videoEventsSet);

		eventTypeDescriptionList = new ArrayList<EventTypeDef>();
		// Each group starts enabled when it is selected; the click handler uses this flag to decide
		// whether a tap adds or removes the group.
		eventTypeDescriptionList.add(new EventTypeDef(Constant.gslEventsArray, Constant.gslDisplayName,gslEvents));
		eventTypeDescriptionList.add(new EventTypeDef(Constant.videoEventsArray, Constant.videoDisplayName,videoEvents));

		eventTypesLL = (LinearLayout) findViewById(R.id.event_types);
		eventTypesRecyclerView = (RecyclerView) findViewById(R.id.events_rv);
		eventTypesRecyclerView.setHasFixedSize(true);
		// The adapter keeps its own copy of both flags for drawing ticks; later taps change
		// EventTypeDef.isEnabled, not these copies.
		eventListAdapter = new EventListAdapter(eventTypeDescriptionList,gslEvents, videoEvents);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());

		eventTypesRecyclerView.setLayoutManager(layoutManager);

		eventTypesRecyclerView.setAdapter(eventListAdapter);

		eventListAdapter.notifyDataSetChanged();
	}

	private void showDatePickerDialog() {
		// This is the same Calendar instance as the field, not a copy, so setting its zone here
		// changes the zone for every later date and time read from alertDateCalendar. It starts
		// at the filter's time.
		Calendar mCalendar = alertDateCalendar;
		mCalendar.setTime(alertFilterModel.getEventTime());
		if (contentUnitModel != null) {
			mCalendar.setTimeZone(V5DateUtils.getTimePrefferedZone(TimeZone.getTimeZone("GMT" + contentUnitModel.getmTimeZone())));
		} else {
			mCalendar.setTimeZone(V5DateUtils.getTimePrefferedZone(null));
		}

		// Non-null only when a unit was supplied; the unit's offset then replaces the raw offset
		// of the zone just set.
		if (unitTimeZoneOffsetMillis != null) {
			mCalendar.getTimeZone().setRawOffset(unitTimeZoneOffsetMillis);
		}

		// The current time is passed as the maximum-date argument.
		DialogUtil.showDatePickerDialogWithMaxDate(
				this, mCalendar, Calendar.getInstance().getTimeInMillis(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						// Only year, month and day are set; hour and minute stay those of the
						// filter's time.
						alertDateCalendar.set(year, month, dayOfMonth);
						// The display uses the calendar's own zone, which is the zone chosen
						// above.
						datePickerTv.setText(V5DateUtils.getDefaultDateStringForDisplay(alertDateCalendar.getTime(), mCalendar.getTimeZone(), context));
						alertFilterModel.setEventTime(alertDateCalendar.getTime());
					}
				});
	}

	/**
	 * Filled in onCreate from the unit; stays null when no unit was passed.
	 */
	private Integer unitTimeZoneOffsetMillis = null;

	/**
	 * Sets up the zone the same way as the date picker, so both dialogs show the filter's time in
	 * the same zone.
	 */
	private void showTimePickerDialog() {
		Calendar mCalendar = alertDateCalendar;
		mCalendar.setTime(alertFilterModel.getEventTime());
		if (contentUnitModel != null) {
			mCalendar.setTimeZone(V5DateUtils.getTimePrefferedZone(TimeZone.getTimeZone("GMT" + contentUnitModel.getmTimeZone())));
		} else {
			mCalendar.setTimeZone(V5DateUtils.getTimePrefferedZone(null));
		}

		if (unitTimeZoneOffsetMillis != null) {
			mCalendar.getTimeZone().setRawOffset(unitTimeZoneOffsetMillis);
		}

		DialogUtil.showTimePickerDialog(this, mCalendar,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker timePicker, int hour,
										  int min) {
						// Resets to the stored filter time first, so the date chosen earlier is
						// kept and only the hour and minute change. For example, 9:15:30 with
						// 18:05 picked becomes 18:05:30 on the same day in the calendar's zone.
						alertDateCalendar.setTime(alertFilterModel.getEventTime());
						alertDateCalendar.set(Calendar.HOUR_OF_DAY, hour);
						alertDateCalendar.set(Calendar.MINUTE, min);
						alertFilterModel.setEventTime(alertDateCalendar.getTime());
						timePickerTv.setText(V5DateUtils.getDefaultTimeStringForDisplay(alertDateCalendar.getTime(), mCalendar.getTimeZone(), context));
					}

				});
	}

	/**
	 * Any type other than AFTER, including an unset one, shows BEFORE as ticked.
	 */
	private void setTimeBeforeAfter() {

		if (alertFilterModel.getTimeFilterType() == AlertFilterModel.AlertTimeFilterType.AFTER) {
			radioTickTimeAfterIv.setImageResource(R.drawable.green_circle_tick);
			radioTickTimeBeforeIv.setImageResource(0);
		} else {
			radioTickTimeAfterIv.setImageResource(0);
			radioTickTimeBeforeIv.setImageResource(R.drawable.green_circle_tick);
		}
	}

	/**
	 * Fills in a time before switching, so a direction is never applied to a time the user has not
	 * set.
	 */
	private void setTimeAfter() {

		setTimeToCurrentIfNotSet();

		radioTickTimeAfterIv.setImageResource(R.drawable.green_circle_tick);
		radioTickTimeBeforeIv.setImageResource(0);
		alertFilterModel.setTimeFilterType(AlertFilterModel.AlertTimeFilterType.AFTER);
	}

	private void setTimeBefore() {

		setTimeToCurrentIfNotSet();

		radioTickTimeAfterIv.setImageResource(0);
		radioTickTimeBeforeIv.setImageResource(R.drawable.green_circle_tick);
		alertFilterModel.setTimeFilterType(AlertFilterModel.AlertTimeFilterType.BEFORE);
	}

	/**
	 * Replaces the event time with the current time only when the model reports that the user has
	 * not set one; a time the user picked is kept.
	 */
	private void setTimeToCurrentIfNotSet()
	{
		if(!alertFilterModel.isTimeFilterSetByUser())
		{
			alertFilterModel.setEventTime(Calendar.getInstance().getTime());
		}
	}

	/**
	 * The reset-date case clears the time before calling setTimeBefore, so
	 * setTimeToCurrentIfNotSet can stamp the current time if the model then reports no user time.
	 * setDateTimeFields runs last to show the result.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.date_filter_ll:
				showDatePickerDialog();
				break;
			case R.id.time_filter_ll:
				showTimePickerDialog();
				break;
			case R.id.time_after_ll:
				setTimeAfter();
				break;
			case R.id.time_before_ll:
				setTimeBefore();
				break;
			case R.id.alert_filter_count_rl:
				showAlertsInputDialog();
				break;
			case R.id.reset_all_filters_tv:
				// Reset-all swaps in a fresh model and rebuilds every view, including a new
				// adapter and row flags.
				alertFilterModel = new AlertFilterModel();
				setViewFields();
				Toast.makeText(context, "Filters have been reset", Toast.LENGTH_SHORT).show();
				break;
			case R.id.reset_date_filters_tv:
				alertFilterModel.setEventTime(null);
				setTimeBefore();
				setDateTimeFields();
				Toast.makeText(context, "Date and time has been reset to current date and time", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Set true when the count dialog reopens after bad input, and false after a valid number.
	 */
	private boolean mAlertErrorShow = false;

	/**
	 * Builds a one-field numeric dialog. OK either stores the parsed count or reopens the dialog;
	 * Cancel leaves the model unchanged.
	 */
	private void showAlertsInputDialog() {
		int padding = (int) getResources().getDimension(R.dimen.space_large15);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Total Number of Events");

		builder.setMessage("");

		final EditText editText = new EditText(this);

		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Counts of zero or below open as an empty box rather than "0".
		editText.setText(alertFilterModel.getEventCount() > 0 ? Integer.toString(alertFilterModel.getEventCount()) : "");
		editText.setSelection(editText.getText().length());
		editText.setPadding(padding, editText.getPaddingTop(), padding, editText.getPaddingBottom());
		builder.setView(editText);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed first, so a reopened dialog replaces this one instead of stacking on
				// it.
				dialog.dismiss();
				String value = editText.getText().toString().trim();
				if (!TextUtils.isEmpty(value)) {
					try {
						// The numeric input type allows only digits, but a long entry such as 12
						// nines overflows int. parseInt then throws, the catch logs it, and the
						// code falls through to reopen the dialog.
						int alertCount = Integer.parseInt(value);
						mAlertErrorShow = false;
						alertFilterModel.setEventCount(alertCount);
						totalAlertCountTv.setText(Integer.toString(alertCount));
						dialog.cancel();
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Invalid input: show the dialog again
				mAlertErrorShow = true;
				showAlertsInputDialog();

			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * The title gets the unit ID as a suffix, or "All Units" when there is no unit or its ID is
	 * the string "0".
	 */
	private void setHeader() {
		String strTitle = getString(R.string.FilterAlerts);
		if (contentUnitModel != null && !"0".equals(contentUnitModel.getmUnitId())) {
			strTitle = strTitle + "-" + contentUnitModel.getmUnitId();
		} else {
			strTitle = strTitle + "-" + "All Units";
		}
		mHeaderLayout.setHeader(R.drawable.back_arrow, strTitle, R.string.APPLY);
		// The first listener refuses to return while the filter has no event types and shows a
		// toast instead; the second returns the filter without that check. Both return the model
		// under "alterFilterObject", the key onCreate reads, with RESULT_CANCELED, then finish.
		mHeaderLayout.setListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (alertFilterModel.getEventTypes() == null || alertFilterModel.getEventTypes().length < 1) {
							Toast.makeText(context, "Please select at least one event type to apply a filter", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(context, AllAlertListActivity.class);
							Bundle bundle = new Bundle();
							bundle.putParcelable("alterFilterObject", alertFilterModel);
							intent.putExtras(bundle);
							setResult(Activity.RESULT_CANCELED, intent);
							finish();
						}
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, AllAlertListActivity.class);
						Bundle bundle = new Bundle();
						bundle.putParcelable("alterFilterObject", alertFilterModel);
						intent.putExtras(bundle);
						setResult(Activity.RESULT_CANCELED, intent);
						finish();
					}
				}, AlertFilterActivity.this);
	}

	private LinearLayout eventTypesLL;
	List<EventTypeDef> eventTypeDescriptionList;

	/**
	 * One row of the event-type list: a group of event-type strings, its display name, and a
	 * selected flag that each tap on the row flips.
	 */
	public class EventTypeDef {
		public boolean isEnabled() {
			return isEnabled;
		}

		public void setEnabled(boolean enabled) {
			isEnabled = enabled;
		}

		private boolean isEnabled;

		public String[] getEventTypes() {
			return eventTypes;
		}
		public void setEventTypes(String[] eventTypes) {
			this.eventTypes = eventTypes;
		}
		private String[] eventTypes;

		public String getEventDisplayName() {
			return eventDisplayName;
		}

		public void setEventDisplayName(String eventDisplayName) {
			this.eventDisplayName = eventDisplayName;
		}

		private String eventDisplayName;

		public EventTypeDef(String[] eventTypes, String eventDisplayName, Boolean isEnabled) {
			this.eventTypes = eventTypes;
			this.eventDisplayName = eventDisplayName;
			this.isEnabled = isEnabled;
		}
	}

	/**
	 * Draws one row per EventTypeDef. Taps change the model's event types directly, through the
	 * outer alertFilterModel field.
	 */
	public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventTypesViewHolder> {
		boolean gslEvents;
		boolean videoEvents;
		private List<EventTypeDef> eventTypesArray;
		private ImageView eventSelectedIv;

		public EventListAdapter(List<EventTypeDef> eventTypesArray, boolean gslEvents, boolean videoEvents) {
			this.eventTypesArray = eventTypesArray;
			this.gslEvents = gslEvents;
			this.videoEvents = videoEvents;
		}

		@Override
		public EventTypesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_type_display_row, parent, false);
			eventSelectedIv = (ImageView) view.findViewById(R.id.itemSelected);
			return new EventTypesViewHolder(view);
		}

		@Override
		public void onBindViewHolder(EventTypesViewHolder holder, int position) {
			holder.getEventDisplayTv().setText(eventTypesArray.get(position).getEventDisplayName());
			if (position > -1) {
				ImageView image = holder.checkBoxImage;
				EventTypeDef e = eventTypesArray.get(position);
				if (e.getEventDisplayName().equalsIgnoreCase(Constant.gslDisplayName) && this.gslEvents) {
					image.setImageResource(R.drawable.check_icon);
				} else if (e.getEventDisplayName().equalsIgnoreCase(Constant.videoDisplayName) && this.videoEvents) {
					image.setImageResource(R.drawable.check_icon);
				}
			}
		}

		@Override
		public int getItemCount() {
			return eventTypesArray.size();
		}

		/**
		 * Each holder is its own click listener, set on the whole row view.
		 */
		public class EventTypesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			private TextView eventDisplayTv;

			public TextView getEventDisplayTv() {
				return eventDisplayTv;
			}

			public void setEventDisplayTv(TextView eventDisplayTv) {
				this.eventDisplayTv = eventDisplayTv;
			}

			public ImageView getEventFilterCb() {
				return checkBoxImage;
			}

			public void setEventFilterCb(ImageView eventFilterCb) {
				this.checkBoxImage = eventFilterCb;
			}

			private ImageView checkBoxImage;


			public EventTypesViewHolder(View itemView) {
				super(itemView);
				setEventDisplayTv((TextView) itemView.findViewById(R.id.itemDisplayName));
				checkBoxImage = (ImageView) itemView.findViewById(R.id.itemSelected);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Rebuilds a set from the model's types and adds or removes the whole group
				// according to the row's current flag. For example, with GSL and video types both
				// present, tapping the enabled video row removes every video type and keeps GSL.
				// The HashSet also drops duplicates and does not keep order.
				int position = getAdapterPosition();
				ImageView itemSelected = ((ImageView) v.findViewById(R.id.itemSelected));
				Set<String> eventTypes = new HashSet<String>(Arrays.asList(alertFilterModel.getEventTypes()));
				EventTypeDef def = eventTypesArray.get(position);
				if (def.isEnabled()) {
					itemSelected.setImageResource(0);
					if (def.getEventDisplayName().equalsIgnoreCase(Constant.gslDisplayName)) {
						eventTypes.removeAll(Constant.gslEventsSet);
					} else if (def.getEventDisplayName().equalsIgnoreCase(Constant.videoDisplayName)) {
						eventTypes.removeAll(Constant.videoEventsSet);
					}
				} else {
					itemSelected.setImageResource(R.drawable.check_icon);
					if (def.getEventDisplayName().equalsIgnoreCase(Constant.gslDisplayName)) {
						eventTypes.addAll(Constant.gslEventsSet);
					} else if (def.getEventDisplayName().equalsIgnoreCase(Constant.videoDisplayName)) {
						eventTypes.addAll(Constant.videoEventsSet);
					}
				}
				// The flag is flipped only after the set is changed, so the next tap reverses this
				// one.
				def.setEnabled(!def.isEnabled());
				// The set is written back as a new array, so the apply check and any later tap
				// read the updated types.
				alertFilterModel.setEventTypes(eventTypes.toArray(new String[eventTypes.size()]));
			}
		}
	}
}
