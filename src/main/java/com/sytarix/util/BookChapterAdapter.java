/*
 * Supplies table-of-contents rows to a list view, one per BookToc, showing the entry's name and a
 * check mark on the entry flagged as reading. Calling notifyDataSetChanged(pageNum, chapNumber)
 * picks that entry and then redraws. The page number column is always set to an empty string.
 */
package com.sytarix.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarix.book.BookChapter;
import com.sytarix.book.BookToc;
import com.sytarix.komo.R;
import com.sytarix.komo.RenderActivity;

import java.util.ArrayList;
import java.util.List;

public class BookChapterAdapter extends BaseAdapter {
	private  LayoutInflater inflater;
	
	private  ArrayList<BookToc> arrTocs;
	private List<BookChapter> arrChapters;
	public BookChapterAdapter(Context _mContext, 
			ArrayList<BookToc> _arrTocs, List<BookChapter> _arrChapters) {	
		arrTocs = _arrTocs;
		arrChapters = _arrChapters;
		
		inflater = LayoutInflater.from(_mContext);
	}
	@Override
	public int getCount() {
		return arrTocs.size();
	}

	@Override
	public Object getItem(int position) {
		return arrTocs.get(position);
	}

	@Override
	public long getItemId(int position) 
	{		
		return position;
	}
	
	@Override
	public View getView(int idx, View row, ViewGroup parent) 
	{
		// Rows are recycled, and the holder stored in the row's tag avoids repeating the
		// findViewById calls.
		ViewChapter holder;
		if (row == null) 
		{
			row = inflater.inflate(R.layout.reader_view_chapter_item, null);
			holder = new ViewChapter();
			row.setTag(holder);
			
			holder.tv_chaptername = (TextView) row.findViewById(R.id.tv_chaptername);
			holder.tv_pagenum = (TextView) row.findViewById(R.id.tv_chappagenum);
			holder.imv_checked = (ImageView) row.findViewById(R.id.checked);
		} 
		else 
		{
			holder = (ViewChapter) row.getTag();
		}
			
		BookToc entry = arrTocs.get(idx);
		if(holder != null){
			// Reset first because a recycled row may still show the check mark from the entry it
			// displayed before.
			holder.imv_checked.setVisibility(View.INVISIBLE);
			holder.tv_chaptername.setText(entry.getName().trim());
			// An entry with chapter index -1, or one past the end of the chapter list, skips this
			// block and so never shows the check mark.
			if(entry.getChapterIndex() != -1 && arrChapters.size() > entry.getChapterIndex()){
				final BookChapter chapter = arrChapters.get(entry.getChapterIndex());
				int pageNum = chapter.getStartPageNumber() + entry.getPageInChapter();
				if (entry.isReading()) {
					RenderActivity.logStep("Toc is reading at : " + entry.getChapterIndex());
					holder.imv_checked.setVisibility(View.VISIBLE);
				}
				
				
			}
			holder.tv_pagenum.setText("");
		}

		return row;
	}
	
	private static class ViewChapter{
		TextView tv_chaptername;
		TextView tv_pagenum;
		ImageView imv_checked;
	}
	 public void notifyDataSetChanged(int pageNum, int chapNumber){
		 boolean bfound = false;
		 // Walks backwards so the first match is the last entry in that chapter starting at or
		 // before the page. With entries at pages 0 and 5 of chapter 2, pageNum 7 marks the page-5
		 // entry and pageNum 3 marks the page-0 entry. All other entries are cleared, so at most
		 // one is marked.
		 for(int i=arrTocs.size() - 1; i>=0; i--){
			 BookToc toc = arrTocs.get(i);			 
			 if(!bfound && toc.getChapterIndex() == chapNumber && toc.getPageInChapter() <= pageNum){
				 toc.setReading(true);
				 bfound = true;
			 }else{
				 toc.setReading(false);
			 }
		 }
		 super.notifyDataSetChanged();
	 }
}
