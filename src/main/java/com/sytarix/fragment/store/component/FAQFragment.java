/*
 * Shows a list of FAQ entries as collapsible rows, loading them off the main thread and building
 * one row per entry on the UI thread. The host context passed to setContext drives everything: it
 * inflates rows, receives the UI-thread callback, and decides where the back button and the
 * not-found case lead. onCreateView calls loadData, which shows a spinner and starts LoadFAQ.
 * LoadFAQ stores the result in lstData and then either calls addItems or leaves the screen.
 */
package com.sytarix.fragment.store.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.store.FAQModel;

import java.util.ArrayList;
import java.util.List;

public class FAQFragment extends BaseFragment {

    List<FAQModel> lstData;
    /**
     * Must be set through setContext before onCreateView runs. LoadFAQ casts it to Activity, so a
     * non-Activity context fails when the result arrives.
     */
    Context mParent;
    LinearLayout faqLayout;
    ImageView btnBack;

    /**
     * Must be called before the fragment's view is created. It also resets lstData to an empty
     * list, which the loader later replaces.
     */
    public void setContext(Context context) {
        this.mParent = context;
        lstData = new ArrayList<FAQModel>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mLayout = inflater.inflate(R.layout.book_faq_fragment, container, false);
        faqLayout = (LinearLayout) mLayout.findViewById(R.id.faqLayout);

        btnBack = (ImageView) mLayout.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A BookStoreActivity host pops back, and a SettingActivity host returns to its
                // settings fragment. Any other host makes the button do nothing.
                if (mParent instanceof BookStoreActivity) {
                    ((BookStoreActivity) mParent).onBackPressed();
                } else if (mParent instanceof SettingActivity) {
                    ((SettingActivity) mParent).showSettingFragment();
                }
            }
        });


        // Runs after faqLayout is looked up, because addItems writes rows into it.
        loadData();
        return mLayout;
    }

    public void loadData() {
        // The spinner shown here is dismissed only by addItems or by the not-found branch in
        // LoadFAQ.
        showSpinner();
        new LoadFAQ(mParent).execute();
    }


    private void addItems() {

        dismissSpinner();
        // Clears rows from any earlier load so a reload does not duplicate entries.
        faqLayout.removeAllViewsInLayout();

        for (int i = 0; i < lstData.size(); i++) {
            LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View itemLayout = inflater.inflate(R.layout.book_faq_item, null);

            TextView txtFAQTitle = (TextView) itemLayout.findViewById(R.id.txtFAQTitle);
            TextView txtFQAContent = (TextView) itemLayout.findViewById(R.id.txtFQAContent);
            txtFAQTitle.setText(lstData.get(i).title);
            // Content is parsed as HTML, and LinkMovementMethod makes any links in it tappable.
            txtFQAContent.setText(Html.fromHtml(lstData.get(i).content));
            txtFQAContent.setMovementMethod(LinkMovementMethod.getInstance());
            final ExpandableRelativeLayout expandableRelativeLayout = (ExpandableRelativeLayout) itemLayout.findViewById(R.id.expandableLayout);
            // Every row starts collapsed, whatever state the layout declares.
            expandableRelativeLayout.collapse();

            final Button btnExpand = (Button) itemLayout.findViewById(R.id.btnExpand);

            LinearLayout layoutTitle = (LinearLayout) itemLayout.findViewById(R.id.layoutTitle);
            layoutTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    //expand/collapse FAQ content

                    expandableRelativeLayout.toggle();

                    // The colour branch reads isExpanded() right after toggle(). When it reports
                    // not expanded, the title and number get the tab-title colour and the active
                    // round background. Otherwise they get black and the plain background.
                    if (!expandableRelativeLayout.isExpanded()) {
                        //set color for FAQ title and number
                        txtFAQTitle.setTextColor(mParent.getResources().getColor(R.color.color_tab_title));
                        btnExpand.setTextColor(mParent.getResources().getColor(R.color.color_tab_title));
                        btnExpand.setBackground(mParent.getResources().getDrawable(R.drawable.bg_faq_round_number_active));

                    } else {
                        //set color for FAQ title and number
                        txtFAQTitle.setTextColor(mParent.getResources().getColor(R.color.black));
                        btnExpand.setTextColor(mParent.getResources().getColor(R.color.black));
                        btnExpand.setBackground(mParent.getResources().getDrawable(R.drawable.bg_faq_round_number));
                    }
                }
            });
            // Numbers are 1-based. The entry at index 2 shows "3".
            btnExpand.setText(String.valueOf(i + 1));
            faqLayout.addView(itemLayout);
        }

        faqLayout.requestLayout();
    }

    /**
     * Runs the FAQ query on a plain Thread and posts the result back through the host Activity's
     * runOnUiThread.
     */
    private class LoadFAQ {

        Context mContext;

        public LoadFAQ(Context context) {
            this.mContext = context;
        }

        public void execute() {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // If loadData throws, the trace is printed and nothing is posted to the UI
                        // thread.
                        onPostExecute(new FAQModel().loadData(null, FAQModel.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }

        /**
         * The result is cast unchecked to List<FAQModel>. All view work happens inside the posted
         * Runnable, so it runs on the UI thread.
         */
        protected void onPostExecute(final Object result) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null or empty result counts as not found. It dismisses the spinner, shows a
                    // toast, then leaves the screen the same way the back button does.
                    lstData = (List<FAQModel>) result;
                    if ((lstData != null && lstData.size() > 0)) {
                        addItems();
                    } else {
                        dismissSpinner();
                        Toast.makeText(mParent, R.string.book_store_FAQ_not_found, Toast.LENGTH_SHORT).show();
                        if (mParent instanceof BookStoreActivity) {
                            ((BookStoreActivity) mParent).onBackPressed();
                        } else if (mParent instanceof SettingActivity) {
                            ((SettingActivity) mParent).showSettingFragment();
                        }
                    }
                }
            });

        }

    }


}
