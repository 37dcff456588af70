/*
 * Shows one reader comment: title, content, time, author name and a star rating. A placeholder
 * string replaces a missing title or an empty author name. The rating bar is set up for display
 * only.
 */
package com.sytarix.adapter.store;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.komo.R;
import com.sytarix.model.store.BookDetailModel;
import com.whinc.widget.ratingbar.RatingBar;

public class ReaderCommentItem extends LinearLayout {
    RelativeLayout layout;
    private Context mContext;
    public TextView txtCommentTitle;
    public TextView txtCommentContent;
    public TextView txtNgayComment;
    public TextView txtCommentUsername;
    public RatingBar rateComment;

    public ReaderCommentItem(Context context) {
        super(context);
        this.mContext = context;
        // Inflated without a parent and then added as the only child of this layout.
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.book_store_detail_comment_item, null);
        txtCommentContent = (TextView) layout.findViewById(R.id.txtCommentContent);
        txtNgayComment = (TextView) layout.findViewById(R.id.txtNgayComment);
        txtCommentUsername = (TextView) layout.findViewById(R.id.txtCommentUsername);
        txtCommentTitle = (TextView) layout.findViewById(R.id.txtCommentTitle);
        rateComment = (RatingBar) layout.findViewById(R.id.rateComment);
        addView(layout);
    }

    public void setData(BookDetailModel.ReaderCommentModel model){
        // The placeholder is set first and replaced only when the title is neither null nor empty.
        txtCommentTitle.setText(R.string.text_book_store_detail_comment_no_title);
        if (!TextUtils.isEmpty(model.title))
            txtCommentTitle.setText(model.title);
        txtCommentContent.setText(model.content);
        txtNgayComment.setText(model.time);
        // Only an empty name gets the placeholder; any other name is shown as given.
        txtCommentUsername.setText(model.user_full_name.equals("") ? getContext().getString(R.string.text_book_store_detail_comment_no_username) : model.user_full_name);
        rateComment.setCount(model.rating);

        // Turns off clicks, focus and touch rating so the stars show the stored rating and cannot
        // be changed.
        rateComment.setClickable(false);
        rateComment.setFocusable(false);
        rateComment.setFocusableInTouchMode(false);
        rateComment.setClickRating(false);
        rateComment.setTouchRating(false);
    }


}
