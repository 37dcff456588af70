/*
 * Shows the member's comment thread inside SettingActivity and lets them send a new comment.
 * setParent must run before the view is created, because it builds the adapter and supplies the
 * context that the view code uses for inflating, toasts and navigation. Loading and sending run as
 * AsyncTasks. LoadCommentHandler fetches the list for SessionInfo.memberid, fills the shared
 * adapter, updates the new-comment badges and scrolls to the last item. CreateCommentHandler posts
 * the typed text and, on success, starts a fresh load. The spinner and the refresh indicator are
 * shared, and each task turns them off when it finishes or is cancelled.
 */
package com.sytarix.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.sytarix.adapter.CommentAdapter;
import com.sytarix.komo.MainActivity;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.CommentModel;
import com.sytarix.model.SessionInfo;

import java.util.ArrayList;
import java.util.List;

public class CommentFragment extends BaseFragment {

    // UI common
    private ImageView btnBack;
    /**
     * Opens the separate create-comment screen through the parent, while btnSendFeedback sends the
     * inline text directly.
     */
    private Button btWriteComment;
    private Button btnSendFeedback;
    private EditText txtFeedbackContent;
    private SettingActivity mParent;

    //Comment List
    public CommentAdapter mAdapter;
    private ListView  listComment;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Must be called before onCreateView, which reads both fields. Calling it again after the view
     * exists creates a new adapter that the list is not bound to.
     */
    public void setParent(SettingActivity parent)
    {
        mParent = parent;
        mAdapter = new CommentAdapter(parent);
    }

    /**
     * Reloads the whole list. It is used by pull to refresh and after a successful send. No
     * spinner is shown here, so during a refresh only the swipe indicator is visible.
     */
    private void doSearch()
    {
        new LoadCommentHandler(mParent).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comment, container, false);


        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        listComment=(ListView)view.findViewById(R.id.listComment);
        btWriteComment=(Button)view.findViewById(R.id.btWriteComment);
        txtFeedbackContent=(EditText)view.findViewById(R.id.txtFeedbackContent);
        btnSendFeedback=(Button)view.findViewById(R.id.btnSendFeedback);

        View.inflate(mParent, R.layout.layout_common_empty_footer, null);
        // The adapter is bound before any data arrives. onCreateView starts no load itself, so the
        // list shows what the adapter already holds until a refresh or a send reloads it.
        listComment.setAdapter(mAdapter);

