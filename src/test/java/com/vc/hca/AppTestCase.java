package com.vc.hca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.AppointmentDetailActivity;
import com.vc.hca.activities.LoginActivity;

import com.vc.hca.api.SelfSignedCertPicasso;
import com.vc.hca.models.Appointment;
import com.vc.hca.models.ClinicManager;
import com.vc.hca.models.DoctorManager;
import com.vc.hca.models.PatientManager;
import com.vc.hca.utils.HttpCommunication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.TelemedServer;

/**
 * Starts the backend stand-in once and points the app at it; before each test the server's data
 * is the seed again and the app's process-wide state is that of a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static TelemedServer server;

    @Before
    public void startServerAndResetApp() throws Exception {
        if (server == null) {
            server = new TelemedServer();
            server.start();
            System.setProperty("serverURL", server.getBaseUrl());
        }
        server.reset();
        restartAppProcess();
    }

    /**
     * Lets the app's requests that are still under way answer within the test that sent them, so
     * that none reaches the next test's process-wide state.
     */
    @After
    public void finishAppRequests() {
        waitUntil("the app's requests to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(HttpCommunication.class.getName())));
    }

    /** The app's process-wide state as in a new process; what the app stored stays. */
    protected static void restartAppProcess() throws Exception {
        setStatic(PatientManager.class, "instance", null);
        setStatic(PatientManager.class, "patientList", new ArrayList<>());
        setStatic(PatientManager.class, "appointmentList", new ArrayList<>());
        setStatic(ClinicManager.class, "instance", null);
        setStatic(DoctorManager.class, "instance", null);
        setStatic(Appointment.class, "cache", null);
        setStatic(SelfSignedCertPicasso.class, "picasso", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, while the app's network threads work, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Opens the activity of the given type that was started last, as the platform would; intents
     * started before it (e.g. by the launcher's onCreate and onResume both) are passed over.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** As next, with the controller that takes the activity through pause, resume or recreation. */
    protected static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil("start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                }
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** Opens the launcher activity with no stored patient, which leads to the login screen. */
    protected static LoginActivity startApp() {
        AppointmentActivity start = Robolectric.buildActivity(AppointmentActivity.class).setup().get();
        return next(start, LoginActivity.class);
    }

    /** Logs in from the launcher as a new user would and waits for the appointment list. */
    protected static AppointmentActivity loginAs(String uid, String otp) {
        AppointmentActivity appointments = submitLogin(uid, otp);
        waitUntil("appointment list", () -> page(appointments, 0).getListAdapter() != null);
        waitUntil("doctor list", () -> DoctorManager.getInstance(null).getRequestStatus());
        return appointments;
    }

    /** Logs in from the launcher and opens the appointment screen that follows, without waiting on it. */
    protected static AppointmentActivity submitLogin(String uid, String otp) {
        LoginActivity login = startApp();
        ((EditText) login.findViewById(R.id.uid_text)).setText(uid);
        ((EditText) login.findViewById(R.id.otp_text)).setText(otp);
        login.findViewById(R.id.login_button).performClick();
        return next(login, AppointmentActivity.class);
    }

    /** Adds a patient from the Profile tab's Add dialog and waits until it is stored. */
    protected static void addPatient(AppointmentActivity activity, String uid, String otp) {
        activity.findViewById(R.id.btnProfile).performClick();
        idle();
        activity.findViewById(R.id.button_add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_uid)).setText(uid);
        ((EditText) dialog.findViewById(R.id.input_otp)).setText(otp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("patient " + uid, () -> PatientManager.getInstance(activity).getPatientFromUID(uid) != null);
    }

    /** Page 0 lists the upcoming appointments, page 1 the passed ones. */
    protected static ListFragment page(AppointmentActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        return (ListFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The detail screen's Cancel menu item, confirmed. */
    protected static void cancelFromMenu(AppointmentDetailActivity detail) {
        shadowOf(detail).clickMenuItem(R.id.action_cancel_appointment);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A tap on a view that reacts to touch, as the user's finger lifts. */
    protected static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
