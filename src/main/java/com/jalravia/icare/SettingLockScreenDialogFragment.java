/*
 * Lets the user set a four-digit screen-lock password by typing it twice in a
 * DottedPasswordLayout. The first entry is kept and the field is cleared for confirmation. A
 * matching second entry is saved through SettingAppPreferencesCommon and closes the dialog. A
 * mismatch shows a toast, clears the field and waits for another confirmation against the same
 * first entry. The host must implement OnSettingChangedListener and is told on detach, so it can
 * refresh its settings view.
 */
package com.jalravia.icare;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalravia.common.OnSettingChangedListener;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.widget.DottedPasswordLayout;

public class SettingLockScreenDialogFragment extends DialogFragment {



    private TextView msg_to_user_tv;
    private   DottedPasswordLayout password_edittext;

    private String step1PasswordString ="";

    public enum StepStateEnum {STEP1,STEP2}

    /**
     * Starts at STEP1 and only ever moves to STEP2. A mismatch never returns to STEP1, so a
     * different first entry needs a new dialog.
     */
    private Enum<StepStateEnum> nowStep = StepStateEnum.STEP1;

    OnSettingChangedListener mCallback;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreate because getView() returns the layout
        // only after onCreateView has run.
        findviews();
        password_edittext.setOnTextChangedListener(new DottedPasswordLayout.OnTextChangedListener() {
            @Override
            public void onTextChanged(String text) {

                // Only a full four-character entry is acted on. If clearing the field fires this
                // listener again, the empty text returns here.
                if (text.length() != 4)
                    return;

                if (nowStep == StepStateEnum.STEP1){
                    nowStep = StepStateEnum.STEP2;
                    step1PasswordString = password_edittext.getText().toString();

                    password_edittext.getText().clear();

                    msg_to_user_tv.setText(getString(R.string.asp_privacy_checkpwd));

                }else if (nowStep == StepStateEnum.STEP2) {
                    if (text.equals(step1PasswordString)){
                        //both equals
                        new SettingAppPreferencesCommon(getActivity()).setScreenLockPassword(step1PasswordString);


                        //隱藏鍵盤
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                        getDialog().dismiss();
                    }else {
                        Toast.makeText(getActivity(), getString(R.string.asp_privacy_diffpassword), Toast.LENGTH_SHORT).show();
                        password_edittext.getText().clear();
                    }
                }
            }
        });
    }

    private void findviews(){
        msg_to_user_tv= ((TextView) getView().findViewById(R.id.msg_to_user_tv));
        password_edittext=((DottedPasswordLayout) getView().findViewById(R.id.password_edit));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.setting_lock_screen_dialog_fragment, container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle runs in onCreate so the frameless Holo Light style is in place before the
        // dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnSettingChangedListener gets a ClassCastException
            // carrying the context's string.
            mCallback = (OnSettingChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        // Notifies the host on every detach, whether or not a password was saved.
        mCallback.onSettingChanged();
        super.onDetach();
    }
}
