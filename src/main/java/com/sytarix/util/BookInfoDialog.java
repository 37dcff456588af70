/*
 * Shows a cancelable dialog describing one book. show fills in the name, category and author and
 * starts an asynchronous cover download. For a borrowed, rented or given book it inflates a
 * matching status panel into a hidden frame and reveals it with a status icon. Each call inflates
 * a fresh content view and replaces the dialog's content.
 */
package com.sytarix.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarix.book.BookDetail;
import com.sytarix.komo.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BookInfoDialog extends Dialog {
	/**
	 * Holds the cover download started by the latest show call; each call replaces it with a new
	 * task.
	 */
	private DownloadImageTask task; 

	public BookInfoDialog(Context context) {
		super(context, R.style.TransparentDialog);	
	}
	
	@SuppressWarnings("deprecation")
	public void show(BookDetail epub){
		View contentView = LayoutInflater.from(getContext()).inflate(R.layout.layout_book_info_dialog, null);
		TextView tvBookName = (TextView) contentView.findViewById(R.id.bookNameInfo);
		TextView tvSubject = (TextView) contentView.findViewById(R.id.subjectInfo);
		TextView tvCreator = (TextView) contentView.findViewById(R.id.creatorInfo);
		ImageView imgCover = (ImageView) contentView.findViewById(R.id.imgCover);
		ImageView imgStatus = (ImageView) contentView.findViewById(R.id.imgStatus);
		
		tvBookName.setText(epub.getName());
		tvSubject.setText(epub.getCategory());
		tvCreator.setText(epub.getAuthor());
		
		// The launcher icon stays until the task delivers an image; the task also receives the
		// store default cover drawable.
		imgCover.setImageResource(R.drawable.ic_launcher);
		task = new DownloadImageTask(imgCover, getContext(), getContext().getResources().getDrawable(R.drawable.store_cover_default), false);
		task.execute(epub.getFixedUrl());
		
		View storeView = null;
		// The fixed pattern and Locale.US give day/month/year on every device, but the device time
		// zone still applies, so an instant just after midnight UTC can show the previous day west
		// of UTC.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		if(epub.getBookState() == BookDetail.BookState.BOOK_BORROW) {
			storeView = inflater.inflate(R.layout.layout_bookstatus_borrow, null);
			TextView tvBorrowDate = (TextView) storeView.findViewById(R.id.borrowStartDate);
			TextView tvBorrowFrom = (TextView) storeView.findViewById(R.id.borrowFrom);
			tvBorrowDate.setText(formatter.format(new Date(epub.getAvailFrom())));
			tvBorrowFrom.setText(epub.getFromUser());
			imgStatus.setImageResource(R.drawable.icon_borrow_rounded);
		} else if(epub.getBookState() == BookDetail.BookState.BOOK_RENT) {
			storeView = inflater.inflate(R.layout.layout_bookstatus_rent, null);
			TextView tvRentDate = (TextView) storeView.findViewById(R.id.rentStartDate);
			TextView tvRentTotalDays = (TextView) storeView.findViewById(R.id.rentDays);
			TextView tvRentRemainingDays = (TextView) storeView.findViewById(R.id.rentRemainingDays);
			// Total days truncate while remaining days round up: a 7.5-day span shows 7, and 2.1
			// days left shows 3. Once the end has passed by less than a day, ceil gives -0.0 and
			// the cast shows 0.
			long totalTime = epub.getAvailTo() - epub.getAvailFrom();
			long remainingTime = epub.getAvailTo() - System.currentTimeMillis();
			tvRentDate.setText(formatter.format(new Date(epub.getAvailFrom())));
			tvRentTotalDays.setText(Integer.toString((int)(totalTime / DateUtils.DAY_IN_MILLIS)));
			tvRentRemainingDays.setText(Integer.toString((int) Math.ceil(remainingTime / (double)DateUtils.DAY_IN_MILLIS)));
			imgStatus.setImageResource(R.drawable.icon_rent_rounded);
		} else if(epub.getBookState() == BookDetail.BookState.BOOK_GIVEN) {
			storeView = inflater.inflate(R.layout.layout_bookstatus_gift, null);
			TextView tvGiveDate = (TextView) storeView.findViewById(R.id.giveDate);
			TextView tvGiftFrom = (TextView) storeView.findViewById(R.id.giftFrom);
			tvGiveDate.setText(formatter.format(new Date(epub.getAvailFrom())));
			tvGiftFrom.setText(epub.getFromUser());
			// An empty sender falls back to a fixed name; getFromUser must not be null here, or
			// equals throws.
			if(epub.getFromUser().equals("")) {
				tvGiftFrom.setText("KOMO");
			}
			imgStatus.setImageResource(R.drawable.icon_gift_rounded);
		}
		
		if(epub.hasLetter()) {
			TextView tvMessage = (TextView) contentView.findViewById(R.id.tvMessage);
			// Html markup makes the label bold and underlined and the message italic; an empty
			// message is replaced by a fixed default text.
			String message = "<b><u>" + getContext().getResources().getString(R.string.text_message) + "</u></b> <i>" + (epub.getMessage().equals("") ? "Không có lời nhắn" : epub.getMessage()) + "</i>";
			tvMessage.setText(Html.fromHtml(message));
			tvMessage.setVisibility(View.VISIBLE);
		}
		
		// Books in any other state leave storeView null, so the status frame and icon keep their
		// layout defaults.
		if(storeView != null) {
			FrameLayout bookStatusView = (FrameLayout) contentView.findViewById(R.id.layoutBookStatus);
			bookStatusView.setVisibility(View.VISIBLE);
			bookStatusView.addView(storeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			imgStatus.setVisibility(View.VISIBLE);
		}
		
		// The content is set only after every field is filled; back or a touch outside dismisses
		// the dialog.
		setContentView(contentView);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		show();
	}
}
