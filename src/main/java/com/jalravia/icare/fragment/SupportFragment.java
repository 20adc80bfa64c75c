/*
 * Support page that shows the fragment_support layout and opens the support link in InappWebview
 * when its text is tapped.
 */
package com.jalravia.icare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.R;
import com.jalravia.network_common.InappWebview;

public class SupportFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);

        setActionBarTitle(getString(R.string.asp_headline_support));

        view.findViewById(R.id.support_link_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened as SettingFragment opens the privacy policy: the link under the extra "URI".
                Bundle bundle = new Bundle();
                bundle.putString("URI", getString(R.string.support_link));
                // The link is read from a string resource, so each translation can point to its
                // own page.
                startActivity(new Intent(getActivity(), InappWebview.class).putExtras(bundle));
            }
        });

        return view;
    }
}
