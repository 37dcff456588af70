/*
 * Shows a dialog without a title offering highlight and text-note choices, and reports the pick to
 * a listener as MENUITEM_HIGHLIGHT or MENUITEM_TEXTNODE. A tap greys the chosen row, cancels the
 * dialog, then notifies the listener. Each show call builds a new Dialog from the annotation
 * layout, and nothing is shown when the context is null.
 */
package com.sytarix.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sytarix.komo.R;

public class AnnotationSelectDialog {

    private Context mContext = null;
    LinearLayout closeLayout;
    LinearLayout highLightLayout;
    LinearLayout textNoteLayout;
    ImageView closeImage;
    private OnCompleteSelectNoteTypeListener mCompleteListener;
    public static final int MENUITEM_HIGHLIGHT = 1;
    public static final int MENUITEM_TEXTNODE = 2;
    public static final int CANCEL_COMMAND  = 3;

    /**
     * Receives one of the int constants declared above.
     */
    public interface OnCompleteSelectNoteTypeListener{
        void onCompleteSelection(int selectedType);
    }

    public void setOnCompleteSelectNoteTypeListener(OnCompleteSelectNoteTypeListener listener){
        mCompleteListener = listener;
    }

    public AnnotationSelectDialog(Context context){
        mContext = context;
    }

    /**
     * The layout fields are reassigned on every call, so after repeated calls they refer to the
     * newest dialog's views.
     */
    public void show(){
        if (mContext != null) {
            final Dialog selectNoteDialog = new Dialog(mContext);
            selectNoteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            selectNoteDialog.setContentView(R.layout.annotation);

            highLightLayout = (LinearLayout)selectNoteDialog.findViewById(R.id.highlight_layout);

            highLightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highLightLayout.setBackgroundColor(Color.GRAY);
                    // The dialog is cancelled before the listener runs, so anything the listener
                    // opens appears after this dialog is dismissed.
                    selectNoteDialog.cancel();
                    onAnnotationSelected(MENUITEM_HIGHLIGHT);
                }
            });

            textNoteLayout = (LinearLayout)selectNoteDialog.findViewById(R.id.textnote_layout);

            textNoteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textNoteLayout.setBackgroundColor(Color.GRAY);
                    selectNoteDialog.cancel();
                    onAnnotationSelected(MENUITEM_TEXTNODE);
                }
            });

                selectNoteDialog.show();
            }
    }

    /**
     * Passes on only the three known ids. Any other id, or a missing listener, is silently
     * ignored.
     */
    private void onAnnotationSelected(int id){
        if (mCompleteListener != null){
            switch (id){
                case MENUITEM_HIGHLIGHT:
                    mCompleteListener.onCompleteSelection(MENUITEM_HIGHLIGHT);
                    break;
                case MENUITEM_TEXTNODE:
                    mCompleteListener.onCompleteSelection(MENUITEM_TEXTNODE);
                    break;
                case CANCEL_COMMAND:
                    mCompleteListener.onCompleteSelection(CANCEL_COMMAND);
                    break;
            }
        }
    }
}
