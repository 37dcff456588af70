/*
 * Builds one comment row by inflating view_comment_item once in the constructor and keeping its
 * text views. setCommentItemView fills them from a CommentModel each time it is called, and shows
 * the reply area only when the comment has a reply.
 */
package com.sytarix.fragment;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.komo.R;
import com.sytarix.model.CommentModel;

public class CommentItemView extends LinearLayout {

    private RelativeLayout layout;
    private CommentModel commentItem;
    private Context mContext;
    private TextView txtDate;
    private TextView txtTitle;
    private TextView txtComment;
    private TextView txtReply;
    private TextView txtReplyDate;

    public CommentItemView(Context context) {
        super(context);
        mContext = context;
        // Inflated without a parent, then added as this view's only child.
        layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_comment_item, null);
        txtDate = (TextView) layout.findViewById(R.id.txtDate);
        txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        txtComment= (TextView) layout.findViewById(R.id.txtComment);
        txtReply = (TextView) layout.findViewById(R.id.txtReply);
        txtReplyDate = (TextView) layout.findViewById(R.id.txtReplyDate);
        addView(layout);
    }

    public void setCommentItemView(CommentModel _item) {
        commentItem = _item;
        txtDate.setText(_item.ngay_tao);
        txtTitle.setText(_item.title);
        txtComment.setText(_item.comment);
        Spanned komoName = Html.fromHtml(getContext().getString(R.string.comment_list_no_message_from_komo));
        // Visibility is set in both branches, so refilling the same view with another comment
        // never keeps the previous comment's reply area. A null or empty reply hides the parent of
        // txtReplyDate.
        if (_item.reply == null || _item.reply.length() <= 0) {
            ((View) txtReplyDate.getParent()).setVisibility(View.GONE);

        }
        else {
            ((View) txtReplyDate.getParent()).setVisibility(View.VISIBLE);
            // The reply is parsed as HTML after a bold, colored fixed label, so any markup inside
            // the reply text is rendered too.
            Spanned _reply = Html.fromHtml("<font color='#0D9783'><strong>" + "KOMO: " + "</strong></font>" + _item.reply);
            txtReplyDate.setText(_item.reply_date);
            txtReply.setText(_reply);
        }




    }

}
