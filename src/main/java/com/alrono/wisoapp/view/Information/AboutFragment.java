package com.alrono.wisoapp.view.Information;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.directau.fyndralert.R;

/**
 * App info, opened from the info button of the profile screen: the app's name and version.
 */
public class AboutFragment extends Fragment {
    private AQuery aq;

    /**
     * The versionName of the installed package, or "" when the package cannot be read.
     */
    private String getVersionName() {
        try {
            return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        aq = new AQuery(getActivity(), view);

        aq.id(R.id.txt_title_bat_title).text(R.string.str_about);
        // The shared title bar's button has no job on this screen.
        aq.id(R.id.btn_done).visibility(View.GONE);
        aq.id(R.id.text_app_name).text(R.string.str_app_name);
        aq.id(R.id.text_app_version).text(String.format(getResources().getString(R.string.str_app_version), getVersionName()));

        return view;
    }
}
