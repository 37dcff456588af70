/*
 * Lists a book's bookmarks and toggles them. Each row looks up its bookmark's table-of-contents
 * entry for the title and shows the stored percentage. bookmark either removes a bookmark on the
 * same estimated page of the chapter, or adds a new one, keeping the shared list sorted by TOC
 * index and then by percentage.
 */
package com.sytarix.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytarix.book.BookChapter;
import com.sytarix.book.BookMeta;
import com.sytarix.book.BookToc;
import com.sytarix.komo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BookMarkAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * The caller's list is held directly, so changes made by bookmark are visible through
	 * getArrBookmarks.
	 */
	private ArrayList<Bookmark> arrBookmarks;
	private ArrayList<BookToc> arrTocs;
	private List<BookChapter> arrChapters;
	private BookMeta bookMetaData;
	
	public ArrayList<Bookmark> getArrBookmarks() {
		return arrBookmarks;
	}

	public BookMarkAdapter(Context _mContext, ArrayList<Bookmark> _arrBookmarks, ArrayList<BookToc> _arrTocs, List<BookChapter> _arrChapters, BookMeta _bookMeta) {
		arrBookmarks = _arrBookmarks;
		arrTocs = _arrTocs;
		arrChapters = _arrChapters;
		bookMetaData = _bookMeta;
		inflater = LayoutInflater.from(_mContext);
	}

	@Override
	public int getCount() {
		return arrBookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return arrBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the row's two text views in the row tag, so recycled rows skip findViewById.
	 */
	private static class ViewBookMark {
		TextView tv_chaptername;
		TextView tv_pagenum;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewBookMark holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reader_view_bookmark_item, null);
			holder = new ViewBookMark();
			convertView.setTag(holder);

			holder.tv_chaptername = (TextView) convertView.findViewById(R.id.tv_chaptername);
			holder.tv_pagenum     = (TextView) convertView.findViewById(R.id.tv_chappagenum);
		} else {
			holder = (ViewBookMark) convertView.getTag();
		}

		Bookmark entry = arrBookmarks.get(position);
		if (holder != null) {
			BookToc toc = arrTocs.get(entry.getTocIndex());
			holder.tv_chaptername.setText(toc.getName().trim());
			float viewPage = 0;
			// TOC entries with chapter index -1 always show 0.0%. Values above 1 clamp to 100%,
			// and one decimal is kept, so 0.4567 shows 45.7%.
			if (toc.getChapterIndex() != -1) {
				viewPage = entry.getPercentage();
			}
			if (viewPage > 1) {
				viewPage = 1;
			}
			DecimalFormat df = new DecimalFormat("#0.0");
			holder.tv_pagenum.setText(df.format(100 * viewPage) + "%");
		}
		return convertView;
	}

	public void bookmark(int chapterIndex, float percentage, int estimatePosition, int chapterTotalPage, int chapterWords) {		
		for (int i = 0; i < arrBookmarks.size(); i++) {
			Bookmark bm = arrBookmarks.get(i);
			BookToc toc = arrTocs.get(bm.getTocIndex());
			
			int bmPage = 0;
			int newBmPage = 0;
			
			// Pages use integer division before rounding: position 1200 in a 10-page, 5000-word
			// chapter gives 12000/5000 = 2. With zero words both pages stay 0, so any bookmark in
			// that chapter matches.
			if(chapterWords>0){
				bmPage = Math.round(bm.getPositionInChapter() * chapterTotalPage / chapterWords);
				newBmPage = Math.round(estimatePosition * chapterTotalPage / chapterWords);
			}
			if (toc.getChapterIndex() == chapterIndex && bmPage==newBmPage) {
				// A match toggles the bookmark off; returning right after the removal keeps the
				// loop index valid.
				arrBookmarks.remove(i);
				return;
			}
		}
		// Scanning from the end attaches the bookmark to the last TOC entry of that chapter; if no
		// entry maps to the chapter, nothing is added.
		for (int i = arrTocs.size() - 1; i >= 0; i--) {
			BookToc toc = arrTocs.get(i);
			if (toc.getChapterIndex() == chapterIndex) {				
				Bookmark bookmark = new Bookmark(i, percentage, estimatePosition);
				arrBookmarks.add(bookmark);
				
				// sorting bookmarks
				int j = arrBookmarks.size() - 1;
				// One insertion-sort pass shifts larger entries right; the result is fully ordered
				// only if the list was already sorted.
				while (j > 0 && (arrBookmarks.get(j - 1).getTocIndex() > bookmark.getTocIndex() 
								|| (arrBookmarks.get(j - 1).getTocIndex() == bookmark.getTocIndex() && arrBookmarks.get(j - 1).getPercentage() > bookmark.getPercentage()))) {
					arrBookmarks.set(j, arrBookmarks.get(j - 1));
					j--;
				}
				
				arrBookmarks.set(j, bookmark);
				return;
			}
		}
	}
}
