/*
 * Displays its text cut to trimLength characters, ending at the last space and followed by "...",
 * until setTrim(false) shows the full text. Every setText call stores the original, computes the
 * trimmed version, and displays one of the two. Switching the mode also replaces the layout params
 * with wrap_content LinearLayout params, adding a bottom margin only when expanded. needExpand
 * lets callers know whether trimming actually shortened anything.
 */
package com.sytarix.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytarix.komo.R;

public class BookDescriptionExpanableTextView extends AppCompatTextView {
    private TextView.BufferType bufferType;
    private boolean trim = true;
    private CharSequence originalText;
    private CharSequence trimmedText;
    private int trimLength;
    private static final String ELLIPSIS = "...";
    /**
     * Starts at 200 but the constructor overwrites it with the
     * book_store_detail_description_shorten_length resource value.
     */
    private int max_shore_length = 200;
    public BookDescriptionExpanableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        max_shore_length = this.getResources().getInteger(R.integer.book_store_detail_description_shorten_length);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BookDescriptionExpanableTextView);
        // trimLength comes from the trimLength attribute. It defaults to the
        // book_store_detail_description_shorten_length integer.
        trimLength = typedArray.getInt(R.styleable.BookDescriptionExpanableTextView_trimLength, max_shore_length);
        typedArray.recycle();
    }

    public BookDescriptionExpanableTextView(Context context){
        this(context, null);
        max_shore_length = this.getResources().getInteger(R.integer.book_store_detail_description_shorten_length);
    }

    public boolean getTrim() {
        return trim;
    }

    public void setTrim(boolean trim) {
        this.trim = trim;
        setText();
        requestLayout();
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
        // Layout params are replaced only when the view already has some. Each replacement is a
        // new wrap_content LinearLayout.LayoutParams, so any width, height or other margins set
        // earlier are discarded.
        if(getLayoutParams() != null) {
            if (trim == false) {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 0, 0, (int) getContext().getResources().getDimension(R.dimen.store_detail_description_margin_bottom));
                this.setLayoutParams(llp);
            } else {
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 0, 0, 0);
                this.setLayoutParams(llp);
            }
        }
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : originalText;
    }

    /**
     * TextView's other setText variants funnel into this one. The buffer type is kept so that
     * setTrim and setTrimLength can redisplay the text with the same type.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        originalText = text;
        // getTrimmedText reads the originalText field rather than its argument, so originalText
        // has to be assigned first.
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }
    /**
     * Drops the partial word after the last space, so "hello wor" becomes "hello". Text with no
     * space after index 0 comes back unchanged.
     */
    private CharSequence trimLastText(CharSequence inputText){
        String stringText = inputText.toString();
        int lastEmptyIndex = stringText.lastIndexOf(" ");
        if(lastEmptyIndex > 0){
           return stringText.substring(0, lastEmptyIndex);
        }
        return inputText;
    }
    private CharSequence getTrimmedText(CharSequence text) {
        if (originalText != null && originalText.length() > trimLength) {
            // Takes one character beyond trimLength so a word ending exactly at the limit
            // survives. With trimLength 5 and "hello world", the slice is "hello ", the last space
            // is at 5, and the display is "hello...".
            CharSequence _trimText=trimLastText( originalText.subSequence(0, trimLength + 1));

            return new SpannableStringBuilder(_trimText)
                    .append(ELLIPSIS);
        } else {
            return originalText;
        }
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    /**
     * Recomputes the trimmed text from the stored original and redisplays it in the current mode.
     */
    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        trimmedText = getTrimmedText(originalText);
        setText();
    }

    public boolean needExpand(){
        // Compares references: trimmedText is the same object as originalText when no trimming
        // happened, and a new builder otherwise.
        return trimmedText != originalText;
    }
    public int getTrimLength() {
        return trimLength;
    }
}
