/*
 * A form for sending a comment with a title and a body. Send checks that both fields are non-empty
 * and then runs CreateCommentHandler in the background, which passes the member id, the OS release
 * and the device id along with the text. On success the keyboard is hidden, a toast appears and
 * the host returns to the comment screen; on failure only a toast appears and the form keeps its
 * input. Back hides the keyboard and returns without sending. setParent must be called first,
 * because the handlers use mParent.
 */
package com.sytarix.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytarix.komo.MainActivity;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.CommentModel;
import com.sytarix.model.SessionInfo;

public class CommentCreate extends BaseFragment {
	
	private SettingActivity mParent=null;
	private ImageView btnBack=null;
	private TextView txtTitle=null;
	private Button btSend=null;
	private TextView txtComment=null;
	
	public void setParent(SettingActivity p) {
		mParent = p;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comment_create, container, false);		
		
		btnBack=(ImageView) view.findViewById(R.id.btnBack);
		btSend=(Button)view.findViewById(R.id.btSend);
		txtTitle=(TextView) view.findViewById(R.id.txtTitle);
		txtComment=(TextView) view.findViewById(R.id.txtComment);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(txtTitle.getWindowToken(), 0);
				mParent.showComment();
			}
		});
		
		btSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = txtTitle.getText().toString();
                String comment = txtComment.getText().toString();
                // The title is checked before the comment, so when both are empty only the
                // missing-title message appears.
                if(title.equals("")){
                    //報錯, 提示用戶輸入內容.
                    Toast.makeText(mParent, R.string.comment_create_error_no_message, Toast.LENGTH_SHORT).show();
                }
                else if(comment.equals("")){
                    //報錯, 提示用戶輸入內容.
                    Toast.makeText(mParent, R.string.comment_create_error_no_content, Toast.LENGTH_SHORT).show();
                }
                else{
                	showSpinner();
                    new CreateCommentHandler(mParent, title, comment).execute();
                }
            }
        });
		
		// The title field gets focus as soon as the view is built.
		txtTitle.requestFocus();

		return view;
	}
	
	/**
	 * Background sender that also acts as a dialog cancel listener. Both cancelling and finishing
	 * dismiss the spinner shown before execute.
	 */
	private class CreateCommentHandler extends AsyncTask implements DialogInterface.OnCancelListener {
        private Context context;
        private String title;
        private String comment;

        protected Boolean doInBackground(Object[] params) {
            // A new model is built for each send from the session member id as it is at that
            // moment.
            CommentModel mdl = new CommentModel(SessionInfo.memberid);
            return mdl.createComment(title, comment, Build.VERSION.RELEASE, MainActivity.device_id,
                    "", "0");
        }

        public void onCancel(DialogInterface dialogInterface) {
        	dismissSpinner();
    	}

        protected void onCancelled() {
            super.onCancelled();
            dismissSpinner();
        }

        // Raw AsyncTask delivers Object; forward to the typed handler.
        protected void onPostExecute(Object obj) {
            onPostExecute((Boolean) obj);
        }

        protected void onPostExecute(Boolean result) {

            dismissSpinner();
            // On success the keyboard is closed using the title field's window token before
            // leaving, so it does not stay open over the comment screen.
            if (result) {				
				InputMethodManager imm = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(txtTitle.getWindowToken(), 0);
				Toast.makeText(mParent, R.string.comment_create_send_ok, Toast.LENGTH_SHORT).show();
				
				mParent.showComment();
            } else {
                    //show error message
                Toast.makeText(mParent, R.string.comment_create_send_error,  Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Title and comment are captured when the task is built, so later edits to the fields do
         * not change what is sent.
         */
        public CreateCommentHandler(Context context, String _title, String _comment) {

            title = _title;
            comment = _comment;

            this.context = context;
        }
	}
	
}
