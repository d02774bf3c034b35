/*
 * Robolectric tests of the navigation drawer shared by BaseActivity screens, driven through
 * GlobalSettingsActivity. They check which menu items show in each login state, which screen each
 * item starts, that back closes the drawer before leaving, and that logout asks first and then
 * wipes the cloud data. The helpers write straight into the application-wide Model, and a new
 * activity is then built so its setup reads that state. select empties the record of earlier
 * started screens before it taps, and frames gives the looper time while drawing so the drawer's
 * closing runs. savedModel makes the next model read start from nothing.
 */
package com.zentaro.ipcviewer.common.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.view.Menu;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.megracloud.jni.FrontendPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Every helper and test reads and writes this one application Model, so whatever is put here
     * is what an activity built afterwards sees during setup.
     */
    public static Model model() {
        return ApplicationEx.getApplication().getModel();
    }

    /**
     * Only the user name and password are set, and the tests treat that as logged in; nothing
     * checks the password value.
     */
    static void login(String username) {
        model().setMegraCloudUsername(username);
        model().setMegraCloudPassword("password1");
    }

    /**
     * The camera goes into the live list without being saved, and its manual host is built from
     * the name, for example "hall" gives "hall.local".
     */
    static Camera addCamera(String name, int mode) {
        Camera camera = new Camera();
        camera.setName(name);
        camera.setMode(mode);
        camera.setManualHost(name + ".local");
        model().getCameras().add(camera);
        return camera;
    }

    /** What the next start of the app reads: the model as saved in the preferences. */
    public static Model savedModel() throws Exception {
        // Reflection nulls the private _model field, so the model() call right after it has to get
        // a new Model from getModel instead of returning the edited one in memory.
        Field field = ApplicationEx.class.getDeclaredField("_model");
        field.setAccessible(true);
        field.set(ApplicationEx.getApplication(), null);
        return model();
    }

    /** Lets the drawer slide, frame by frame, as the screen draws it. */
    static void frames(BaseActivity activity) {
        // A 10 by 10 bitmap is enough because only the draw pass matters, not the pixels; 40 steps
        // of 20 ms give 800 ms of looper time, each followed by a draw of the decor view.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Opens the drawer, taps the item and returns the screen that opens last. */
    static Intent select(BaseActivity activity, int item) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The empty loop before this drained every earlier started intent, so the intent returned
        // at the end can only come from this tap; opening without animation puts the drawer fully
        // open at once.
        activity._uiDrawer.openDrawer(GravityCompat.START, false);
        // The listener is called directly with the menu item rather than by clicking a view, and
        // frames afterwards lets the drawer close and any posted work run.
        activity.onNavigationItemSelected(activity._uiNavigationMenu.findItem(item));
        frames(activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Joins the titles of the visible items, each followed by "|", for example "Start|Cameras|"; a
     * menu with no visible items gives "".
     */
    static String visibleItems(BaseActivity activity) {
        Menu menu = activity._uiNavigationMenu;
        String visible = "";
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) visible += menu.getItem(i).getTitle() + "|";
        }
        return visible;
    }

    @Test
    public void menuItemsFollowTheLoginState() {
        // Logged out with no cameras, there is no Cameras or Log out item; each check builds a new
        // activity because the menu reflects the state present at setup.
        assertEquals("Start|New camera|Log in|Register|Settings|Website|",
                visibleItems(Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get()));

        // cameras are listed once there is a camera, logged in or not
        addCamera("hall", 0);
        assertEquals("Start|Cameras|New camera|Log in|Register|Settings|Website|",
                visibleItems(Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get()));

        // Clearing the cameras isolates the effect of logging in: "Welcome, anna" replaces Start,
        // Log in and Register are hidden, Log out appears, and Cameras shows even though the list
        // is empty.
        model().getCameras().clear();
        login("anna");
        assertEquals("Welcome, anna|Cameras|New camera|Settings|Website|Log out|",
                visibleItems(Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get()));
    }

    @Test
    public void eachItemOpensItsScreen() {
        // One activity serves every selection below, because select clears the earlier started
        // intents each time.
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // a new camera needs an account: logged out it leads to the start pages
        assertEquals(StartActivity.class.getName(), select(activity, R.id.nav_new_camera).getComponent().getClassName());

        // Once logged in, New camera goes to the device chooser instead of StartActivity.
        login("anna");
        assertEquals(DeviceChooserOneActivity.class.getName(), select(activity, R.id.nav_new_camera).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), select(activity, R.id.nav_cameras).getComponent().getClassName());
        // Log in and Register are hidden while logged in, yet picking them still opens their
        // screens.
        assertEquals(LoginActivity.class.getName(), select(activity, R.id.nav_login).getComponent().getClassName());
        assertEquals(RegisterActivity.class.getName(), select(activity, R.id.nav_register).getComponent().getClassName());
        assertEquals(GlobalSettingsActivity.class.getName(), select(activity, R.id.nav_global_settings).getComponent().getClassName());
        // For Website only the intent's data string is checked.
        assertEquals("http://www.megracloud.example", select(activity, R.id.nav_website).getDataString());
        // start only goes back to the camera list
        Intent start = select(activity, R.id.nav_start);
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        // Start queues exactly one screen: after MainActivity has been taken there is nothing
        // left.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        activity._uiDrawer.openDrawer(GravityCompat.START, false);

        // The first back press only closes the open drawer, checked after frames lets it move, and
        // the activity keeps running.
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity._uiDrawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed, the second back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void logoutAsksThenClearsTheCloudData() throws Exception {
        // Set up as logged in with a device token, one camera that has a cloud endpoint (mode 2)
        // and one manual camera (mode 0); setModel runs before the activity is built.
        login("anna");
        model().setDeviceToken("token-of-this-phone");
        addCamera("cloud", 2).setMegraCloudEndpoint("endpoint-1");
        addCamera("manual", 0);
        ApplicationEx.getApplication().setModel();
        GlobalSettingsActivity activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();

        // cancel changes nothing
        select(activity, R.id.nav_logout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog must show the Logout_Message text.
        assertEquals(activity.getString(R.string.Logout_Message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle runs the work posted by the cancel click before the checks: the saved user name is
        // still "anna", both cameras remain and the activity is not finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anna", savedModel().getMegraCloudUsername());
        assertEquals(2, model().getCameras().size());
        assertFalse(activity.isFinishing());

        // A new activity is built for the confirm path.
        activity = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        select(activity, R.id.nav_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The test reads FrontendPush's private static _deletedTokens list and polls it with
        // sleeps rather than idling the looper, waiting up to 200 × 20 ms = 4 s for this phone's
        // token.
        Field deleted = FrontendPush.class.getDeclaredField("_deletedTokens");
        deleted.setAccessible(true);
        List<String> tokens = (List<String>) deleted.get(null);
        for (int i = 0; i < 200 && !tokens.contains("token-of-this-phone"); i++) Thread.sleep(20);
        assertTrue(tokens.contains("token-of-this-phone"));

        // After confirming, the saved name and password are null and only the camera without an
        // endpoint, "manual", remains.
        Model saved = savedModel();
        assertNull(saved.getMegraCloudUsername());
        assertNull(saved.getMegraCloudPassword());
        assertEquals(1, saved.getCameras().size());
        assertEquals("manual", saved.getCameras().get(0).getName());
        Intent start = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Logout goes to StartActivity with FLAG_ACTIVITY_CLEAR_TOP set and finishes the current
        // screen.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
