/*
 * Login screen. Email and password login runs through an Invoker Task. On success it wipes the
 * previous user's cached data, stores the returned credentials in SessionInfo and preferences, and
 * starts loading the owned books in the background before opening TabMainActivity. The screen also
 * sets up Facebook and Google sign-in buttons and prefills the last used user name. It links to
 * the forgot-password and register screens, and to the reader without logging in.
 */
package com.sytarix.komo;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lantemex.SuperImageLoader;
import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.book.AppManager;
import com.sytarix.book.BookMetadataManager;
import com.sytarix.model.AccountInfo;
import com.sytarix.model.Login;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;
import com.sytarix.util.GATracker;

public class LoginActivity extends BaseActivity {

    private EditText email, password;
    public LoginButton fbLoginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initView();

        // If the analytics tracker is not ready yet, this call only starts its initialisation and
        // the view is not recorded.
        KOMOApplication.sendViewTrack("com.sytarix.komo.LoginActivity",getApplication());
    }

    @Override
    public void onResume() {
        super.onResume();

        String screenName = getLocalClassName();
        // After a configuration change the layout is rebuilt once for this screen, and the member
        // id is reset again.
        if (KOMOApplication.localConfigurationChanged(screenName)) {
            initView();
        }
    }

    private void initView() {
        setContentView(R.layout.activity_login);

        // Building the login screen always clears the in-memory member id.
        SessionInfo.memberid = "";

        email = (EditText) findViewById(R.id.txtEmail);
        password = (EditText) findViewById(R.id.txtPassword);

        email.setInputType(InputType.TYPE_CLASS_TEXT);
        // Marked as a password, so keyboards neither suggest nor learn it; the transformation
        // keeps it masked.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(new PasswordTransformationMethod());

        fbLoginButton = (LoginButton) findViewById(R.id.fb_login_button);
        // Facebook read permissions requested by the login button. The callback fires when the
        // fetched user info changes.
        fbLoginButton.setReadPermissions("user_friends", "email", "public_profile", "user_birthday");
        fbLoginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
            @Override
            public void onUserInfoFetched(GraphUser fbUser) {
                updateFBUser(fbUser);
            }
        });


        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // A new client is built on each initView. The button's click listener reads it from the
        // field, so it always uses the latest one.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        SignInButton signInButton = (SignInButton) findViewById(R.id.google_login_button);
        signInButton.setScopes(gso.getScopeArray());
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // RC_SIGN_IN tags the request so onActivityResult can pick out the Google result.
                startActivityForResult(signInIntent, SessionInfo.RC_SIGN_IN);
            }
        });

        // In debug mode the fields get fixed test values. The prefill thread below may then
        // replace the email and clear the password.
        if(AppManager.getInstance().isDebugMode()){
            email.setText("tester@mail.example");
            password.setText("DEBUG_PASSWORD_PLACEHOLDER");
        }
        // Prefill the last used user name
        {
            // The stored user name is read on a separate thread. The views are updated only
            // through runOnUiThread, because Android views must be changed on the UI thread.
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    final String lastUserName = AccountInfo.getLastestUserName();
                    // An empty stored name leaves both fields as they are.
                    if (!lastUserName.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                email.setText(lastUserName);
                                password.setText("");
                            }
                        });
                    }
                }
            });
            thread.start();

        }


    }



    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the Google sign-in request is handled; other request codes stop after the super
        // call.
        if (requestCode == SessionInfo.RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGGSignInResult(result);
        }

    }

    private void handleGGSignInResult(GoogleSignInResult result) {
        if(result.isSuccess()){
            result.getSignInAccount();
        }
    }

    private void updateFBUser(GraphUser fbUser) {

        Session session = Session.getActiveSession();
        boolean isLoggedIn = session != null && session.isOpened();

        // Proceeds only when an open Facebook session and a fetched user are both present.
        if (isLoggedIn && fbUser != null) {

            String userEmail = (String) fbUser.getProperty("email");
        }
    }

    public void forgotPassword(View v) {
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void continueToReader(View v) {
        Intent intent = new Intent(this, TabMainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing here means Back from the reader does not return to login. The forgot-password
        // and register screens keep login on the stack.
        finish();
    }


    private void clearUserData() {

        // Steps run in order. An exception in any step skips the remaining ones and is swallowed,
        // so login carries on.
        try {
            // Clear cache database
            BookMetadataManager.getInstance(this).closeDatabase();

            // Clear SharedPreferences
            Common.savePreferences(this, "member_id", "");
            Common.savePreferences(this, "private_key", "");
            Common.savePreferences(this, "encrypted_username", "");
            Common.savePreferences(this, "encrypted_password", "");

            // Delete all cache data
            Common.doDeleteData(Common.getRootPath());
            Common.doDeleteData(Common.getBookDataPath());

            // Clear cache image
            SuperImageLoader loader = new SuperImageLoader(this);
            loader.resetCache();

        } catch (Exception ignore) {

        }
    }

    public void doLogin(View v) {


        // Nothing is sent unless both fields are non-empty. With no connection, a toast is shown
        // and no task is started.
        if (validate()) {
            final boolean isConnect = Common.checkInternetConnection(this);
            if (!isConnect) {
                Toast.makeText(this,
                        getResources().getString(R.string.text_nointernet),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The field values are read here and captured as finals for use inside the task.
            final String emailValue = email.getText().toString();
            final String passwordValue = password.getText().toString();

            Invoker.invoke(new Task<Void, String>() {

                @Override
                public String operate(Void... params) throws Exception {
                    MainActivity.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    Login login = new Login(emailValue, passwordValue, MainActivity.device_id);
                    String errorMessage = login.doLogin();
                    // An empty error message means the login succeeded.
                    if (TextUtils.isEmpty(errorMessage)) {

                        // This must run before the new values are saved. It writes empty strings
                        // to the same four preference keys, so clearing afterwards would wipe the
                        // fresh login.
                        clearUserData();

                        // Getting username and password
                        String encryptedUserName = login.handler.getValue("username");
                        String encryptedPassword = login.handler.getValue("password");

                        // Getting member id, private key
                        SessionInfo.memberid = login.handler.getValue("member_id");
                        SessionInfo.privatekey = login.handler.getValue("private_key");
                        SessionInfo.encodedPassword = encryptedPassword;
                        SessionInfo.encodedUsername = encryptedUserName;

                        // Save user information to shared preferences
                        Common.savePreferences(LoginActivity.this, "encrypted_username", encryptedUserName);
                        Common.savePreferences(LoginActivity.this, "encrypted_password", encryptedPassword);
                        Common.savePreferences(LoginActivity.this, "member_id", SessionInfo.memberid);
                        Common.savePreferences(LoginActivity.this, "private_key", SessionInfo.privatekey);
                        // Called after the session fields and preferences hold the new account.
                        SessionInfo.restriveAccountInfo();

                        // Load and save information of all purchase books
                        Thread thread = new Thread(new Runnable() {
                            // A separate thread, so the task returns without waiting for the
                            // purchased-book list to load.
                            @Override
                            public void run() {
                                SessionInfo.loadOwnerBook(getApplicationContext(), true);
                            }
                        });
                        thread.start();
                    }
                    return errorMessage;
                }

                @Override
                public void updateUI(String result) {
                    // The string returned by operate arrives here; empty means success.
                    if (TextUtils.isEmpty(result)) {

                        BookMetadataManager.getInstance(LoginActivity.this).closeDatabase();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.login_succ), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(LoginActivity.this, TabMainActivity.class);
                        // Forwards the FromStore flag so the main screen knows the login began
                        // from the store.
                        if (getIntent().hasExtra("FromStore")) {
                            intent.putExtra("FromStore", true);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    } else {
                        String message = result;
                        // When the device is offline, the server's message is replaced by the
                        // no-internet text.
                        if (!(Common.isDeviceOnline(getApplicationContext()))) {
                            message = getResources().getString(R.string.text_nointernet);
                        }
                        Toast.makeText(LoginActivity.this,
                                message, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public String getDescription() {
                    return getResources().getString(R.string.logging_mess);
                }

            }, this, (Void) null);

            // Sent whenever validation passes, before the login outcome is known.
            KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "User logged in", getApplication());
        }
    }

    public boolean validate() {

        boolean valid = true;

        // Only length is checked, so a single space passes. For example, " " and "x" are accepted.
        if (email.getText().length() < 1
                || password.getText().length() < 1) {
            valid = false;
        }

        return valid;
    }


    public void doRegisterActivity(View v) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
