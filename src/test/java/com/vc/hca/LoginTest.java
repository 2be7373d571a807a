/*
 * Checks the login screen against the test server: the form a fresh start shows, a successful
 * login as 1001, and the result of a wrong password or an empty id. After a success, the patient's
 * data is stored and the server reports the user as active. After a failure, the form stays
 * visible and no main patient is stored.
 */
package com.vc.hca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.LoginActivity;
import com.vc.hca.models.PatientManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    @Test
    public void startWithoutPatientShowsLoginForm() {
        LoginActivity login = startApp();
        assertEquals(View.VISIBLE, login.findViewById(R.id.uid_text).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.otp_text).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void rightPasswordStoresPatientAndOpensAppointments() {
        AppointmentActivity appointments = loginAs("1001", "123456");
        assertEquals("Somchai", PatientManager.getInstance(appointments).getMainPatient().getFirstName());
        assertTrue(server.isActive(1001));
    }

    @Test
    public void wrongPasswordOrEmptyIdShowsToastAndFormAgain() {
        LoginActivity login = startApp();
        // Both bad entries are tried one after the other on the same login screen.
        for (String[] entry : new String[][] {{"1001", "000000"}, {"", "123456"}}) {
            ((EditText) login.findViewById(R.id.uid_text)).setText(entry[0]);
            ((EditText) login.findViewById(R.id.otp_text)).setText(entry[1]);
            login.findViewById(R.id.login_button).performClick();
            waitForToast(login.getString(R.string.cannot_login));
            // Cleared so the second entry's toast can't be matched by the first one's.
            ShadowToast.reset();
            assertEquals(View.VISIBLE, login.findViewById(R.id.uid_text).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.otp_text).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        }
        // Neither failure may leave a main patient stored.
        assertNull(PatientManager.getInstance(login).getMainPatient());
    }
}
