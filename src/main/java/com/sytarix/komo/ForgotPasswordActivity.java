/*
 * Lets a user ask for a password reset by email. initView inflates the layout and binds the email
 * field and back button; resume runs it again when the local configuration has changed. The reset
 * call runs on a worker thread while a spinner shows, and its result comes back to the UI thread:
 * 0 shows a success toast and opens the login screen, any other value shows a failure toast. The
 * back button and doLogin just finish this screen.
 */
package com.sytarix.komo;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.sytarix.model.AccountInfo;

public class ForgotPasswordActivity extends BaseActivity {
	private ImageView btnBack;
	private EditText email;

	public ForgotPasswordActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (KOMOApplication.localConfigurationChanged(getLocalClassName())) {
			initView();
		}
	}

	private void initView() {
		setContentView(R.layout.activity_forgot_pass);
		email = (EditText) findViewById(R.id.txtForgotEmail);
		email.setInputType(InputType.TYPE_CLASS_TEXT);

		btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogin(v);
			}
		});

	}

	/**
	 * Only an empty field is rejected here; any other text, even without an @, is passed to
	 * AccountInfo.resetUserPassword.
	 */
	public void doResetPass(View v) {
		final String emailValue = this.email.getText().toString();
		if (emailValue.isEmpty()) {
			Toast.makeText(this, R.string.forgot_password_message_error_email_empty, Toast.LENGTH_SHORT).show();
		} else {
			this.showSpinner();// show spinner
			new Thread(new Runnable() {

				@Override
				public void run() {
					final int resetResult = AccountInfo
							.resetUserPassword(emailValue);
					ForgotPasswordActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dismissSpinner();
							if (resetResult == 0) {// reset success
								Toast.makeText(
										ForgotPasswordActivity.this,
										R.string.fot_got_password_message_email_reset_ok,
										Toast.LENGTH_LONG).show();
								// This screen is not finished here, so it stays below the login
								// screen on the back stack.
								Intent registerActivity = new Intent(
										ForgotPasswordActivity.this,
										LoginActivity.class);
								startActivity(registerActivity);
								overridePendingTransition(R.anim.fade_in,
										R.anim.fade_out);
							} else {
								Toast.makeText(
										ForgotPasswordActivity.this,
										R.string.forgot_password_message_reset_fail,
										Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}).start();

		}

	}

	public void doRegisterActivity(View v) {
		// This screen finishes before the register screen starts, so pressing back there does not
		// return here.
		finish();
		Intent registerActivity = new Intent(this,
				com.sytarix.komo.RegisterActivity.class);
		startActivity(registerActivity);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	public void doLogin(View v) {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
