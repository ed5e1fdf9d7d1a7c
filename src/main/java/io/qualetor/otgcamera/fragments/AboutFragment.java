/*
 * Shows the about screen: a toolbar whose back arrow leaves this screen, and a text line with the
 * installed app's version name formatted into the about_version string.
 */
package io.qualetor.otgcamera.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.qualetor.otgcamera.MainActivity;
import io.qualetor.otgcamera.R;

public class AboutFragment extends MainActivity.FragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.about_toolbar);
        toolbar.setTitle(R.string.about_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(getActivity(), R.color.settings_text_foreground));
        toolbar.setNavigationIcon(R.drawable.nav_back_arrow);
        // Back navigation pops this fragment through the shared fragment base class.
        toolbar.setNavigationOnClickListener(view1 -> popFragment());

        final Context context = getContext();
        final TextView versionText = (TextView) view.findViewById(R.id.about_version);

        // If the package info cannot be found, the version text keeps whatever the layout gave it.
        try {
            versionText.setText(getContext().getString(R.string.about_version, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
        }

        return view;
    }
}
