/*
 * Lock screen that asks for a four-digit password and compares it with the one saved in the app
 * settings. A match hides the keyboard, clears the app's tracked activity list and opens
 * CoverPage. A mismatch shows an error toast.
 */
package com.jalravia.icare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.widget.DottedPasswordLayout;

public class EnterLockScreenPasswordActivity extends FragmentActivity {
	private DottedPasswordLayout password_edittext;
	private String privacyPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.enter_lock_screen_password);
		password_edittext = (DottedPasswordLayout) findViewById(R.id.password_edittext);
		// Read once when the screen is created; a password changed while this screen is open is
		// not picked up.
		privacyPassword = new SettingAppPreferencesCommon(this).getScreenLockPassword();
		password_edittext.setOnTextChangedListener(new DottedPasswordLayout.OnTextChangedListener() {
			@Override
			public void onTextChanged(String s) {
				// Nothing is checked until exactly four characters have been entered.
				if (s.length() == 4) {
					if (s.equals(privacyPassword)) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						// Clears the application's tracked activity list before CoverPage opens.
						// This screen then finishes, so back does not return to it.
						BaseApplication.getActivityList().clear();
						Intent intent = new Intent(EnterLockScreenPasswordActivity.this, CoverPage.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						// The entered digits are cleared, so the next four are checked afresh.
						Toast.makeText(EnterLockScreenPasswordActivity.this, getString(R.string.asp_privacy_errorpassword), Toast.LENGTH_SHORT).show();
						password_edittext.getText().clear();
					}
				}
			}
		});
	}
}
