/*
 * Collects email, password, repeated password and full name, checks them locally, and submits a
 * Register request through Invoker. The Task's operate performs the request. Its updateUI treats a
 * null result as success and any other string as error text to show. When onResume detects a
 * locale change, initView rebuilds the form.
 */
package com.sytarix.komo;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnotec.Invoker;
import com.ralnotec.Task;
import com.sytarix.model.Register;
import com.sytarix.util.Common;
import com.sytarix.util.GATracker;

public class RegisterActivity extends BaseActivity {

	private EditText email;
	private EditText password, repassword;
	private EditText fullName;

	private ImageView btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();

		// Send view tracking
		KOMOApplication.sendViewTrack("com.sytarix.komo.RegisterActivity", getApplication());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding inflates fresh fields, so text typed before the locale change is lost.
		if (KOMOApplication.localConfigurationChanged(getLocalClassName())) {
			// Locale configuration changed, reinit view
			initView();
		}
	}

	private void initView() {
		setContentView(R.layout.activity_register);
		btnBack = (ImageView) findViewById(R.id.btnBack);

		email = (EditText) findViewById(R.id.txtEmail);
		password = (EditText) findViewById(R.id.txtPassword);
		repassword = (EditText) findViewById(R.id.txtRePassword);
		fullName = (EditText) findViewById(R.id.txtFullName);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLoginActivity(v);
			}
		});

		// Allow input string as text, not show character alert
		email.setInputType(InputType.TYPE_CLASS_TEXT);
		// Password fields are marked as passwords, so keyboards neither suggest nor learn them.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		repassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fullName.setInputType(InputType.TYPE_CLASS_TEXT);

		// Text from system keyboard dislay as password text
		password.setTransformationMethod(new PasswordTransformationMethod());
		repassword.setTransformationMethod(new PasswordTransformationMethod());
	}

	/**
	 * Proceeds only when validate passes. If the password and its repeat differ, it shows a toast
	 * and focuses the repeat field without sending anything. Example: password "abc" with an empty
	 * repeat passes validate but stops at the match check.
	 */
	public void doRegister(View v) {
		if (validate()) {
			final String emailValue = email.getText().toString();
			final String passwordValue = password.getText().toString();
			final String userFullName = fullName.getText().toString();
			String rePassword = repassword.getText().toString();
			// Check re-password field before do register
			if (rePassword.equals(passwordValue)) {
				Invoker.invoke(new Task<Void, String>() {
					@Override
					public String operate(Void... params) throws Exception {
						// The device id is MainActivity's static field, filled in when that
						// activity was created.
						Register register = new Register(emailValue, passwordValue, "", userFullName, MainActivity.device_id, "0");
						return register.doRegister();
					}

					@Override
					public String getDescription() {
						return getResources().getString(R.string.register_mess);
					}

					@Override
					public void updateUI(String result) {
						// A null result means success: a tracking event is sent, a toast is shown
						// and the screen closes.
						if (result == null) {
							// Log user tracking when created an account
							KOMOApplication.sendActionTracking(GATracker.UIAction.CLICK, "New user registered", getApplication());
							Toast.makeText(getApplicationContext(),
									getResources().getString(R.string.register_succ),
									Toast.LENGTH_LONG).show();
							finish();
						} else {
							// With no connection, a generic connection error replaces the returned
							// text; otherwise the returned string itself is shown.
							if(!Common.checkInternetConnection(RegisterActivity.this)){
								Toast.makeText(getApplicationContext(),
										R.string.connect_error,
										Toast.LENGTH_LONG).show();
							}else {
								Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
							}
						}
					}
				}, RegisterActivity.this, new Void[]{null});

			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.repass_not_matched),
						Toast.LENGTH_LONG).show();
				repassword.requestFocus();
			}
		}
	}





	/**
	 * Requires only non-empty email, password and full name. The repeated password is compared in
	 * doRegister, and the email's format is not checked.
	 */
	public boolean validate() {
		boolean flag = true;
		if (email.getText().length() < 1 || password.getText().length() < 1 || fullName.getText().length() < 1) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Finishes this screen and returns to whatever opened it.
	 */
	public void doLoginActivity(View v) {
		this.finish();
	}

}
