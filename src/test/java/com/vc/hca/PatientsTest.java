/*
 * Tests the patient list on the Profile tab and the patient profile screen under Robolectric.
 * Patients are added and removed through the list's dialogs, and the add dialog's checks are
 * driven entry by entry. The profile screen is opened from the first row to show, edit and save
 * the server's profile, using province, district and subdistrict pickers that fill each other.
 * Results are checked on screen, in the app's preferences and PatientManager, and in the server
 * object the tests share. The helpers need this order: log in, open the Profile tab, then pick a
 * row.
 */
package com.vc.hca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.PatientProfileActivity;
import com.vc.hca.models.PatientManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PatientsTest extends AppTestCase {

    /** The Profile tab of a logged-in user with both seeded patients stored. */
    private static ListView patientsOfTwo(AppointmentActivity list) {
        // Adds patient 1002 to the logged-in 1001, so the list holds two rows, with 1002 at index
        // 1.
        addPatient(list, "1002", "654321");
        ListView names = (ListView) list.findViewById(R.id.list_name);
        waitUntil("two rows", () -> names.getChildCount() == 2);
        // The row text has two spaces between the names and is compared exactly.
        assertEquals("Malee  Srisuk", text(names.getChildAt(1), R.id.name));
        return names;
    }

    @Test
    public void addThenRemoveAPatient() {
        AppointmentActivity list = loginAs("1001", "123456");
        ListView names = patientsOfTwo(list);
        // The quotes make this match uid 1002 as a stored string value, not as digits inside a
        // longer number; an absent key reads as "" and fails.
        assertTrue(list.getSharedPreferences("PREF_PATIENT", 0).getString("PREF_KEY_PATIENT_LIST", "").contains("\"1002\""));

        // Edit mode changes each row's active icon: the logged-in user's row hides it, and the
        // other row shows the remove drawable.
        list.findViewById(R.id.button_edit).performClick();
        idle();
        assertEquals(View.INVISIBLE, names.getChildAt(0).findViewById(R.id.active).getVisibility());
        assertEquals(R.drawable.remove, shadowOf(((ImageView) names.getChildAt(1).findViewById(R.id.active))
                .getDrawable()).getCreatedFromResId());
        // Row 0 is the logged-in user, and clicking it in edit mode must open no dialog; that is
        // checked by the latest dialog staying the very same object.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        names.performItemClick(names.getChildAt(0), 0, 0);
        assertSame(shown, ShadowDialog.getLatestDialog());

        // Clicking a removable row asks first, and only the positive button removes the patient.
        names.performItemClick(names.getChildAt(1), 1, 1);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(list.getString(R.string.msg_remove_patient), text(confirm.getWindow().getDecorView(), R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("row removed", () -> names.getChildCount() == 1);
        // The removal shows on the server, in the PatientManager singleton and in a newly built
        // PatientManager, which also finds just one patient.
        assertFalse(server.isActive(1002));
        assertNull(PatientManager.getInstance(list).getPatientFromUID("1002"));
        assertEquals(1, new PatientManager(list).getPatientList().size());
    }

    @Test
    public void addDialogRefusesEmptyDuplicateAndWrongPassword() {
        AppointmentActivity list = loginAs("1001", "123456");
        list.findViewById(R.id.btnProfile).performClick();
        idle();
        // Each entry is a uid, a one-time password and the expected warning text: first an
        // existing patient, then a wrong password whose server error 401 is appended to the
        // warning.
        String[][] entries = {
            {"1001", "123456", list.getString(R.string.error_msg_add_exist_patient)},
            {"1002", "000000", list.getString(R.string.msg_add_patient_warning) + " (401):Invalid one-time password"}};
        for (String[] entry : entries) {
            list.findViewById(R.id.button_add).performClick();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            View confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The add button stays disabled until both the uid and the one-time password fields
            // have text, so an empty entry can't be sent.
            assertFalse(confirm.isEnabled());
            ((EditText) dialog.findViewById(R.id.input_uid)).setText(entry[0]);
            assertFalse(confirm.isEnabled());
            ((EditText) dialog.findViewById(R.id.input_otp)).setText(entry[1]);
            assertTrue(confirm.isEnabled());
            confirm.performClick();
            // The warning replaces the add dialog as the latest dialog, so waiting for a different
            // dialog waits for the answer.
            waitUntil("warning", () -> ShadowAlertDialog.getLatestDialog() != dialog);
            AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(entry[2], text(warning.getWindow().getDecorView(), R.id.message));
        }
        // Neither refused entry was stored or listed.
        assertEquals(1, PatientManager.getInstance(list).getPatientList().size());
        assertEquals(1, ((ListView) list.findViewById(R.id.list_name)).getChildCount());
    }

    private static ActivityController<PatientProfileActivity> openProfile(AppointmentActivity list) {
        list.findViewById(R.id.btnProfile).performClick();
        idle();
        ListView names = (ListView) list.findViewById(R.id.list_name);
        // Row 0 opens the profile of the logged-in patient 1001.
        names.performItemClick(names.getChildAt(0), 0, 0);
        ActivityController<PatientProfileActivity> screen = nextController(list, PatientProfileActivity.class);
        // The profile fields appear only after the load, so the presence of the telephone field
        // marks a loaded screen.
        waitUntil("profile", () -> screen.get().findViewById(R.id.et_telephone) != null);
        return screen;
    }

    @Test
    public void profileShowsTheServersProfile() {
        PatientProfileActivity profile = openProfile(loginAs("1001", "123456")).get();
        assertEquals("Somchai Jaidee", text(profile, R.id.text_name));
        assertEquals("0812345678", text(profile, R.id.et_telephone));
        assertEquals("somchai@example.com", text(profile, R.id.et_email));
        // The address is shown as one line built from its parts, as the save below also shows.
        assertEquals("12 Charoen Nakhon Rd Khlong Ton Sai Khlong San Bangkok 10600", text(profile, R.id.et_address));
    }

    private static void choose(Activity activity, int field, String item, String... expectedItems) {
        // Touching the field opens a list dialog whose items must equal expectedItems in order;
        // the item with the given text is then clicked.
        touch(activity.findViewById(field));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        // Arrays.copyOf into a String[] throws ArrayStoreException if an item isn't a String, so
        // the items must be plain strings before they are compared.
        assertEquals(Arrays.asList(expectedItems), Arrays.asList(Arrays.copyOf(items, items.length, String[].class)));
        // item must be one of expectedItems, otherwise indexOf gives -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(expectedItems).indexOf(item));
    }

    @Test
    public void editWithProvincePickersAndSave() {
        ActivityController<PatientProfileActivity> screen = openProfile(loginAs("1001", "123456"));
        PatientProfileActivity profile = screen.get();
        // The same btnEdit button first opens the edit form and, pressed again, saves it.
        profile.findViewById(R.id.btnEdit).performClick();
        // The edit form is ready when the province field exists and shows the stored Bangkok.
        waitUntil("edit form", () -> profile.findViewById(R.id.et_province) != null
                && text(profile, R.id.et_province).equals("Bangkok"));

        // Choosing another province clears the district and the zipcode, which belonged to the old
        // province.
        choose(profile, R.id.et_province, "Chiang Mai", "Bangkok", "Chiang Mai", "Nonthaburi");
        assertEquals("", text(profile, R.id.et_district));
        assertEquals("", text(profile, R.id.et_zipcode));
        choose(profile, R.id.et_district, "Hang Dong", "Hang Dong", "Mueang Chiang Mai");
        choose(profile, R.id.et_subdistrict, "Nong Khwai", "Hang Dong", "Nong Khwai");
        // Choosing the subdistrict fills the zipcode, 50230 for Nong Khwai.
        assertEquals("50230", text(profile, R.id.et_zipcode));
        ((EditText) profile.findViewById(R.id.et_telephone)).setText("0811111111");
        ((EditText) profile.findViewById(R.id.et_address)).setText("9 Moo 3");
        // Away and back: the edits stay.
        screen.pause().resume();
        // pause() then resume() stands for leaving the screen and coming back; the typed telephone
        // and the picked zipcode must survive it.
        idle();
        assertEquals("0811111111", text(profile, R.id.et_telephone));
        assertEquals("50230", text(profile, R.id.et_zipcode));

        profile.findViewById(R.id.btnEdit).performClick();
        // Saving leaves the edit form, so the province field disappears, and the profile shows
        // again with the address starting with the typed line.
        waitUntil("reloaded profile", () -> profile.findViewById(R.id.et_province) == null
                && profile.findViewById(R.id.et_address) != null
                && text(profile, R.id.et_address).startsWith("9 Moo 3"));
        // The saved address is the typed line followed by subdistrict, district, province and
        // zipcode, each separated by one space.
        assertEquals("9 Moo 3 Nong Khwai Hang Dong Chiang Mai 50230", text(profile, R.id.et_address));
        assertEquals("0811111111", text(profile, R.id.et_telephone));
        // The server now holds the new zipcode, and the button reads edit again.
        assertEquals("50230", server.profile(1001).get("zipcode").getAsString());
        assertEquals(profile.getString(R.string.edit), text(profile, R.id.btnEdit));
    }

    @Test
    public void editErrorsAndCancel() {
        PatientProfileActivity profile = openProfile(loginAs("1001", "123456")).get();
        profile.findViewById(R.id.btnEdit).performClick();
        waitUntil("edit form", () -> profile.findViewById(R.id.et_province) != null
                && text(profile, R.id.et_province).equals("Bangkok"));

        ((EditText) profile.findViewById(R.id.et_province)).setText("");
        // With the province emptied, touching the district shows a toast instead of a district
        // list.
        touch(profile.findViewById(R.id.et_district));
        assertEquals(profile.getString(R.string.warning_select_province), ShadowToast.getTextOfLatestToast());

        // Cancel: the profile again, unsaved.
        ((EditText) profile.findViewById(R.id.et_email)).setText("changed@example.com");
        // Back from the edit form returns to the profile view without saving and without finishing
        // the activity.
        profile.findViewById(R.id.btnBack).performClick();
        waitUntil("profile view", () -> profile.findViewById(R.id.et_province) == null);
        assertEquals("somchai@example.com", text(profile, R.id.et_email));
        assertFalse(profile.isFinishing());

        // A refused update: the toast with its message, nothing stored.
        profile.findViewById(R.id.btnEdit).performClick();
        waitUntil("edit form", () -> profile.findViewById(R.id.et_province) != null);
        // Lets the form's queued work run before the email is changed.
        idle();
        ((EditText) profile.findViewById(R.id.et_email)).setText("not-an-email");
        profile.findViewById(R.id.btnEdit).performClick();
        // The save is refused with this toast, and the server still holds the old email.
        waitForToast("Something wrong");
        assertEquals("somchai@example.com", server.profile(1001).get("email").getAsString());
    }
}
