package com.jalravia.icare;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    private ProgressDialog mProgressDialog;

    public BaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void showProgressDialog(String title, String message) {
        // Hides any dialog that is still showing. The instance is created once, with the current
        // activity, and then reused.
        dismissProgressDialog();

        if(mProgressDialog == null)
            mProgressDialog = new ProgressDialog(getActivity());

        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);

        mProgressDialog.show();
    }

    protected void dismissProgressDialog(){
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * The dialog belongs to the activity's window, so it is closed and dropped with the fragment;
     * a later show creates one with the new activity.
     */
    @Override
    public void onDestroy() {
        dismissProgressDialog();
        mProgressDialog = null;
        super.onDestroy();
    }


    /**
     * The host activity must be a BaseFragmentActivity, or the cast throws ClassCastException.
     */
    protected void setActionBarTitle(String title) {
        ((BaseFragmentActivity)getActivity()).actBar.setTitle(title);
    }

}
