/*
 * Exercises the registration and login screens under Robolectric. send fills and submits a form,
 * then waits for either a started activity or an error dialog, and the results are checked through
 * NavigationTest's model helpers. The single test registers a fresh name, tries to register it
 * again, then logs in with a wrong and a right password.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zentaro.ipcviewer.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Fills the form, taps its button and waits for the next screen or an error dialog. */
    static Intent send(LoginActivity activity, String username, String password, String mail) throws Exception {
        // Clears the recorded dialogs so that an error from an earlier submission is not read as
        // this one's.
        ShadowAlertDialog.reset();
        ((EditText) activity.findViewById(R.id.uiUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.uiPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.uiMail)).setText(mail);
        activity.findViewById(R.id.uiButtonAccount).performClick();

        Intent next = null;
        // Runs up to 200 rounds of 20 ms, about four seconds, idling the main looper so posted
        // results run; it stops at the first started activity or error dialog, and returns null
        // after an error or a timeout.
        for (int i = 0; i < 200 && next == null && !errorShown(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** The wait indicator is a dialog too. */
    static boolean errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is a subclass of AlertDialog, so the instanceof check is what tells the
        // wait indicator apart from an error.
        return dialog != null && !(dialog instanceof ProgressDialog);
    }

    static String error() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void registerThenLogInAndAWrongPassword() throws Exception {
        // The nanosecond suffix gives each run an unused name, since a repeated name is rejected,
        // as the test goes on to show.
        String username = "tom" + System.nanoTime();

        Intent next = send(Robolectric.buildActivity(RegisterActivity.class).setup().get(), username, "password1", "tom@example.org");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(username, NavigationTest.savedModel().getMegraCloudUsername());
        assertEquals("password1", NavigationTest.model().getMegraCloudPassword());

        // the name is taken now
        assertNull(send(Robolectric.buildActivity(RegisterActivity.class).setup().get(), username, "password1", "tom@example.org"));
        assertEquals("Registration failed: This user name is already taken.", error());

        // Clears the stored name so the test can check that the failed login leaves it null.
        NavigationTest.model().setMegraCloudUsername(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(send(login, username, "wrong-password", ""));
        assertEquals("Login failed: The user name or password is wrong.", error());
        assertNull(NavigationTest.model().getMegraCloudUsername());

        // The same LoginActivity is submitted again; send overwrites all three fields first.
        next = send(login, username, "password1", "");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(username, NavigationTest.savedModel().getMegraCloudUsername());
    }
}
