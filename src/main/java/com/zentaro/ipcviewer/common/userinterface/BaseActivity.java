/*
 * Base screen for the app's activities. onCreate builds the toolbar, navigation drawer and menu,
 * and subclasses then inflate their own content into the layout it sets. A click in the drawer
 * only records the item id and closes the drawer. The drawer's slide callback then takes that id
 * and posts the matching screen change. Each onResume shows or hides menu items by whether a cloud
 * username is stored. Logout asks for confirmation, then clears cloud data, removes cloud cameras,
 * refreshes widgets and returns to StartActivity.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.gcmservice.MyJobIntentService;
import com.zentaro.ipcviewer.common.model.Camera;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.ipcviewer.common.userinterface.widget.WidgetProvider;

public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private Model _model;
    private Context _context;
    /**
     * Id of the drawer item waiting to be navigated to. nav_username means nothing is pending,
     * because selecting it never starts a screen.
     */
    private int _lastMenueItemClicked;

    public static final int RESULT_FIRSTOPEN = 1;
    public static final int RESULT_COMEBACK = 2;

    public static final int ALPHA_TRANSPARENT = 128;
    public static final int ALPHA_OPAQUE = 255;

    public Toolbar _uiToolbar;
    public DrawerLayout _uiDrawer;
    public ActionBarDrawerToggle _uiToggle;
    public NavigationView _uiNavigationView;
    public Menu _uiNavigationMenu;
    public RelativeLayout _uiLayoutToolbar;

    public TextView toolbarTitle;
    public TextView toolbarSubTitle;

    /**
     * Current progress dialog, or null. At most one is kept open because showWaitIndicator
     * dismisses the previous one first.
     */
    ProgressDialog _wait;

    /**
     * Positive-button handler of the logout confirmation dialog, so the actual logout runs only
     * after the user confirms.
     */
    private DialogInterface.OnClickListener logoutClickedEx = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            doLogoutEx();
        }
    };

    DrawerLayout.DrawerListener onDrawerChanged = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Called many times while the drawer moves. Only the first call after a menu click
            // finds a pending id, because selectSlideMenuItem resets it to nav_username, so the
            // later calls change nothing.
            selectSlideMenuItem();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Menü geöffnet
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Menü geschlossen
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // Nix
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this._context = this;

        _model = ApplicationEx.getApplication().getModel();

        PackageManager packageManager = getPackageManager();
        ActivityInfo activityInfo = null;

        try {
            // The metadata lookup gives the activity's manifest label, used as the toolbar title,
            // and its class name, which decides the layout.
            activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

            //Label
            String _title = activityInfo.loadLabel(getPackageManager()).toString();

            // The class name is matched by substring, so any activity whose name contains one of
            // these words gets the transparent layout without title views.
            String _activityName = activityInfo.name;

            // Prüfen, ob es sich um eine transparente Toolbar handelt
            if (_activityName.contains("LoginActivity") || _activityName.contains("RegisterActivity") || _activityName.contains("StartActivity")){
                // Transparente Toolbar
                setContentView(R.layout.view_navigation_transparent);

                // Toolbar referenzieren
                _uiToolbar = (Toolbar)findViewById(R.id.toolbar);
            }
            else{
                // "normale" Toolbar
                setContentView(R.layout.view_navigation);

                // Toolbar referenzieren
                _uiToolbar = (Toolbar)findViewById(R.id.toolbar);
                // The title and subtitle views exist only in the normal layout, so in the
                // transparent branch these fields stay null.
                toolbarTitle = (TextView)findViewById(R.id.toolbar_title);
                toolbarSubTitle = (TextView)findViewById(R.id.toolbar_subtitle);

                toolbarTitle.setText(_title);
                // The subtitle starts hidden; subclasses such as DeviceChooserTwoActivity make it
                // visible when they fill it.
                toolbarSubTitle.setVisibility(View.GONE);
            }

            // Toolbar einbauen
            setSupportActionBar(_uiToolbar);

            // Auf TRUE setzen, wenn der Titel verwendet werden soll
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Navigationmenü referenzieren
            _uiDrawer = (DrawerLayout)findViewById(R.id.drawer_layout);

            // Toggle-Button
            _uiToggle = new ActionBarDrawerToggle(this, _uiDrawer, _uiToolbar, R.string.LeftMenu_Open, R.string.LeftMenu_Close);

            // Events für Toggle-Button
            _uiDrawer.addDrawerListener(_uiToggle);
            // Both listeners are needed: the toggle animates the toolbar icon with the drawer, and
            // onDrawerChanged drives the navigation.
            _uiDrawer.addDrawerListener(onDrawerChanged);

            // Menütasten Menü
            _uiNavigationView = (NavigationView)findViewById(R.id.nav_view);

            // Icons nicht einfärben
            _uiNavigationView.setItemIconTintList(null);

            // On BaseClick Methode für Handling der Klicks
            _uiNavigationView.setNavigationItemSelectedListener(this);

            // Referenz auf das Menü
            _uiNavigationMenu = _uiNavigationView.getMenu();

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, no layout is set and all view fields stay null.
            e.printStackTrace();
        }

        // Start with no pending navigation.
        _lastMenueItemClicked = R.id.nav_username;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This flag gates the wait dialog, so it is only shown or dismissed while the activity is
        // in the foreground.
        _visible = true;

        // Menüitems sichtbar / nicht sichtbar machen
        setNavigationMenuItemsVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismiss before clearing the flag, since hideWaitIndicator does nothing once _visible is
        // false.
        hideWaitIndicator();
        _visible = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs after state restoration so the toggle icon matches whether the drawer is
        // open.
        super.onPostCreate(savedInstanceState);

        // Pfeil in der Toolbar aktualisieren
        _uiToggle.syncState();
    }

    boolean _visible = false;

    public boolean isVisible() {
        return _visible;
    }

    public void showWaitIndicator() {

        // Does nothing while paused. Otherwise any open dialog is replaced by a new one with
        // branded title and wait text.
        if (!_visible)
            return;

        if (_wait != null)
            _wait.dismiss();

        _wait = ProgressDialog.show(this,
                Branding.getString(R.string.Startup_Title),
                Branding.getString(R.string.Common_Wait));
    }

    public void hideWaitIndicator() {

        // Same guard as showWaitIndicator: while not visible, the dialog reference is left
        // untouched.
        if (!_visible)
            return;

        if (_wait != null)
            _wait.dismiss();

        _wait = null;
    }

    /**
     * Prüft, ob der User angemeldet ist
     */
    private boolean isLogged()
    {
        // Logged in means a non-empty cloud username. As a side effect, a positive check rewrites
        // the nav_username title to a welcome text with the name in bold and in the navigation
        // branding color.
        Model model = ApplicationEx.getApplication().getModel();

        if(model.getMegraCloudUsername() != null && model.getMegraCloudUsername().length() > 0){

            String _nameWelcome = String.format(
                    getString(R.string.LeftMenu_Welcome_Username),
                    "<font color=" + Color.parseColor("#" + Integer.toHexString(getResources().getColor(R.color.branding_color_navigation))) + "><b>"
                            + model.getMegraCloudUsername() + "</b></font>");

            // Html.fromHtml turns the bold and font tags into styled text for the menu title.
            _uiNavigationMenu.findItem(R.id.nav_username).setTitle(Html.fromHtml(_nameWelcome));

            return true;
        }

        return false;
    }

    /**
     * Menüeinträge sichtbar / nicht sichtbar machen
     */
    private void setNavigationMenuItemsVisibility()
    {
        // isLogged is evaluated again for each item. Username and logout show only when logged in,
        // and start, login and register only when not. The camera list shows when logged in or
        // when any camera is stored locally.
        _uiNavigationMenu.findItem(R.id.nav_username).setVisible(isLogged());
        _uiNavigationMenu.findItem(R.id.nav_start).setVisible(!isLogged());
        _uiNavigationMenu.findItem(R.id.nav_cameras).setVisible(isLogged() || (_model.getCameras().size() > 0));
        _uiNavigationMenu.findItem(R.id.nav_login).setVisible(!isLogged());
        _uiNavigationMenu.findItem(R.id.nav_register).setVisible(!isLogged());
        _uiNavigationMenu.findItem(R.id.nav_logout).setVisible(isLogged());
    }

    /**
     * Handler für Logout
     */
    private void doLogout()
    {
        // The negative button has no listener, so Cancel only closes the dialog.
        AlertDialog.Builder builderLogoutDialog = new AlertDialog.Builder(this);

        builderLogoutDialog.setTitle(Branding.getString(R.string.Logout_Title));
        builderLogoutDialog.setMessage(Branding.getString(R.string.Logout_Message));
        builderLogoutDialog.setPositiveButton(Branding.getString(R.string.Common_Ok), logoutClickedEx);
        builderLogoutDialog.setNegativeButton(Branding.getString(R.string.Common_Cancel), null);

        builderLogoutDialog.show();
    }

    /**
     * Handler für das eigentliche Löschen der Daten
     */
    private void doLogoutEx()
    {
        // Löscht beim MyJobIntentService den Token, wenn der User abgemeldet wird
        MyJobIntentService intentservice = new MyJobIntentService();
        // The token is deleted using the device token kept in the model, before the cloud
        // credentials are cleared.
        intentservice.deleteToken(_model.getDevicetoken());

        // Löscht die cloudrelevanten Daten
        _model.setMegraCloudUsername(null);
        _model.setMegraCloudPassword(null);

        // Alle Kameras mit Modus 2 (Cloud-Kameras) löschen
        for (int i = _model.getCameras().size() - 1; i >= 0; i--) {
            // Walking from the end keeps removals from shifting entries not yet visited. For
            // cameras [A mode 1, B mode 2, C mode 2], i = 2 removes C, i = 1 removes B, and i = 0
            // keeps A.
            Camera enumCameras = _model.getCameras().get(i);
            if (enumCameras.getMode() == 2){
                _model.getCameras().remove(enumCameras);
            }
        }

        // Hands the changed model back to the application once credentials and cloud cameras are
        // gone.
        ApplicationEx.getApplication().setModel();

        // Widget initialisieren
        Handler handler = new Handler();
        // The update is posted to run after the current work on this thread. The intent carries
        // the ids of every placed WidgetProvider widget, so the provider gets an update request
        // for each of them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent iUpdate = new Intent(BaseActivity.this, WidgetProvider.class);
                iUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                iUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(BaseActivity.this.getApplication()).getAppWidgetIds(new ComponentName(BaseActivity.this.getApplication(), WidgetProvider.class)));

                sendBroadcast(iUpdate);
            }
        });

        Intent intent = new Intent(getApplicationContext(),StartActivity.class);
        // CLEAR_TOP removes activities above an existing StartActivity, and finish closes this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Close the navigation drawer when an item is selected.
        _uiDrawer.closeDrawer(GravityCompat.START);

        // Sobald ein Menüpunkt angeklickt wurde, den Index merken
        _lastMenueItemClicked = item.getItemId();

        // Returning false keeps the navigation view from marking the item as selected. Real
        // navigation waits for selectSlideMenuItem when the drawer moves.
        return false;
    }

    /**
     * Wenn das Menü bewegt wurde, kommt der Aufruf hierhin
     * Startet die Activity zum zuletzt angeklickten Menüpunkt
     */
    private void selectSlideMenuItem(){

        // The pending id is taken and reset first, so further slide callbacks find nothing to do.
        // The switch itself is posted to the main thread.
        Handler handler = new Handler(_context.getMainLooper());
        final int id = _lastMenueItemClicked;
        _lastMenueItemClicked = R.id.nav_username;

        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean _startChangeActivity = true;
                Intent nextScreen = null;
                // MainActivity is started first for every screen change, clearing the activities
                // above it without animation. The target screen is then opened on top of it.
                Intent back = new Intent(_context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if (id == R.id.nav_username) {
                    _startChangeActivity = false;
                }
                else if(id == R.id.nav_start) {
                    nextScreen = back;
                }
                else if(id == R.id.nav_new_camera) {
                    // Adding a camera needs a login; otherwise the user is sent to StartActivity.
                    if(isLogged()) {
                        nextScreen = new Intent(_context, DeviceChooserOneActivity.class);
                    }
                    else{
                        nextScreen = new Intent(_context, StartActivity.class);
                    }
                }
                else if(id == R.id.nav_cameras) {
                    nextScreen = back;
                }
                else if(id == R.id.nav_login) {
                    nextScreen = new Intent(_context, LoginActivity.class);
                }
                else if(id == R.id.nav_register) {
                    nextScreen = new Intent(_context, RegisterActivity.class);
                }
                else if(id == R.id.nav_global_settings) {
                    nextScreen = new Intent(_context, GlobalSettingsActivity.class);
                }
                else if(id == R.id.nav_website) {
                    nextScreen = new Intent(Intent.ACTION_VIEW,Uri.parse("http://" + getString(R.string.Branded_Website)));
                }
                else if(id == R.id.nav_logout) {
                    // Logout only opens the confirmation dialog here. No screen is started,
                    // because doLogoutEx navigates by itself once confirmed.
                    _startChangeActivity = false;

                    doLogout();
                }

                if (_startChangeActivity) {
                    try {

                        startActivity(back);
                        overridePendingTransition(0, 0);

                        // Reference comparison: start and cameras reuse the back intent, so
                        // MainActivity is not started twice.
                        if( nextScreen != back )
                            startActivity(nextScreen);

                    } catch (ActivityNotFoundException e) {
                        // Reached, for example, when no installed app can open the website link.
                        ErrorHelper.reportError(
                                BaseActivity.this,
                                R.string.SpaceView_Error_Title,
                                R.string.SpaceView_Error_Text,
                                getString(R.string.Branded_Website));

                    }
                }
            }
        });
    }

    /**
     * Back
     */
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, and only leaves the screen when the drawer is already
        // closed.
        if (_uiDrawer != null && _uiDrawer.isDrawerOpen(GravityCompat.START)) {
            _uiDrawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