        //Pull to refresh reloads the comment list
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                doSearch();
            }
        });
        // Scheme colors for animation
        swipeRefresh.setColorScheme(R.color.color_tab_title, R.color.color_tab_title, R.color.color_tab_title, R.color.color_tab_title);

        //Enable pull to refresh only when the list is at the top
        listComment.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = listComment.getScrollY();

                // Pulling down would otherwise start a refresh while the user scrolls back up
                // inside the list.
                if (scrollY == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }

            }
        });

        //Set event for send button
        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is a fixed string, so the empty-comment check is the one that can stop
                // a send. An empty comment shows an error toast and starts no request.
                String title="Sent from Android";
                String comment=txtFeedbackContent.getText().toString();
                if(title.equals("")){

                    Toast.makeText(mParent, R.string.comment_create_error_no_message, Toast.LENGTH_SHORT).show();

                    return;
                }
                else  if(comment.equals("")){

                    Toast.makeText(mParent, R.string.comment_create_error_no_content, Toast.LENGTH_SHORT).show();

                    return;
                }
                // The spinner shown here is dismissed by CreateCommentHandler when it finishes or
                // is cancelled.
                showSpinner();
                new CreateCommentHandler(mParent,title, comment).execute();

            }
        });

        //Set event for Back Button
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unsent text makes Back ask for confirmation first. Yes returns to the settings
                // screen, and No only closes the dialog and keeps the text.
                if(!txtFeedbackContent.getText().toString().equals("")){
                    new AlertDialog.Builder(container.getContext())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.comment_back_with_message_warning)
                            .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mParent.showSettingFragment();
                                }

                            })
                            .setNegativeButton(R.string.btnNo, null)
                            .show();

                }
                else {
                    mParent.showSettingFragment();
                }
            }
        });

        // Set event for button New Comment
        btWriteComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show new comment form
                mParent.showCreateComment();
            }
        });
        //scroll down to bottom
        listComment.post(new Runnable() {
            @Override
            public void run() {
                // The last adapter index is targeted. For example, with 5 comments it selects
                // index 4. The footer is not counted by mAdapter, so it is never the target.
                listComment.setSelection(mAdapter.getCount() - 1);
            }
        });

        // The footer is added after the adapter is set and is inflated through the application
        // context.
        LayoutInflater inflaterF = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vFooter = inflaterF.inflate(R.layout.list_footer_item, null, false);
        listComment.addFooterView(vFooter);

        return view;
    }
    // Loads the comment list
    private class LoadCommentHandler extends AsyncTask implements DialogInterface.OnCancelListener {
        private Context context;
        public LoadCommentHandler(Context context){
            super();
            this.context = context;
        }
        @Override
        protected void onPreExecute()
        {

        }
        /**
         * Runs off the UI thread and returns the list from CommentModel, or null.
         * onPostExecute(Object) casts the result to ArrayList, so the list must be an ArrayList or
         * null.
         */
        @Override
        protected List<CommentModel> doInBackground(Object[] params) {
            CommentModel mdl = new CommentModel(SessionInfo.memberid);
            return mdl.getListComments();
        }
        @Override
        public void onCancel(DialogInterface dialoginterface) {
            dismissSpinner();
            swipeRefresh.setRefreshing(false);
        }
        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so both indicators must be cleared here
            // instead.
            super.onCancelled();
            dismissSpinner();
            swipeRefresh.setRefreshing(false);
        }
        @Override
        protected void onPostExecute(Object obj) {
            // Forwards to the typed overload below. Because the argument's static type is
            // ArrayList, this does not recurse.
            onPostExecute((ArrayList)obj);
        }
        protected void onPostExecute(ArrayList lstResult) {
            try {
                // Both indicators are cleared first, so they stop even if a later step throws into
                // the catch.
                dismissSpinner();
                swipeRefresh.setRefreshing(false);
                // A null result keeps the list and its pull-to-refresh area, so the user can pull
                // again, and says the connection failed.
                if (lstResult == null) {
                    Toast.makeText(mParent, R.string.text_nointernet, Toast.LENGTH_SHORT).show();
                } else {

                    //Render result
                    if(lstResult.size()==0){
                        // An empty list clears the rows but leaves the badges and the swipe
                        // container's visibility as they were.
                        mAdapter.setLstComment(lstResult);
                        mAdapter.notifyDataSetChanged();
                    }else {
                        // Makes the refresh container visible whenever comments exist.
                        swipeRefresh.setVisibility(View.VISIBLE);
                        mAdapter.setLstComment(lstResult);
                        mAdapter.notifyDataSetChanged();
                        //Update newcomment number on sidemenu
                        if (mParent != null) {
                            // For example, with 3 new comments both badges show "3". With 0, both
                            // badges are blanked and hidden. A badge is touched only when it is
                            // not null.
                            int newNumber = CommentModel.GetCountNewComment(lstResult, true);
                            if (newNumber > 0) {
                                if (SettingActivity.mTabActivity.mBadgeViewComment != null) {
                                    SettingActivity.mTabActivity.mBadgeViewComment.setText(String.valueOf(newNumber));
                                    SettingActivity.mTabActivity.mBadgeViewComment.show();
                                }
                                if (mParent.badgeViewComment != null) {
                                    mParent.badgeViewComment.setText(String.valueOf(newNumber));
                                    mParent.badgeViewComment.show();
                                }
                            } else {
                                if (SettingActivity.mTabActivity.mBadgeViewComment != null) {
                                    SettingActivity.mTabActivity.mBadgeViewComment.setText("");
                                    SettingActivity.mTabActivity.mBadgeViewComment.hide();
                                }
                                if (mParent.badgeViewComment != null) {
                                    mParent.badgeViewComment.setText("");
                                    mParent.badgeViewComment.hide();
                                }
                            }
                        }
                    }
                    //scroll down to bottom
                    if (listComment != null) {
                        // Posting lets the selection run after the list has taken in the adapter
                        // change, so the newest comment is shown.
                        listComment.post(new Runnable() {
                            @Override
                            public void run() {
                                listComment.setSelection(mAdapter.getCount() - 1);
                            }
                        });
                    }
                }
            }
            catch (Exception e){

            }
        }
    }

    // Sends a new comment
    private class CreateCommentHandler extends AsyncTask implements DialogInterface.OnCancelListener {

        private Context context;
        private String title;
        private String comment;

        @Override
        protected Boolean doInBackground(Object[] params) {
            CommentModel mdl = new CommentModel(SessionInfo.memberid);

            return mdl.createComment(title, comment,Build.VERSION.RELEASE, MainActivity.device_id,"","0");
        }

        @Override
        public void onCancel(DialogInterface dialoginterface) {
            dismissSpinner();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled send shows no message, and the typed text stays in the field.
            dismissSpinner();
        }

        @Override
        protected void onPostExecute(Object obj) {
            onPostExecute((Boolean)obj);
        }

        protected  void onPostExecute(Boolean isSent)  {

            dismissSpinner();
            // On success the field is cleared, the keyboard is hidden, a success toast is shown,
            // and the list is reloaded so the new comment appears.
            if(isSent){
                //clear input field
                txtFeedbackContent.setText("");
                // Hide keyboard
                InputMethodManager imm = (InputMethodManager)mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Needs the field's window token, so the field must still be attached to a window.
                imm.hideSoftInputFromWindow(txtFeedbackContent.getWindowToken(), 0);
                // Show success message
                Toast.makeText(mParent, R.string.comment_create_send_ok, Toast.LENGTH_SHORT).show();

                // Reload comment list
                doSearch();

            }
            else{
                // A failed send keeps the text in the field, so the user can press send again.
                Toast.makeText(mParent, R.string.comment_create_send_error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Stores the values that doInBackground reads later, on the worker thread.
         */
        public CreateCommentHandler(Context context, String _title, String _comment){
            super();
            this.title=_title;
            this.comment=_comment;
            this.context=context;

        }


    }

}
