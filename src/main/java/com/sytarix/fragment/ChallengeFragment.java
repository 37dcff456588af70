/*
 * Shows the user's reading challenge inside a SettingActivity host. On view creation it shows a
 * loading layout and runs LoadChallenge in the background. The returned model is stored in
 * currentModel and drawn by updateChallengeResult, which picks the challenge or no-challenge
 * layout, fills the count text and progress bar, and rebuilds the read-book list through
 * addReadItems. The start, change-target, finish and decline buttons each open a dialog, and
 * confirming one runs StartChallenge, CloseChallange or CancelChallenge. Those tasks either draw
 * their returned model or reload through LoadChallenge. setParent has to come first, because
 * dialogs, toasts, the spinner and the image loader all go through mParent.
 */
package com.sytarix.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.valmerel.IImageLoader;
import com.lantemex.SuperImageLoader;
import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.ChallengeModel;
import com.sytarix.model.store.BannerModel;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Calendar;

public class ChallengeFragment extends BaseFragment {

    /**
     * Host activity, used as the context for dialogs, toasts, the spinner and navigation; it stays
     * null until setParent is called.
     */
    private SettingActivity mParent;
    private ImageView btnBack;
    private AVLoadingIndicatorView loadingIcon;
    private LinearLayout layoutChallenge;
    private LinearLayout layoutNoChallenge;
    private LinearLayout layoutReadItems;
    private RoundCornerProgressBar readingProgress;
    private TextView txtChallengeResult;
    private LinearLayout layoutLoading;
    private AVLoadingIndicatorView gridLoadingIcon;
    private Button btnStartChallenge;
    private Button btnFinishChallenge;
    private Button btnChangeTarget;
    private Button btnDeclaimChallenge;

    private SuperImageLoader imageLoader;

    /**
     * First entry of currentModel.data, or null when there is no challenge or the server returned
     * an error. It drives the button visibility, the default value in the target dialog and the
     * read-book rows.
     */
    private ChallengeModel.ChallengeItem currentChallengeItem;
    /**
     * Last model returned by LoadChallenge or StartChallenge; each successful result replaces it
     * completely.
     */
    private ChallengeModel currentModel;
    /**
     * Kept in a field so that the OK and Cancel handlers created in changeTarget can dismiss the
     * dialog they belong to.
     */
    private Dialog popupWindow;

    public void setParent(SettingActivity p) {
        mParent = p;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge, container, false);

