/*
 * Inflates the login form into the base activity's content frame, wires the account button to
 * goLogin and runs the login through the application's shared account accessor. The result arrives
 * through a Handler made on the calling thread, so the completion can update views. Only a
 * successful login writes the username and password into the model and moves to the camera list.
 * Fields and goLogin are protected so RegisterActivity can reuse the form and the login step.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.ipcviewer.common.model.Model;
import com.zentaro.megracloud.AccountAccessor;
import com.zentaro.megracloud.AccountLoginCompletion;

/**
 * Logs in to the cloud account. On success the credentials are stored in the model and the camera
 * list opens; a failure shows the translated error.
 */
public class LoginActivity extends BaseActivity {

    protected EditText _uiUsername;
    protected EditText _uiPassword;
    /**
     * The login flow never reads the mail field; RegisterActivity makes it visible and sends it.
     */
    protected EditText _uiMail;
    protected Button _uiButtonAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_login, contentFrameLayout);

        _uiUsername = (EditText) findViewById(R.id.uiUsername);
        _uiPassword = (EditText) findViewById(R.id.uiPassword);
        _uiMail = (EditText) findViewById(R.id.uiMail);
        _uiButtonAccount = (Button) findViewById(R.id.uiButtonAccount);

        // Text and listener are set in code, so a subclass can replace both after calling
        // super.onCreate.
        _uiButtonAccount.setText(R.string.nav_login);
        _uiButtonAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goLogin();
            }
        });
    }

    /**
     * Logs in with the entered credentials. The accessor keeps them for its later requests.
     */
    protected void goLogin() {
        // Read once and kept final, so the values saved on success are the ones that were sent,
        // even if the fields change while the request runs.
        final String username = _uiUsername.getText().toString();
        final String password = _uiPassword.getText().toString();

        showWaitIndicator();

        AccountAccessor account = ApplicationEx.getApplication().getMcAccount();
        account.setCredentials(username, password);
        // new Handler() binds to the looper of the thread goLogin runs on, which is where the
        // completion is delivered.
        account.login(new Handler(), new AccountLoginCompletion() {
            @Override
            public void onLoginCompletion(String error) {
                // The indicator is hidden first, on success and on failure alike.
                hideWaitIndicator();

                if (error != null) {
                    // The accessor's error text is passed as the detail beside the fixed login
                    // message.
                    ErrorHelper.reportError(LoginActivity.this, R.string.Common_Error, R.string.Login_Error, error);
                    return;
                }

                // Angemeldet: Zugangsdaten speichern
                Model model = ApplicationEx.getApplication().getModel();
                model.setMegraCloudUsername(username);
                model.setMegraCloudPassword(password);
                ApplicationEx.getApplication().setModel();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
