/*
 * Shows a patient's appointments in a two-page pager (upcoming and passed), with a bottom bar that
 * swaps the pager for a patients fragment. Each load runs as a chain: onResume or the refresh
 * button asks ClinicManager for clinics. Its success callback reloads the doctors and the patient
 * list, and getAppointmentList then fetches appointments through APIs. The fetched list is split
 * by confirmed end date and status, sorted, and handed to two AppointmentListAdapter instances
 * shown by the two AppointmentListFragment pages. Upcoming confirmed appointments also get a
 * reminder alarm. If PatientManager is not initialised, the activity opens LoginActivity and
 * finishes.
 */
package com.vc.hca.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.vc.hca.R;
import com.vc.hca.Settings;
import com.vc.hca.adapters.AppointmentListAdapter;
import com.vc.hca.api.AppointmentNotificationReceiver;
import com.vc.hca.fragments.patient.PatientsFragment;
import com.vc.hca.models.Appointment;
import com.vc.hca.models.Clinic;
import com.vc.hca.models.ClinicManager;
import com.vc.hca.models.DoctorManager;
import com.vc.hca.models.Patient;
import com.vc.hca.models.PatientManager;
import com.vc.hca.utils.APIs;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppointmentActivity extends ActionBarActivity
        implements ActionBar.TabListener, ClinicManager.ClinicManagerListener {

    /**
     * Managers are app-wide instances from getInstance. mClinicManager is fetched again in the
     * refresh handler, and mDoctorManager is replaced with a reloaded instance in
     * onRequestClinicSuccess.
     */
    private DoctorManager mDoctorManager;
    private PatientManager mPatientManager;
    private ClinicManager mClinicManager;

    private FrameLayout flFragment;
    private RelativeLayout layoutHeader;
    private LinearLayout layoutSlide;
    private Button bAdd, bRefresh, bComing, bPassed, bAppoint, bProfile;
    private ProgressBar progressBar;
    private View overlay;

    /**
     * Created once in onCreate and reused, so each profile tap puts this same instance back into
     * flFragment.
     */
    private PatientsFragment fragment_patients;
    private AppointmentListAdapter upcomingAdapter;
    private AppointmentListAdapter passedAdapter;
    /**
     * These hold the lists last shown. updateListView swaps in new list objects rather than
     * editing these.
     */
    private List<Appointment> upcomingAppointments;
    private List<Appointment> passedAppointments;

    private static final String TAG = AppointmentActivity.class.getSimpleName();

    /**
     * Re-read from PatientManager before every appointment request, which sends this list to
     * APIs.appointmentList.
     */
    private ArrayList<Patient> patients;

    /**
     * Page fragments handed out by SectionsPagerAdapter. instantiateItem can replace them with
     * restored instances, so updateListView targets the fragments on screen.
     */
    private AppointmentListFragment upcomingFragment;
    private AppointmentListFragment passedFragment;

    SectionsPagerAdapter mSectionsPagerAdapter;

    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started only when Settings reports a release build.
        if (Settings.isReleaseVersion(this)) {
            Fabric.with(this, new Crashlytics());
        }
        setContentView(R.layout.activity_appointment);

        mPatientManager = PatientManager.getInstance(getApplicationContext());

        // Without an initialised PatientManager, the user is sent to LoginActivity and this
        // activity is finished.
        if (!mPatientManager.isInitialize()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        mClinicManager = ClinicManager.getInstance(getApplicationContext());
        patients = mPatientManager.getPatientList();
        mDoctorManager = DoctorManager.getInstance(getApplicationContext());

        layoutHeader = (RelativeLayout) findViewById(R.id.layout_header);
        layoutSlide = (LinearLayout) findViewById(R.id.layout_slide_button);
        flFragment = (FrameLayout) findViewById(R.id.flFragment);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        bAdd = (Button) findViewById(R.id.btnAdd);
        bRefresh = (Button) findViewById(R.id.btnRefresh);

        // Bottom button handler
        bComing = (Button) findViewById(R.id.btnComing);
        // The pager opens on page 0, so the upcoming button starts with the same selected colour
        // that onPageSelected applies.
        bComing.setBackgroundColor(Color.parseColor("#0099CC"));
        bPassed = (Button) findViewById(R.id.btnPassed);
        bAppoint = (Button) findViewById(R.id.btnAppoint);
        bProfile = (Button) findViewById(R.id.btnProfile);

        overlay = findViewById(R.id.overlay);
        overlay.setVisibility(View.GONE);
        // The empty listener makes the overlay consume clicks, so while it is visible the views
        // under it receive none.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        overlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Adapters and page fragments must exist before the pager is set up, because getItem
        // returns these fields instead of creating fragments.
        upcomingAdapter = new AppointmentListAdapter(this);
        passedAdapter = new AppointmentListAdapter(this);
        upcomingFragment = new AppointmentListFragment();
        passedFragment = new AppointmentListFragment();

        upcomingAppointments = new ArrayList<Appointment>();
        passedAppointments = new ArrayList<Appointment>();

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the two bottom buttons in step with the page, whether the user swipes or taps. The
        // current page's button gets the selected colour and the other button gets the second
        // colour.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    bComing.setBackgroundColor(Color.parseColor("#0099CC"));
                    bPassed.setBackgroundColor(Color.parseColor("#BDBDBD"));
                }
                else if (position == 1) {
                    bComing.setBackgroundColor(Color.parseColor("#BDBDBD"));
                    bPassed.setBackgroundColor(Color.parseColor("#0099CC"));
                }
            }
        });

        // Button Coming/Passed Listener
        bComing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(0);
            }
        });

        bPassed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(1);
            }
        });

        fragment_patients = new PatientsFragment();
        // Starts in appointment mode: the pager is shown and the profile container is hidden.
        mViewPager.setVisibility(View.VISIBLE);
        flFragment.setVisibility(View.GONE);

        bAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCreateAppoint();
            }
        });

        bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress bar stays up until updateListView hides it after a successful
                // appointment fetch, or a failed request hides it.
                progressBar.setVisibility(View.VISIBLE);
                mClinicManager = ClinicManager.getInstance(getApplicationContext());
                // Passing true forces a new clinic request. Its success callback then reloads the
                // doctors and the appointments.
                mClinicManager.requestClinicList(getApplicationContext(), AppointmentActivity.this, true);
            }
        });

        // Switches back to the appointment view. It re-fetches appointments with a fresh patient
        // list, skipping the clinic request that refresh and onResume make first.
        bAppoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patients = mPatientManager.getPatientList();
                getAppointmentList(patients);
                bAppoint.setTextColor(Color.parseColor("#35BBDA"));
                bProfile.setTextColor(Color.BLACK);

                bAppoint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_sm_apm_blue, 0, 0);
                bProfile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_sm_profile, 0, 0);

                layoutHeader.setVisibility(View.VISIBLE);
                layoutSlide.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                flFragment.setVisibility(View.GONE);

                // The patients fragment was added with the platform FragmentManager, so it is
                // looked up and removed through that same manager. Nothing is removed when the
                // container is empty.
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                if (getFragmentManager().findFragmentById(R.id.flFragment) != null) {
                    fragmentTransaction.remove(getFragmentManager().findFragmentById(R.id.flFragment)).commit();
                }
            }
        });

        bProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bProfile.setTextColor(Color.parseColor("#35BBDA"));
                bAppoint.setTextColor(Color.BLACK);

                bAppoint.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_sm_apm, 0, 0);
                bProfile.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tab_sm_profile_blue, 0, 0);

                // Profile mode hides the header, the Coming/Passed buttons and the pager, so only
                // flFragment shows.
                layoutHeader.setVisibility(View.GONE);
                layoutSlide.setVisibility(View.GONE);
                mViewPager.setVisibility(View.GONE);
                flFragment.setVisibility(View.VISIBLE);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                // replace puts the one stored PatientsFragment into the container, dropping
                // whatever was there before.
                fragmentTransaction.replace(R.id.flFragment, fragment_patients);
                fragmentTransaction.commit();
            }
        });
        // end of fill bottom's button
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "onResume");
        mPatientManager = PatientManager.getInstance(getApplicationContext());
        // With no initialised session, this returns right after finish, so no clinic request is
        // made.
        if (!mPatientManager.isInitialize()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        patients = mPatientManager.getPatientList();
        // Unlike the refresh button, this does not force a new clinic request. When the request
        // succeeds, onRequestClinicSuccess goes on to load doctors and appointments, so each
        // resume reloads both pages.
        mClinicManager.requestClinicList(getApplicationContext(), this, false);
    }

    /**
     * This and the next lifecycle overrides only call super and log the step at warning level.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "onPause");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.w(TAG, "onRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, android.support.v4.app.FragmentTransaction fragmentTransaction) {
    }

    /**
     * Returns the two fragments created in onCreate instead of new ones, so updateListView can
     * reach the instances on screen (after a restore, the ones that instantiateItem hands back).
     * Position 0 is upcoming and 1 is passed. Any other position yields null.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    fragment = upcomingFragment;
                    break;
                case 1:
                    fragment = passedFragment;
                    break;
            }
            return fragment;
        }

        /**
         * A pager restored with the activity brings back its own fragments without calling
         * getItem, so the fields are pointed at the fragments that are actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                upcomingFragment = (AppointmentListFragment) fragment;
            } else if (position == 1) {
                passedFragment = (AppointmentListFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale. A position outside 0..1 would give
            // null, but getCount limits the pager to two pages.
            String s = null;
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    s = getString(R.string.upcoming_appointment_tab).toUpperCase(l);
                    break;
                case 1:
                    s = getString(R.string.passed_appointment_tab).toUpperCase(l);
                    break;
            }

            return s;
        }
    }

    /**
     * Offers the two ways to start an appointment as a list dialog with a custom title view. The
     * chosen label goes to startActivity(String), which matches it back to an activity.
     */
    private void dialogCreateAppoint() {
        final CharSequence[] item = {getString(R.string.action_doctor), getString(R.string.action_clinic)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        View view = View.inflate(this, R.layout.dialog_title, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.create_appointment);
        builder.setCustomTitle(view);

        builder.setItems(item, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row index: 0 for doctor, 1 for clinic, in the order of item.
                String selected = item[which].toString();
                startActivity(selected);
            }
        });

        // Cancel button
        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Overloads Activity.startActivity with a String parameter. The label is compared against the
     * same string resources that built the dialog, so a label matching neither does nothing.
     */
    private void startActivity(String item) {
        if (item.equals(getString(R.string.action_doctor))) {
            startActivity(new Intent(AppointmentActivity.this, DoctorSelectActivity.class));
        } else if (item.equals(getString(R.string.action_clinic))) {
            startActivity(new Intent(AppointmentActivity.this, ClinicSelectActivity.class));
        }
    }

    /**
     * Schedules or removes a reminder broadcast for one appointment. The alarm time is 09:00 on
     * the day before the confirmed start; for example, a start of 12 March 14:30 gives 11 March
     * 09:00:00.000.
     */
    private void createLocalScheduleNotification(Appointment app) {
        Date startDate = app.getConfirmedStartDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date notificationDate = calendar.getTime();
        Calendar today = Calendar.getInstance();
        // Only confirmed appointments whose reminder time is still ahead get an alarm. An
        // appointment starting tomorrow, whose 09:00 reminder today has already passed, gets none.
        if (notificationDate.after(today.getTime())
            && app.getStatus().equals("confirmed")) {
            Intent alarmIntent = new Intent(this, AppointmentNotificationReceiver.class);
            String notifyMessage = getString(R.string.alarm_text)
                    + app.getFriendlyStartDate()
                    + getString(R.string.o_clock);
            alarmIntent.putExtra("message", notifyMessage);
            alarmIntent.putExtra("app_id", app.getId());
            // The request code comes from the start date, so the canceled branch below rebuilds
            // the same PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of an existing one,
            // and setting an alarm with an equal PendingIntent replaces the earlier alarm, so
            // reloading the list does not stack reminders.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext()
                    , getPendingIntentId(startDate)
                    , alarmIntent
                    , PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Log.d(TAG, "Setting notification time to : " + notificationDate);
            // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the broadcast.
            alarmManager.set(AlarmManager.RTC_WAKEUP, notificationDate.getTime(), pendingIntent);
        }

        // Cancel alarm
        if (app.getStatus().equals("canceled")) {
            Log.d(TAG, "Trying to cancel");
            Intent alarmIntent = new Intent(this, AppointmentNotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    getPendingIntentId(startDate), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pendingIntent != null) {
                Log.d(TAG, "Canceling pendnig intent");
                pendingIntent.cancel();
            }
        }
    }

    /**
     * Formats the start date as day, month, hour and minute digits in the default time zone and
     * parses them as an int. For example, 5 March 09:07 gives "05030907", which parses to 5030907.
     * The largest possible value, 31122359, fits in an int.
     */
    private int getPendingIntentId(Date startDate) {
        String idStr = new SimpleDateFormat("ddMMHHmm").format(startDate);
        return Integer.parseInt(idStr);
    }

    /**
     * Does nothing unless mClinicManager.getRequestStatus() is true. On success, each appointment
     * is sorted into a bucket: one with no confirmed end date is dropped; one ending after now is
     * upcoming unless rescheduled; otherwise it is passed only if completed or confirmed. For
     * example, at 10:00 a confirmed appointment ending 11:00 is upcoming and gets a reminder,
     * while a canceled one that ended 09:00 is dropped.
     */
    private void getAppointmentList(ArrayList<Patient> list) {
        if (mClinicManager.getRequestStatus()) {
            APIs.appointmentList(getApplicationContext(), list, new APIs.AppointmentListListener() {
                @Override
                public void onGetAppointmentSuccess(ArrayList<Appointment> appointments) {
                    Log.d(TAG, "onGetAppointmentSuccess");
                    final List<Appointment> coming = new ArrayList<>();
                    final List<Appointment> passed = new ArrayList<>();

                    // An empty response still reaches updateListView with two empty lists, which
                    // clears both pages and hides the progress bar.
                    if (appointments.size() > 0) {
                        Log.d(TAG, "current date : " + new Date());
                        for (Appointment app : appointments) {
                            if (app.getConfirmedEndDate() != null) {
                                if (app.getConfirmedEndDate().compareTo(new Date()) > 0) {
                                    if (!"rescheduled".equals(app.getStatus())) {
                                        // Called for every upcoming appointment that is not
                                        // rescheduled, so a canceled one still ahead has its
                                        // reminder removed there.
                                        createLocalScheduleNotification(app);
                                        coming.add(app);
                                    }
                                } else {
                                    if ("completed".equals(app.getStatus())
                                            || "confirmed".equals(app.getStatus())) {
                                        passed.add(app);
                                    }
                                }
                            }
                        }

                        // Upcoming is ordered soonest first; passed, below, is ordered newest
                        // first. Both sort by confirmed start date.
                        Collections.sort(coming, new Comparator<Appointment>() {
                            @Override
                            public int compare(Appointment lhs, Appointment rhs) {
                                return lhs.getConfirmedStartDate().compareTo(rhs.getConfirmedStartDate());
                            }
                        });

                        Collections.sort(passed, new Comparator<Appointment>() {
                            @Override
                            public int compare(Appointment lhs, Appointment rhs) {
                                return rhs.getConfirmedStartDate().compareTo(lhs.getConfirmedStartDate());
                            }
                        });
                    }

                    updateListView(coming, passed);
                }

                @Override
                public void onGetAppointmentFailed() {
                    // A failed fetch hides the progress bar and shows a toast, leaving both pages
                    // as they were.
                    showServerNotAvailable();
                }
            });
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it from any
     * other thread, so APIs callbacks can call this from either. Setting the adapter again on each
     * fetch makes each ListFragment show its new list.
     */
    private void updateListView(final List<Appointment> coming, final List<Appointment> passed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                upcomingAppointments = coming;
                passedAppointments = passed;
                upcomingAdapter.setItems(upcomingAppointments);
                passedAdapter.setItems(passedAppointments);
                upcomingFragment.setListAdapter(upcomingAdapter);
                passedFragment.setListAdapter(passedAdapter);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts through runOnUiThread, so callers on any thread may use it. The message stays up for
     * Toast.LENGTH_LONG.
     */
    private void makeToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRequestClinicSuccess(ArrayList<Clinic> clinics) {
        Log.d(TAG, "onRequestClinicSuccess");
        // Doctors resolve their clinics when parsed, so they are (re)loaded once the clinics are.
        mDoctorManager = DoctorManager.getInstance(getApplicationContext(), true);
        // The patient list is re-read right before the appointment request, so the request uses
        // the current patients.
        patients = mPatientManager.getPatientList();
        getAppointmentList(patients);
    }

    @Override
    public void onRequestClinicFailed(String err) {
        Log.d(TAG, "onRequestClinicFailed");
        // The lists keep whatever they last showed.
        showServerNotAvailable();
    }

    /** Ends a refresh that failed: the progress bar goes and a toast tells the user. */
    private void showServerNotAvailable() {
        // Both steps go through runOnUiThread, so network callbacks can call this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });
        makeToast(getString(R.string.server_not_available_please_try_again));
    }

    /**
     * A {@link android.support.v4.app.ListFragment} subclass
     */
    public static class AppointmentListFragment extends ListFragment {
        /**
         * The activity kept from onAttach, used to start the detail screen with its transition.
         */
        Activity parent;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            parent = activity;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Set on each resume. The text shows whenever the page's list has no items, such as
            // when there is no upcoming appointment.
            setEmptyText(getResources().getString(R.string.no_appointment));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            Intent i = new Intent(getActivity(), AppointmentDetailActivity.class);
            // Looks up the clicked appointment in the adapter that updateListView set and passes
            // its id under the APP_ID extra. overridePendingTransition supplies the slide
            // animation pair.
            i.putExtra("APP_ID", ((AppointmentListAdapter) getListAdapter()).getItem(position).getId());
            parent.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            parent.startActivity(i);
        }
    }
}
