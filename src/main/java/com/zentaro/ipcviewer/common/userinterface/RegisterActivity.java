/*
 * Reuses LoginActivity's form and fields, shows the mail field and rebinds the button to
 * goRegister. Registration goes through the application's account accessor; on success the
 * parent's goLogin logs in with the same field values, so storing the credentials and opening the
 * camera list happen there.
 */
package com.zentaro.ipcviewer.common.userinterface;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;
import com.zentaro.megracloud.AccountRegisterCompletion;

import java.util.Locale;

/**
 * Registers a new cloud account and then logs in with it like the login screen.
 */
public class RegisterActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _uiMail.setVisibility(View.VISIBLE);

        _uiButtonAccount.setText(R.string.nav_register);
        _uiButtonAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goRegister();
            }
        });
    }

    /**
     * Sends the branded app name, the entered username, password and mail, and the device language
     * as a code such as "en".
     */
    private void goRegister() {
        showWaitIndicator();

        ApplicationEx.getApplication().getMcAccount().register(
                Branding.getString(R.string.app_name),
                _uiUsername.getText().toString(),
                _uiPassword.getText().toString(),
                _uiMail.getText().toString(),
                Locale.getDefault().getLanguage(),
                false,
                new Handler(),
                new AccountRegisterCompletion() {
                    @Override
                    public void onRegisterCompletion(String error) {
                        // On error the indicator is hidden here; on success it stays up while
                        // goLogin shows it again and hides it in its own completion.
                        if (error != null) {
                            hideWaitIndicator();
                            ErrorHelper.reportError(RegisterActivity.this, R.string.Common_Error, R.string.Register_Error, error);
                            return;
                        }

                        // Registriert: mit dem neuen Konto anmelden
                        goLogin();
                    }
                });
    }
}
