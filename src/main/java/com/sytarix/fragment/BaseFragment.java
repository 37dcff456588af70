/*
 * Base fragment that applies the app's chosen locale when it is created and offers one reusable,
 * non-cancelable progress dialog per fragment. Each instance gets a random UUID as its id,
 * returned by getUniqueId.
 */
package com.sytarix.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.sytarix.komo.KOMOApplication;
import com.sytarix.komo.R;

import java.util.Locale;
import java.util.UUID;

public class BaseFragment extends Fragment
{
    private ProgressDialog spinner = null;
    public String fragmentId = UUID.randomUUID().toString();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, when getActivity() is available, so resources use the app
        // locale before the views are created.
        setDefaultLocale();

    }

    public void setDefaultLocale(){
        Locale locale = KOMOApplication.getLocale(getActivity().getApplicationContext());
        Resources resources = getActivity().getResources();
        Configuration config = resources.getConfiguration();
        // The JVM default and the resources configuration change only when the current locale
        // differs from the stored one.
        if (!config.locale.equals(locale)){
            Locale.setDefault(locale);
            config.setLocale(locale);
            resources.updateConfiguration(config, null);
        }
    }

    public String getUniqueId(){
        return fragmentId;
    }

    public void showSpinner()
    {
        showSpinner(getResources().getString(R.string.text_pleasewait));
    }

    public void showSpinner(String mess)
    {
        // The dialog is created once and reused; later calls only change its message and show it
        // again.
        if (spinner == null)
        {
            // We don't have a spinner yet, so create one
            spinner = ProgressDialog.show(getActivity(), "", mess, true);
            spinner.setCancelable(false);
        }

        spinner.setMessage(mess);
        spinner.show();
    }

    public void dismissSpinner()
    {
        if (spinner != null)
        {
            // Dismissing keeps the instance, so the next showSpinner reuses it.
            spinner.dismiss();
        }
    }


}
