/*
 * Base activity that the app's screens extend for shared UI plumbing: a blocking loading dialog, a
 * separate lazily built spinner, alert and confirm dialogs, keyboard control, orientation setup
 * and a small fragment stack. onCreate must run first, since it builds the loading dialog and the
 * handler and locks phones to portrait. addFragment tags each fragment with its container id as a
 * string and records it in two lists. checkPopFragment moves a reopened fragment to the end of
 * both lists, and getCurrentFragment and getPreviousFragment read that order back from the end.
 * Most show and add paths swallow exceptions and report failure only through return values or
 * silence.
 */
package com.sytarix.komo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.book.AppManager;
import com.sytarix.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class BaseAppCompatActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Built in onCreate on the activity's main thread, so work posted through getHandler runs on
     * the UI thread; null before onCreate.
     */
    Handler handler;

    /**
     * Each activity has its own dialog, made in its onCreate and bound to it, so showLoading and
     * hideLoading act on this activity's dialog.
     */
    private ProgressDialog progressDlg;

    /**
     * Built on the first showSpinner call and then reused; kept apart from progressDlg so each can
     * be shown and hidden on its own.
     */
    private ProgressDialog spinner = null;

    //List fragment in current activity
    public List<Fragment> lstFragments = new ArrayList<Fragment>();

    /**
     * Holds the same fragments as lstFragments, in the order they were last added or reopened;
     * removeMonitorFragment drops entries from this list only.
     */
    public List<Fragment> fragmentTrackList = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait and tablets keep the system orientation. The flag stored
        // in AppManager is therefore true for phones; for tablets it depends on the display's
        // current width and height.
        if (!isTabletDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AppManager.getInstance().setPortratiMode(isPortraitMode());
        handler = new Handler();
        // The dialog exists only from here on, so showLoading and hideLoading called earlier fall
        // through their null checks and do nothing.
        progressDlg = new ProgressDialog(this);
        progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDlg.setMessage(getResources().getString(R.string.text_pleasewait));
        progressDlg.setCancelable(false);
    }

    protected void onResume() {
        super.onResume();
    }

    public Handler getHandler() {
        return handler;
    }

    public Context getActivityContext() {
        return this;
    }

    /**
     * Show loading with the given message
     */
    protected void showLoading(String message) {
        // The message is applied only when the dialog is not already showing, so a second call
        // while it is visible keeps the old text. Nothing is shown once the activity is finishing.
        if (progressDlg != null && !progressDlg.isShowing() && !isFinishing()) {
            progressDlg.setMessage(message);
            progressDlg.show();

        }
    }

    /**
     * Check if the loading dialog is showing
     */
    public boolean isLoadingShowing() {
        return progressDlg != null && progressDlg.isShowing();
    }

    /**
     * Show loading
     */
    public void showLoading() {
        // Keeps the last message set on the dialog, at first the text_pleasewait string from
        // onCreate; any exception from show is swallowed.
        try {
            if (progressDlg != null && !isFinishing() && !progressDlg.isShowing()) {
                progressDlg.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hide loading
     */
    public void hideLoading() {
        try {
            // Dismissed also while finishing, so no dialog outlives the activity. Exceptions from
            // dismiss are swallowed.
            if (progressDlg != null && progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the loading dialog is dismissed while its window still
        // exists; only progressDlg is handled here, not the spinner.
        hideLoading();
        super.onDestroy();
    }

    /**
     * Show the alert dialog with a given string
     */
    protected void showAlert(String message, DialogInterface.OnClickListener
            clickListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(message);
        // The single button carries the literal label OK and passes clicks to clickListener;
        // AlertDialog closes itself on the click, so a null listener just closes it.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", clickListener);
        dialog.show();
    }

    /**
     * Show the alert dialog with custom title, message
     */
    protected void showAlert(String title, String message, DialogInterface
            .OnClickListener clickListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", clickListener);
        dialog.show();
    }

    /**
     * Show the spinner with loading message
     */
    public void showSpinner() {
        showSpinner(getResources().getString(R.string.text_pleasewait));
    }

    /**
     * Show the spinner with given message
     */
    public void showSpinner(String mess) {
        if (!isFinishing()) {
            try {
                // ProgressDialog.show both creates and displays the dialog, so on the first call
                // the setMessage and show below repeat that work; on later calls they update and
                // redisplay the reused dialog.
                if (spinner == null) {
                    spinner = ProgressDialog.show(this, "", mess, true);
                    spinner.setCancelable(false);
                }
                spinner.setMessage(mess);
                spinner.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Dismiss the spinner
     */
    public void dismissSpinner() {
        // Skipped once the activity is finishing; the dialog object is kept, so the next
        // showSpinner reuses it.
        if (spinner != null && !isFinishing()) {
            spinner.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected Activity getActivity() {
        return BaseAppCompatActivity.this;
    }

    protected boolean isTabletDevice() {

        // Only large and extra-large screens can count as tablets.
        boolean device_large = ((getResources().getConfiguration().screenLayout &
                Configuration
                        .SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        if (device_large) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Only these densities count: DEFAULT and MEDIUM (both 160 dpi), TV (213), HIGH (240)
            // and XHIGH (320). A large screen at 480 dpi, or at any unlisted value, yields false.
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {
                return true;
            }
        }
        return false;

    }

    protected boolean isPortraitMode() {

        // Non-tablets always report portrait. For a tablet the current display size decides:
        // 1280x800 gives false, 800x1280 gives true, and a square display counts as portrait,
        // since only width strictly greater than height returns false.
        if (isTabletDevice()) {
            //Lấy ra đối tượng WindowManager
            WindowManager manager = getWindowManager();
            //Tạo đối tượng có kiểu Display để lấy ra độ phân giải màn hình
            Display disp =
                    manager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);
            if (metrics.widthPixels > metrics.heightPixels) {
                return false;
            }
        }
        return true;
    }

    public FragmentTransaction getTransactionAnimation(boolean hasAnimation) {

        // Each call begins a new transaction on the framework fragment manager, so every caller
        // commits its own.
        return getFragmentManager().beginTransaction();
    }

    /**
     * Every entry, and the argument, must be a BaseFragment with a non-null tag, and a matching
     * entry must have its view, or this throws. Other fragments under the same container tag are
     * hidden whether or not a match is found.
     */
    public boolean checkPopFragment(int containerViewId, Fragment fragment) {
        // Example: with lstFragments [A, B, C], all tagged for container 7, and a fragment
        // carrying B's unique id, A and C are hidden, B is shown, and B moves to the end of each
        // list, so lstFragments becomes [A, C, B] and getCurrentFragment(7) returns B.
        boolean bFound = false;
        Fragment checkFragment = null;
        for (int i = 0; i < lstFragments.size(); i++) {
            if (((BaseFragment) lstFragments.get(i)).getUniqueId().equals(((BaseFragment) fragment).getUniqueId())) {
                checkFragment = lstFragments.get(i);
            } else if (lstFragments.get(i).getTag().equals(String.valueOf(containerViewId))) {
                // A fragment whose add has not run yet has no view; the hide below covers it.
                if (lstFragments.get(i).getView() != null)
                    lstFragments.get(i).getView().setVisibility(View.GONE);
                getTransactionAnimation(false).hide(lstFragments.get(i)).commit();
            }
        }
        // With no unique-id match nothing is shown or reordered, and false tells addFragment to
        // add the fragment as new.
        if (checkFragment != null) {
            checkFragment.getView().setVisibility(View.VISIBLE);
            getTransactionAnimation(true).show(checkFragment).commit();
            //Re-set index
            lstFragments.remove(checkFragment);
            lstFragments.add(checkFragment);
            fragmentTrackList.remove(checkFragment);
            fragmentTrackList.add(checkFragment);
            bFound = true;
        }
        return bFound;
    }

    public Fragment getCurrentFragment(int containerViewId) {
        Fragment currentFragment = null;
        // Scans from the end and stops at the first entry tagged with this container id, so the
        // result is the fragment added or reopened there most recently. Example: tags 5, 7, 5 with
        // containerViewId 5 return the third entry. No match gives null.
        int countId = 0;
        if (lstFragments != null) {
            for (int x = lstFragments.size() - 1; x >= 0; --x) {
                if (lstFragments.get(x).getTag().equals(String.valueOf(containerViewId))) {
                    countId++;
                    if (countId == 1) {
                        currentFragment = lstFragments.get(x);
                        break;
                    }
                }
            }
        }
        return currentFragment;
    }

    public void removeMonitorFragment(Fragment id) {
        fragmentTrackList.remove(id);
    }

    public Fragment getPreviousFragment(int containerViewId) {
        Fragment foundFragment = null;
        String previousId = "";
        int countId = 0;
        // Needs at least two tracked entries in all. Counting from the end, the second entry
        // tagged with this container supplies the unique id: tracked tags 5, 7, 5 with
        // containerViewId 5 skip the last entry and take the first one's id. The second loop then
        // looks that id up among same-tagged entries of lstFragments and returns null if it is not
        // there.
        if (fragmentTrackList != null && fragmentTrackList.size() > 1) {
            for (int x = fragmentTrackList.size() - 1; x >= 0; --x) {
                if (fragmentTrackList.get(x).getTag().equals(String.valueOf(containerViewId))) {
                    countId++;
                    if (countId == 2) {
                        previousId = ((BaseFragment) fragmentTrackList.get(x)).getUniqueId();
                        break;
                    }
                }
            }
        }
        if (lstFragments != null) {
            for (int x = lstFragments.size() - 1; x >= 0; --x) {
                if (lstFragments.get(x).getTag().equals(String.valueOf(containerViewId))) {
                    if (((BaseFragment) lstFragments.get(x)).getUniqueId().equals(previousId)) {
                        foundFragment = lstFragments.get(x);
                        break;
                    }
                }
            }
        }
        return foundFragment;
    }

    public boolean addFragment(int containerViewId, Fragment fragment) {
        boolean bAdded = false;

        try {
            // A fragment whose unique id is already listed is brought back by checkPopFragment
            // rather than added again, and false is returned. Otherwise it is recorded in both
            // lists, added with the container id as tag, and pushed on the back stack under the
            // same name. Any exception, including one from checkPopFragment, is swallowed and
            // yields false.
            if (!checkPopFragment(containerViewId, fragment)) {
                lstFragments.add(fragment);
                fragmentTrackList.add(fragment);

                getTransactionAnimation(true).add(containerViewId, fragment, String.valueOf(containerViewId)).addToBackStack(String.valueOf(containerViewId)).commit();
                bAdded = true;
            }
        } catch (Exception e) {
        }
        return bAdded;
    }

    public boolean addFragmentWithWrapper(ViewGroup viewGroup, Fragment fragment, int fragmentWidth, int fragmentHeight) {
        boolean bAdded = false;

        try {
            // A fresh view id for each row, so no two rows share one (or get none).
            int uniqueNumber = View.generateViewId();
            /*** Create row layout ***/
            LinearLayout rowView = new LinearLayout(this);
            // The same sum of fragment id and generated number is the container id passed to the
            // transaction below, so the fragment lands in this row.
            rowView.setId(fragment.getId() + uniqueNumber);
            viewGroup.addView(rowView);
            // Width and height go into the params that addView gave the row, so they may be pixel
            // sizes or LayoutParams constants such as MATCH_PARENT; requestLayout then applies
            // them.
            rowView.getLayoutParams().width = fragmentWidth;
            rowView.getLayoutParams().height = fragmentHeight;

            rowView.requestLayout();

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Tag and back-stack name are the parent ViewGroup's id, not the row's. The fragment
            // is not recorded in lstFragments or fragmentTrackList, so the lookup methods never
            // return it.
            ft.add(fragment.getId() + uniqueNumber, fragment, String.valueOf(viewGroup.getId())).addToBackStack(String.valueOf(viewGroup.getId()));
            ft.commit();

            bAdded = true;
        } catch (Exception e) {
        }
        return bAdded;
    }

    /**
     * show message to make users know
     */
    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void checkLogin() {
        // Uses the same confirm layout as showAlertDlg, with fixed texts. Tapping outside does not
        // close it, but the back key still does, since cancelable keeps its default.
        final Dialog alertDlg = new Dialog(this, R.style.TransparentDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_confirm_dialog, null);
        alertDlg.setContentView(dialogView);
        alertDlg.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialogView.findViewById(R.id.tvTitle);
        Button btnYes = (Button) dialogView.findViewById(R.id.btnYes);
        Button btnNo = (Button) dialogView.findViewById(R.id.btnNo);
        btnYes.setText(getResources().getString(R.string.btn_login_dialog));
        btnNo.setText(getResources().getString(R.string.lblCancelButton));
        tvTitle.setText(getResources().getString(R.string.msg_need_login));

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();
                // The new Handler belongs to the UI thread the click runs on, so runOnUiThread
                // runs its body at once and the launch happens about 10 ms after the dismiss.
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {

                                // Resets a static field on TabMainActivity and passes the boolean
                                // extra FromStore as true. finish then closes this activity, so it
                                // is no longer on the task once the login screen is up.
                                TabMainActivity.mReturnTabAfterLogin = 0;

                                Intent startSubActivity = new Intent(BaseAppCompatActivity.this, LoginActivity.class);
                                startSubActivity.putExtra("FromStore", true);
                                startActivity(startSubActivity);
                                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();
                            }
                        });
                    }
                }, 10);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();
            }
        });

        alertDlg.show();
    }

    public void hideKeyboard(View v) {
        // The window token is taken from v, so v must be attached to a window; flag 0 requests no
        // extra options.
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }

    /**
     * Each button dismisses the dialog before running its Runnable, and a null Runnable is
     * skipped. Tapping outside never closes it; cancelable governs only the back key, and closing
     * it that way runs neither handler.
     */
    public void showAlertDlg(String message, final Runnable okHandler, final Runnable noHandler, String okButton, String noButton, boolean cancelable) {
        final Dialog alertDlg = new Dialog(this, R.style.TransparentDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_confirm_dialog, null);
        alertDlg.setContentView(dialogView);
        alertDlg.setCanceledOnTouchOutside(false);
        alertDlg.setCancelable(cancelable);

        TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
        Button btnYes = (Button)dialogView.findViewById(R.id.btnYes);
        Button btnNo = (Button)dialogView.findViewById(R.id.btnNo);

        btnYes.setText(okButton);
        btnNo.setText(noButton);
        tvTitle.setText(message);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();

                if(noHandler != null)
                    noHandler.run();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();

                if(okHandler != null)
                    okHandler.run();
            }
        });

        alertDlg.show();
    }

    /**
     * Single-button form of showAlertDlg on layout_info_dialog: the button dismisses, then runs
     * okHandler if it is non-null; with cancelable true, back closes the dialog without running
     * it.
     */
    public void showInfoDlg(String message, final Runnable okHandler, String okButton, boolean cancelable) {
        final Dialog alertDlg = new Dialog(this, R.style.TransparentDialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_info_dialog, null);
        alertDlg.setContentView(dialogView);
        alertDlg.setCanceledOnTouchOutside(false);
        alertDlg.setCancelable(cancelable);

        TextView tvTitle = (TextView)dialogView.findViewById(R.id.tvTitle);
        Button btnYes = (Button)dialogView.findViewById(R.id.btnYes);

        btnYes.setText(okButton);
        tvTitle.setText(message);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();

                if(okHandler != null)
                    okHandler.run();
            }
        });

        alertDlg.show();
    }
}
