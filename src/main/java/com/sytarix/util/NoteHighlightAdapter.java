/*
 * Feeds a list of INoteHighlight entries to a list view, one row per entry showing the highlighted
 * text and the reader's note. Both are tinted with the background colour that BookMetadataManager
 * returns for the entry's highlight type. getView builds each row, addQuoteToText cuts a long note
 * to two lines once layout has run, and buildBackgroundColorSpan applies the colour.
 */
package com.sytarix.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.book.BookMetadataManager;
import com.sytarix.komo.R;

import java.util.List;

public class NoteHighlightAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater	inflater;
	/**
	 * Holds the caller's list itself, not a copy.
	 */
	private List<INoteHighlight> arrNoteHighlights;

	public NoteHighlightAdapter(Context context, List<INoteHighlight> notes) {

		super();
		this.mContext = context;
		this.arrNoteHighlights =notes;
		this.inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return this.arrNoteHighlights.size();
	}

	@Override
	public Object getItem(int item) {
		return this.arrNoteHighlights.get(item);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	private static class ViewNote {

		TextView tv_notecontent;
		TextView tv_notepagenum;
		TextView tv_notetext;
		RelativeLayout layoutNoteItem;

	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewgroup) {

		INoteHighlight entry = arrNoteHighlights.get(i);

		// Inflates a fresh row on every call and ignores convertView, so rows are never reused and
		// each one gets a new holder.
		convertView = inflater.inflate(com.sytarix.komo.R.layout.reader_view_note_item, null);

		ViewNote holder = new ViewNote();

		convertView.setTag(holder);

		holder.tv_notecontent = (TextView) convertView.findViewById(com.sytarix.komo.R.id.tv_notecontent);
		holder.tv_notepagenum = (TextView) convertView.findViewById(com.sytarix.komo.R.id.tv_notepagenum);
		holder.tv_notetext = (TextView) convertView.findViewById(com.sytarix.komo.R.id.tv_notetext);
		holder.layoutNoteItem = (RelativeLayout) convertView.findViewById(R.id.layout_note_item);

		if (holder != null) {
			String content = entry.getInputContent();
			String text = entry.getHighlightText();
			int color = BookMetadataManager.getNoteHighLightBgColor(entry.getHlType());
			holder.tv_notecontent.setText(content);
			// An empty note hides its view. Otherwise the note is wrapped in quotes and limited to
			// two lines by addQuoteToText.
			if (content.isEmpty()) {
				holder.tv_notecontent.setVisibility(View.GONE);
			} else {
				holder.tv_notecontent.setText("\"" + content + "\"");
				addQuoteToText(holder.tv_notecontent, 2, color);
			}
			holder.tv_notepagenum.setText("");

			SpannableString spannableString = new SpannableString(text);
			// The search string equals the text, so the whole text is tinted from index 0.
			spannableString = buildBackgroundColorSpan(spannableString, text, text, color);
			holder.tv_notetext.setText(spannableString);
		}
		return convertView;
	}
	
	
	/**
	 * Saves the original text as the tag the first time only. Line counts are known only after
	 * layout, so the work waits for the next global layout; the listener removes itself so it runs
	 * just once.
	 */
	public void addQuoteToText(final TextView tv, final int maxLine, final int color) {
		if (tv.getTag() == null) {
			tv.setTag(tv.getText());
		}
		ViewTreeObserver vto = tv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {

				ViewTreeObserver obs = tv.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
				String addedStrChapterTag = "...\"";
				
				if (tv.getLineCount() > maxLine) {
					int lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
					String text = tv.getText().subSequence(0, lineEndIndex - addedStrChapterTag.length()) + " "
							+ addedStrChapterTag;
					SpannableString spannableString = new SpannableString(text);
					spannableString = buildBackgroundColorSpan(spannableString, text, text, color);
					tv.setText(spannableString);
				} else {
					String text = "" + tv.getText();
					SpannableString spannableString = new SpannableString(text);
					spannableString = buildBackgroundColorSpan(spannableString, text, text, color);
					tv.setText(spannableString);
				}

			}
		});
	}
	
	/**
	 * Tints the first case-insensitive match of string_shouldUnderline inside string_Process. If
	 * there is no match, indexOf gives -1, setSpan throws, and the catch returns the string
	 * without a span.
	 */
	public SpannableString buildBackgroundColorSpan(SpannableString spannableString, String string_Process, String string_shouldUnderline,
			int color) {
		
		int i_startIndex = string_Process.toUpperCase().indexOf(string_shouldUnderline.toUpperCase());

		try {
			spannableString.setSpan(new BackgroundColorSpan(color), i_startIndex, i_startIndex
					+ string_shouldUnderline.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception exceptBKSpan) {
		}

		return spannableString;
	}
}