        btnBack = view.findViewById(R.id.btnBack);
        loadingIcon = view.findViewById(R.id.loadingIcon);
        layoutChallenge = view.findViewById(R.id.layoutChallenge);
        layoutNoChallenge = view.findViewById(R.id.layoutNoChallenge);
        layoutLoading = view.findViewById(R.id.layoutLoading);
        layoutReadItems = view.findViewById(R.id.layoutReadItems);
        readingProgress = view.findViewById(R.id.readingProgress);
        txtChallengeResult = view.findViewById(R.id.txtChallengeResult);
        gridLoadingIcon = view.findViewById(R.id.gridLoadingIcon);
        btnFinishChallenge = view.findViewById(R.id.btnFinishChallenge);
        btnStartChallenge = view.findViewById(R.id.btnStartChallenge);
        // Start and change-target share one dialog, prefilled from currentChallengeItem; with no
        // challenge loaded it starts at "0".
        btnStartChallenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTarget();
            }
        });
        btnFinishChallenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog alertDlg = new Dialog(mParent, R.style.TransparentDialog);
                View dialogView = LayoutInflater.from(mParent)
                        .inflate(R.layout.layout_confirm_dialog, null);
                alertDlg.setContentView(dialogView);
                alertDlg.setCanceledOnTouchOutside(false);

                TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
                Button btnYes = dialogView.findViewById(R.id.btnYes);
                Button btnNo = dialogView.findViewById(R.id.btnNo);
                btnYes.setText(R.string.lblOkButton);
                btnNo.setText(getResources().getString(R.string.lblCancelButton));
                tvTitle.setText(R.string.challenge_confirm_finish_message);

                btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDlg.dismiss();
                        // The spinner shown here is dismissed by the LoadChallenge that
                        // CloseChallange starts afterwards, not by CloseChallange itself.
                        mParent.showSpinner();
                        new CloseChallange().execute();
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
        });
        btnChangeTarget = view.findViewById(R.id.btnChangeTarget);
        btnChangeTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTarget();
            }
        });
        btnDeclaimChallenge = view.findViewById(R.id.btnDeclaimChallenge);
        btnDeclaimChallenge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelChallenge();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                mParent.showSettingFragment();
            }
        });

        // Until the load finishes, the read message is filled with zero for both the read count
        // and the target.
        String formatString = getResources().getString(R.string.setting_challenge_read_message);
        formatString = String.format(formatString, String.valueOf(0), String.valueOf(0));
        txtChallengeResult.setText(formatString);

        // Only the loading layout is visible at first; updateChallengeResult swaps it out. If the
        // load returns null, only a toast appears and the loading layout stays.
        layoutLoading.setVisibility(View.VISIBLE);
        layoutNoChallenge.setVisibility(View.GONE);
        layoutChallenge.setVisibility(View.GONE);

        loadingIcon.show();
        gridLoadingIcon.show();

        new LoadChallenge().execute();

        return view;
    }

    /**
     * Draws currentModel, so it may only run after a non-null model has been assigned. A non-"0"
     * error_code shows the server message and the no-challenge layout. An empty data list shows
     * that layout without a message.
     */
    public void updateChallengeResult() {
        layoutLoading.setVisibility(View.GONE);
        layoutNoChallenge.setVisibility(View.GONE);
        layoutChallenge.setVisibility(View.GONE);

        currentChallengeItem = null;
        if (!currentModel.error_code.equals("0")) {
            Toast.makeText(mParent, currentModel.error_message, Toast.LENGTH_LONG).show();
            layoutNoChallenge.setVisibility(View.VISIBLE);
        } else
        if (currentModel.data == null ||
                currentModel.data.size() <= 0) {
            layoutNoChallenge.setVisibility(View.VISIBLE);
        } else {
            layoutChallenge.setVisibility(View.VISIBLE);
            // Only the first entry is used; any further entries in data are ignored.
            currentChallengeItem = currentModel.data.get(0);

            ((LinearLayout)gridLoadingIcon.getParent()).setVisibility(View.VISIBLE);

        }

        if (currentChallengeItem != null) {
            int readerBooks = 0;
            if (currentChallengeItem != null && currentChallengeItem.read_books != null && currentChallengeItem.read_books.size() > 0) {
                readerBooks = currentChallengeItem.read_books.size();
            }
            // Finish replaces decline once the read count reaches the target. For example, target
            // 5 with 5 books shows Finish, and target 0 with no books also shows Finish because 0
            // <= 0.
            if (currentChallengeItem.target <= readerBooks) {
                btnDeclaimChallenge.setVisibility(View.GONE);
                btnFinishChallenge.setVisibility(View.VISIBLE);
            } else {
                btnDeclaimChallenge.setVisibility(View.VISIBLE);
                btnFinishChallenge.setVisibility(View.GONE);
            }

            String formatString = getResources().getString(R.string.setting_challenge_read_message);
            formatString = String.format(formatString, String.valueOf(readerBooks), String.valueOf(currentChallengeItem.target));
            txtChallengeResult.setText(formatString);
            // The fraction read, e.g. 3 books against target 4 gives 0.75. It stays 0 when the
            // target is 0, which avoids dividing by zero. It is not capped, so 6 books against
            // target 4 gives 1.5.
            float percent = 0;
            if (currentChallengeItem.target > 0 && currentChallengeItem.read_books != null) {
                percent = (float)currentChallengeItem.read_books.size() / (float)currentChallengeItem.target;
            }
            // The background colour changes only here; no branch restores the earlier colour while
            // this view exists.
            if (percent >= 1) {
                readingProgress.setBackgroundColor(getResources().getColor(R.color.color_tab_title));
            }
            readingProgress.setProgress(percent);
            readingProgress.setSecondaryProgress(percent);

            readingProgress.requestLayout();
        }

        // Runs in every branch, so with no challenge item the list is emptied and the grid spinner
        // is hidden.
        addReadItems();

    }

    /**
     * Asks for confirmation before declining. Yes runs CancelChallenge behind the activity
     * spinner; No only closes the dialog.
     */
    public void cancelChallenge() {
        final Dialog alertDlg = new Dialog(mParent, R.style.TransparentDialog);
        View dialogView = LayoutInflater.from(mParent)
                .inflate(R.layout.layout_confirm_dialog, null);
        alertDlg.setContentView(dialogView);
        alertDlg.setCanceledOnTouchOutside(false);

        TextView tvTitle = dialogView.findViewById(R.id.tvTitle);
        Button btnYes = dialogView.findViewById(R.id.btnYes);
        Button btnNo = dialogView.findViewById(R.id.btnNo);
        btnYes.setText(R.string.challenge_cancel_confirm_ok_button_label);
        btnNo.setText(getResources().getString(R.string.lblCancelButton));
        tvTitle.setText(R.string.challenge_cancel_confirm_ok_button);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDlg.dismiss();
                mParent.showSpinner();
                new CancelChallenge().execute();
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

    /**
     * Builds a fresh target dialog on each call. OK starts StartChallenge only for a positive
     * whole number: empty input is ignored without a message, and 0 shows an error toast and
     * leaves the dialog open.
     */
    public void changeTarget() {
        LayoutInflater layoutInflater = (LayoutInflater) mParent
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View vDialog = layoutInflater.inflate(R.layout.fragment_challenge_target,
                null);
        Button btnCpOK = vDialog.findViewById(R.id.btnCoupon_OK);
        Button btnCpCancel = vDialog.findViewById(R.id.btnCoupon_Cancel);
        final EditText txtTarget = vDialog.findViewById(R.id.txtTarget);
        // Number input without the signed flag lets the user type digits but no minus sign.
        txtTarget.setInputType(InputType.TYPE_CLASS_NUMBER);
        TextView lblTitle = (TextView) vDialog.findViewById(R.id.lblTitle);
        TextView lblTargetIn = (TextView) vDialog.findViewById(R.id.lblTargetIn);
        if (currentChallengeItem != null) {
            txtTarget.setText(String.valueOf(currentChallengeItem.target));
        } else {
            txtTarget.setText("0");
        }

        popupWindow = new Dialog(mParent, R.style.TransparentDialog);
        popupWindow.setContentView(vDialog);
        popupWindow.setCancelable(true);
        popupWindow.setCanceledOnTouchOutside(false);

        btnCpCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // Puts the activity back into resize mode with the keyboard hidden, so the
                // keyboard opened for the dialog does not stay up.
                mParent.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The text is cleared, but the next call inflates a new view, so this has no
                // effect on later dialogs.
                txtTarget.setText("");
            }
        });

        btnCpOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // matches("") is true only for an empty string, so pressing OK with an empty field
                // does nothing.
                if (!txtTarget.getText().toString().matches("")) {
                    int target = Integer.valueOf(txtTarget.getText().toString());
                    // For example, "12" dismisses the dialog and starts a challenge with target
                    // 12, while "0" keeps the dialog open with an error toast.
                    if (target > 0) {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                        mParent.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        mParent.showSpinner();
                        new StartChallenge(Integer.valueOf(txtTarget.getText().toString())).execute();
                    } else {

                        Toast.makeText(mParent, R.string.challenge_target_input_error_message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Each label's "0000" is replaced with the current challenge's target_on, or with the
        // current calendar year when there is no challenge.
        if (currentChallengeItem != null) {
            lblTargetIn.setText(lblTargetIn.getText().toString().replace("0000", currentChallengeItem.target_on));
            lblTitle.setText(lblTitle.getText().toString().replace("0000", currentChallengeItem.target_on));
        } else {
            lblTargetIn.setText(lblTargetIn.getText().toString().replace("0000", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
            lblTitle.setText(lblTitle.getText().toString().replace("0000", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        }

        popupWindow.show();

    }

    /**
     * Creates one SuperImageLoader on first use and shares it across every thumbnail row this
     * fragment builds.
     */
    public IImageLoader getImageLoader() {

        if (imageLoader == null) {
            imageLoader = new SuperImageLoader(mParent);
        }
        return imageLoader;
    }


    /**
     * Clears the list and inflates one row per read book, showing the name and, in the second text
     * view, start_date. Tapping a row stores a "bookinfo" BannerModel and tab index 3 in
     * BookStoreActivity statics, then switches the shared tab host to tab 0.
     */
    private void addReadItems() {
        layoutReadItems.removeAllViewsInLayout();
        if (currentChallengeItem != null && currentChallengeItem.read_books != null && currentChallengeItem.read_books.size() > 0) {
            // Loaded once and reused for every row as the placeholder thumbnail.
            final Drawable defaultDrawable = mParent.getResources().getDrawable(R.drawable.ic_launcher);
            for (int i = 0; i < currentChallengeItem.read_books.size(); i++) {
                final ChallengeModel.ReadBookItem item = currentChallengeItem.read_books.get(i);
                LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View itemLayout = inflater.inflate(R.layout.fragment_challenge_item, null);
                com.widget.ImageView thumbnail = (com.widget.ImageView) itemLayout.findViewById(R.id.img_bookList_item_thumnail);
                if (thumbnail != null) {
                    thumbnail.setDefaultDrawable(defaultDrawable);
                    thumbnail.setImageLoader(getImageLoader());
                    thumbnail.setImageSource(item.cover_img);
                }
                TextView tv_booklist_item_title = (TextView) itemLayout.findViewById(R.id.tv_booklist_item_title);
                TextView tv_booklist_item_author = (TextView) itemLayout.findViewById(R.id.tv_booklist_item_author);

                tv_booklist_item_title.setText(item.name);
                tv_booklist_item_author.setText(item.start_date);

                layoutReadItems.addView(itemLayout);

                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any exception, such as BaseActivity.mTabActivity not being set, is
                        // printed instead of propagating out of the click.
                        try {
                            BannerModel model = new BannerModel();
                            model.id = String.valueOf(item.id);
                            model.image_url = item.cover_img;
                            model.title = item.name;
                            model.type = "bookinfo";
                            BookStoreActivity.jump_store_detail_item_model = model;
                            BookStoreActivity.jump_store_detail_item_tab_index = 3;
                            BaseActivity.mTabActivity.mTabHost.setCurrentTab(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
        ((LinearLayout)gridLoadingIcon.getParent()).setVisibility(View.GONE);
        // Hides the grid spinner's parent even when no rows were added, then asks the list to lay
        // out again.
        layoutReadItems.requestLayout();
    }

    /**
     * Fetches the challenge off the main thread and draws it in onPostExecute. A null result only
     * shows a toast, leaving the layouts as they were.
     */
    private class LoadChallenge extends AsyncTask {

        protected Object doInBackground(Object[] params) {
            return ChallengeModel.getChallenge();
        }

        protected void onPostExecute(Object o) {

            mParent.dismissSpinner();
            if (o != null) {
                currentModel = (ChallengeModel)o;
                updateChallengeResult();
            } else {
                Toast.makeText(mParent, R.string.error_unspecified, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Ignores the close call's outcome: it resets the item, shows the loading layout and reloads,
     * so the screen reflects whatever the server now reports.
     */
    private class CloseChallange extends AsyncTask {

        protected Object doInBackground(Object[] params) {
            ChallengeModel.closeChallenge();
            return null;
        }

        protected void onPostExecute(Object o) {

            currentChallengeItem = null;
            layoutLoading.setVisibility(View.VISIBLE);
            layoutChallenge.setVisibility(View.GONE);
            layoutNoChallenge.setVisibility(View.GONE);

            new LoadChallenge().execute();

        }
    }

    /**
     * Like CloseChallange but for declining: the outcome is not checked and the screen is rebuilt
     * from a fresh load.
     */
    private class CancelChallenge extends AsyncTask {

        protected Object doInBackground(Object[] params) {
            ChallengeModel.cancelChallenge();
            return null;
        }

        protected void onPostExecute(Object o) {

            currentChallengeItem = null;
            layoutLoading.setVisibility(View.VISIBLE);
            layoutChallenge.setVisibility(View.GONE);
            layoutNoChallenge.setVisibility(View.GONE);

            new LoadChallenge().execute();

        }
    }

    /**
     * The target is captured when the task is built. The returned model is drawn directly, with no
     * follow-up LoadChallenge.
     */
    private class StartChallenge extends AsyncTask {

        int target = 0;
        public StartChallenge(int _target) {

            target = _target;
        }

        protected Object doInBackground(Object[] params) {
            return ChallengeModel.startChallenge(target);
        }

        protected void onPostExecute(Object o) {

            mParent.dismissSpinner();
            if (o != null) {
                currentModel = (ChallengeModel) o;
                updateChallengeResult();
            } else {
                Toast.makeText(mParent, R.string.error_unspecified, Toast.LENGTH_LONG).show();
            }

        }
    }
}
