/*
 * Builds the store's book page from a cover flow of neighbouring books; selecting a cover shows
 * the list's own data at once and starts a LoadDetail request for the rest. When the detail
 * arrives, showDetail fills in links, description, reviews and rating rows, then showButtons wires
 * the buy, rent and package actions. mBook is the shared marker of which book is current: replies
 * and refreshes for any other book are ignored. setData may arrive before or after onCreateView,
 * and whichever comes second calls bindList.
 */
package com.sytarix.fragment.store;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import asia.solution.online.fancycoverflow.CustomFancyCoverFlow;

import com.sytarix.adapter.store.FancyCoverBookAdapter;
import com.sytarix.adapter.store.ReaderCommentItem;
import com.sytarix.book.AppManager;
import com.sytarix.fragment.BaseFragment;
import com.sytarix.fragment.store.component.BuyEbook;
import com.sytarix.fragment.store.component.DownloadFreeOrSubscriberEbook;
import com.sytarix.fragment.store.component.RechargeWrapper;
import com.sytarix.fragment.store.component.RegSubscriberPopup;
import com.sytarix.fragment.store.component.RentBookPopup;
import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BookLibraryNewActivity;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.SessionInfo;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.model.store.BookDetailModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.BookDescriptionExpanableTextView;
import com.sytarix.util.RequestParam;
import com.whinc.widget.ratingbar.RatingBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Book page of the store: the neighbouring books in a cover flow, and for the selected one its
 * description, authors, publishers, reviews, ratings and the buy, rent and package buttons.
 * setContext must be called before setData.
 */
public class StoreDetailFragment extends BaseFragment {
    /**
     * Source of strings, new views and dialogs; it stays null until setContext is called.
     */
    BookStoreActivity mParent;

    /**
     * The book currently shown. showBook replaces it, and LoadDetail compares its id against this
     * to drop stale replies.
     */
    BookInfoModel mBook;
    /**
     * Detail of mBook, null while it is loading. The register callback compares identity with it
     * to tell whether the page still shows the same book.
     */
    BookDetailModel mDetail;
    List<BookInfoModel> mList;
    AppManager.URLs mUrl;
    /**
     * Last server page already loaded into mList, handed to the adapter so paging continues after
     * it.
     */
    int mPage;
    List<RequestParam> mParams;

    FancyCoverBookAdapter mAdapter;
    CustomFancyCoverFlow fancyCoverFlow;
    TextView txtBookName, txtAuthors, txtPublishers, txtPrice, txtPriceOld, txtExpandDescription;
    BookDescriptionExpanableTextView txtDescription;
    LinearLayout layoutButtons, layoutKomoReview, layoutExpertReview, layoutRating, layoutRatingBars, layoutReaderReview, layoutReaderComments;
    TextView txtKomoReview, txtExpertReview, txtRatingAverage, txtRatingTotal;
    RatingBar rateBook;
    Button btnBuy, btnRent, btnSubscriber;

    public void setContext(BookStoreActivity context) {
        mParent = context;
    }

    /**
     * Shows book in the cover flow of loadedList; further neighbours are paged from url with
     * params, after currentServerPage. Before the view exists the data waits for onCreateView.
     */
    public void setData(BookInfoModel book, List<BookInfoModel> loadedList, AppManager.URLs url, int currentServerPage, List<RequestParam> params) {
        mBook = book;
        mList = loadedList;
        mUrl = url;
        mPage = currentServerPage;
        // A null parameter list is replaced with an empty one so the adapter always gets a list.
        mParams = params != null ? params : new ArrayList<RequestParam>();
        // fancyCoverFlow is set only in onCreateView, so a non-null value means the views exist
        // and can be bound now.
        if (fancyCoverFlow != null)
            bindList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_store_detail_fragment, container, false);
        fancyCoverFlow = (CustomFancyCoverFlow) view.findViewById(R.id.fancyCoverFlow);
        txtBookName = (TextView) view.findViewById(R.id.txtBookName);
        txtAuthors = (TextView) view.findViewById(R.id.txtAuthors);
        txtPublishers = (TextView) view.findViewById(R.id.txtPublishers);
        txtPrice = (TextView) view.findViewById(R.id.txtPrice);
        txtPriceOld = (TextView) view.findViewById(R.id.txtPriceOld);
        txtDescription = (BookDescriptionExpanableTextView) view.findViewById(R.id.txtDescription);
        txtExpandDescription = (TextView) view.findViewById(R.id.txtExpandDescription);
        layoutButtons = (LinearLayout) view.findViewById(R.id.layoutButtons);
        btnBuy = (Button) view.findViewById(R.id.btnBuy);
        btnRent = (Button) view.findViewById(R.id.btnRent);
        btnSubscriber = (Button) view.findViewById(R.id.btnSubscriber);
        layoutKomoReview = (LinearLayout) view.findViewById(R.id.layoutKomoReview);
        txtKomoReview = (TextView) view.findViewById(R.id.txtKomoReview);
        layoutExpertReview = (LinearLayout) view.findViewById(R.id.layoutExpertReview);
        txtExpertReview = (TextView) view.findViewById(R.id.txtExpertReview);
        layoutRating = (LinearLayout) view.findViewById(R.id.layoutRating);
        txtRatingAverage = (TextView) view.findViewById(R.id.txtRatingAverage);
        txtRatingTotal = (TextView) view.findViewById(R.id.txtRatingTotal);
        rateBook = (RatingBar) view.findViewById(R.id.rateBook);
        layoutReaderReview = (LinearLayout) view.findViewById(R.id.layoutReaderReview);
        layoutReaderComments = (LinearLayout) view.findViewById(R.id.layoutReaderComments);
        layoutRatingBars = (LinearLayout) view.findViewById(R.id.layoutRatingBars);

        // The rating bar only displays the average; all input on it is turned off.
        rateBook.setClickable(false);
        rateBook.setClickRating(false);
        rateBook.setTouchRating(false);
        txtPriceOld.setPaintFlags(txtPriceOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // LinkMovementMethod is what lets the ClickableSpans built in showLinks receive taps.
        txtAuthors.setMovementMethod(LinkMovementMethod.getInstance());
        txtPublishers.setMovementMethod(LinkMovementMethod.getInstance());

        View.OnClickListener expandClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling happens only when the description is long enough to be folded.
                if (txtDescription.needExpand()) {
                    txtDescription.setTrim(!txtDescription.getTrim());
                    refreshExpandLabel();
                }
            }
        };
        txtDescription.setOnClickListener(expandClick);
        txtExpandDescription.setOnClickListener(expandClick);

        // Selection events arrive only after a fling settles, so a detail request is not started
        // for every cover passed.
        fancyCoverFlow.setCallbackDuringFling(false);
        fancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The next page of neighbours is asked for when the second last cover is reached.
                if (position >= mAdapter.getCount() - 2)
                    mAdapter.loadNextPage();
                BookInfoModel selected = mAdapter.getItem(position);
                // Items that are not books, or the book already shown (compared by identity), keep
                // the current page unchanged.
                if (selected != mBook && BookInfoModel.TYPE_BOOK.equals(selected.object_type))
                    showBook(selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The data came before the view, so binding happens here instead.
        if (mList != null)
            bindList();
        return view;
    }

    private void bindList() {
        mAdapter = new FancyCoverBookAdapter(mParent, mUrl, mParams, mPage, mList);
        // When the list's own source runs dry, the neighbours go on with the book's category.
        mAdapter.setAlternativeSource(AppManager.URLs.STORE_BOOK_BY_CATEGORY, RequestParam.build("id", mBook.category_id));
        fancyCoverFlow.setAdapter(mAdapter);
        // indexOf gives -1 when the book is not in the list; the selection then falls back to the
        // first cover.
        fancyCoverFlow.setSelection(Math.max(0, mList.indexOf(mBook)));
        // Called directly because the selection listener skips the item equal to mBook, so it
        // would not show the initial book.
        showBook(mBook);
    }

    /**
     * Shows what the list already knows of the book at once; the rest follows from the detail
     * request.
     */
    private void showBook(BookInfoModel book) {
        mBook = book;
        // Clearing the detail means a pending register callback for the previous book no longer
        // matches.
        mDetail = null;
        txtBookName.setText(book.name);
        mParent.setHeaderText(book.name);
        txtPrice.setText(book.getPrice(mParent));
        txtPriceOld.setText(book.getPriceOld(mParent));
        // The old price shows only when it is higher than the current one; an empty or unparseable
        // old price counts as 0 and stays hidden.
        txtPriceOld.setVisibility(toNumber(book.price_old) > book.getPriceNumber() ? View.VISIBLE : View.GONE);
        txtAuthors.setVisibility(View.GONE);
        txtPublishers.setVisibility(View.GONE);
        txtDescription.setText("");
        txtExpandDescription.setVisibility(View.GONE);
        // These sections stay hidden until showDetail decides what the new book has.
        layoutButtons.setVisibility(View.GONE);
        layoutKomoReview.setVisibility(View.GONE);
        layoutExpertReview.setVisibility(View.GONE);
        layoutRating.setVisibility(View.GONE);
        layoutReaderReview.setVisibility(View.GONE);
        // A new request is started for each book shown; earlier requests still finish but are
        // dropped in onPostExecute.
        new LoadDetail(book.id).execute();
    }

    private void showDetail(BookDetailModel detail) {
        mDetail = detail;
        showLinks(txtAuthors, R.string.store_detail_authors_label, detail.authors, detail.author_ids,
                AppManager.URLs.STORE_BOOK_AUTHOR, BookCategoryModel.CategoryLoadType.BY_AUTHOR);
        showLinks(txtPublishers, R.string.store_detail_publishers_label, detail.publishers, detail.publisher_ids,
                AppManager.URLs.STORE_BOOK_PUBLISHER, BookCategoryModel.CategoryLoadType.BY_PUBLISHER);

        // Every new description starts folded.
        txtDescription.setTrim(true);
        txtDescription.setText(Html.fromHtml(detail.description));
        refreshExpandLabel();

        showReview(layoutKomoReview, txtKomoReview, detail.komo_review);
        showReview(layoutExpertReview, txtExpertReview, detail.expert_review);

        if (detail.comment_rating != null) {
            BookDetailModel.CommentRating rating = detail.comment_rating;
            // The total is each bar's maximum. For example, a total of 20 with rating_5 of "12"
            // fills the top bar to 60%.
            int total = (int) toNumber(rating.total);
            // Rows are built from 5 stars down to 1.
            String[] counts = {rating.rating_5, rating.rating_4, rating.rating_3, rating.rating_2, rating.rating_1};
            // Rows from the previous book are removed before the new ones are added.
            layoutRatingBars.removeAllViews();
            for (int i = 0; i < 5; i++) {
                // label, share of all ratings, count
                LinearLayout row = new LinearLayout(mParent);
                row.setGravity(Gravity.CENTER_VERTICAL);
                TextView star = new TextView(mParent);
                star.setText(String.valueOf(5 - i));
                ProgressBar bar = new ProgressBar(mParent, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(total);
                bar.setProgress((int) toNumber(counts[i]));
                TextView count = new TextView(mParent);
                count.setText(counts[i]);
                row.addView(star);
                // Zero width with weight 1 lets the bar take whatever width the label and count
                // leave.
                row.addView(bar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(count);
                layoutRatingBars.addView(row);
            }
            txtRatingAverage.setText(rating.rating);
            // The average is rounded to whole stars; for example, "3.6" shows 4.
            rateBook.setCount(Math.round((float) toNumber(rating.rating)));
            txtRatingTotal.setText(String.format(mParent.getString(R.string.store_detail_rating_total), rating.total));
            layoutRating.setVisibility(View.VISIBLE);
        }

        // Cleared even when the new book has no comments, so the previous book's comments never
        // remain.
        layoutReaderComments.removeAllViews();
        if (detail.reader_review != null && detail.reader_review.size() > 0) {
            for (int i = 0; i < detail.reader_review.size(); i++) {
                ReaderCommentItem item = new ReaderCommentItem(mParent);
                item.setData(detail.reader_review.get(i));
                layoutReaderComments.addView(item);
            }
            layoutReaderReview.setVisibility(View.VISIBLE);
        }

        showButtons();
    }

    /**
     * A free book has only the download button. A paid one has buy, rent when it has a rent
     * price, and for a package book ("P") the package button: read for an active subscriber,
     * otherwise register.
     */
    private void showButtons() {
        final BookDetailModel book = mDetail;
        boolean free = book.getPriceNumber() == 0;
        // Computed once when the buttons are built, and the subscriber button's listener keeps
        // using this value. That is why the register callback rebuilds the buttons.
        final boolean activeSubscriber = SessionInfo.isLoggedIn(mParent) && SessionInfo.accountInfo != null
                && SessionInfo.accountInfo.isSubscriber() && !SessionInfo.accountInfo.isSubscriberExpired();

        btnBuy.setText(free ? mParent.getString(R.string.store_detail_button_free_label)
                : String.format(mParent.getString(R.string.store_detail_button_buy_label), book.getPrice(mParent)));
        btnRent.setText(book.getRentButtonLabel(mParent));
        btnRent.setVisibility(!free && toNumber(book.price_rent) > 0 ? View.VISIBLE : View.GONE);
        btnSubscriber.setText(activeSubscriber ? R.string.store_detail_button_subscriber_read_label : R.string.store_detail_button_subscriber_register_label);
        btnSubscriber.setVisibility(!free && "P".equals(book.type) ? View.VISIBLE : View.GONE);

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The price is checked again at click time to choose between the free download and
                // the purchase.
                if (book.getPriceNumber() == 0)
                    new DownloadFreeOrSubscriberEbook(mParent, StoreDetailFragment.this, book.id, book.name).execute(bookAcquired, null);
                else
                    new BuyEbook(mParent, StoreDetailFragment.this, book).execute(bookAcquired, null, recharge(btnBuy), false);
            }
        });
        btnRent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RentBookPopup(mParent, StoreDetailFragment.this, book).startRent(bookAcquired, null, recharge(btnRent));
            }
        });
        btnSubscriber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activeSubscriber)
                    new DownloadFreeOrSubscriberEbook(mParent, StoreDetailFragment.this, book.id, book.name).execute(bookAcquired, null);
                else
                    new RegSubscriberPopup(mParent, StoreDetailFragment.this).startRegister(new Runnable() {
                        @Override
                        public void run() {
                            // The buttons are rebuilt only if the page still shows the same detail
                            // object as when registration began.
                            if (mDetail == book)
                                showButtons();
                        }
                    }, recharge(btnSubscriber));
            }
        });
        // Shown only now, so the buttons never appear before the detail is known.
        layoutButtons.setVisibility(View.VISIBLE);
    }

    /**
     * The book is now in the user's library: the library reloads its list and its tab is shown.
     */
    Runnable bookAcquired = new Runnable() {
        @Override
        public void run() {
            // A static flag for the library screen; this code only sets it.
            BookLibraryNewActivity.needRefreshBookList = true;
            // Switches to tab 1 only when the tab activity exists.
            if (BaseActivity.mTabActivity != null)
                BaseActivity.mTabActivity.mTabHost.setCurrentTab(1);
        }
    };

    /**
     * Tells of the low balance and offers a recharge; after a recharge the button is pressed
     * again.
     */
    private Runnable recharge(final Button retry) {
        return new Runnable() {
            @Override
            public void run() {
                // The message includes the balance currently held in the session's account info.
                String message = String.format(mParent.getString(R.string.book_detail_buy_rent_not_enough_balance_message),
                        SessionInfo.accountInfo.getBalance());
                mParent.showAlertDlg(message, new Runnable() {
                    @Override
                    public void run() {
                        RechargeWrapper charger = new RechargeWrapper(mParent);
                        charger.setHandler(new Runnable() {
                            @Override
                            public void run() {
                                // Clicking the same button again reruns its buy, rent or register
                                // flow after the recharge handler fires.
                                retry.performClick();
                            }
                        }, null, null);
                        charger.execute();
                    }
                }, null, mParent.getString(R.string.lblOkButton), mParent.getString(R.string.lblCancelButton), false);
            }
        };
    }

    /**
     * names and ids are comma separated lists in the same order; each name opens the books of its
     * author or publisher.
     */
    private void showLinks(TextView view, int labelId, String names, String ids, final AppManager.URLs url,
                           final BookCategoryModel.CategoryLoadType loadType) {
        if (TextUtils.isEmpty(names)) {
            view.setVisibility(View.GONE);
            return;
        }
        // Names and ids are paired by position. For example, "A, B" with "12,34" makes A open id
        // 12 and B open id 34; names beyond the end of the id list stay plain text.
        String[] nameList = names.split(",");
        String[] idList = ids == null ? new String[0] : ids.split(",");
        SpannableStringBuilder text = new SpannableStringBuilder(mParent.getString(labelId));
        for (int i = 0; i < nameList.length; i++) {
            if (i > 0)
                text.append(", ");
            final String name = nameList[i].trim();
            int start = text.length();
            text.append(name);
            if (i < idList.length) {
                final String id = idList[i].trim();
                // The span covers only the name, not the ", " separator before it.
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mParent.showBookListCategory(url, RequestParam.build("id", id), BookInfoModel.ViewMode.MODE_GRID,
                                true, name, id, loadType);
                    }
                }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    private void showReview(View layout, TextView view, String review) {
        if (TextUtils.isEmpty(review)) {
            layout.setVisibility(View.GONE);
        } else {
            view.setText(Html.fromHtml(review));
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void refreshExpandLabel() {
        txtExpandDescription.setVisibility(txtDescription.needExpand() ? View.VISIBLE : View.GONE);
        // The label reads "read more" while the text is folded and "read less" while it is
        // unfolded.
        txtExpandDescription.setText(txtDescription.getTrim() ? R.string.store_detail_read_more : R.string.store_detail_read_less);
    }

    /**
     * 0 for an empty or unparseable value.
     */
    private static double toNumber(String value) {
        try {
            // parseDouble throws on both null and malformed text, and both cases return 0.
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Puts the selected book's name in the header and makes the header's back button leave this
     * page.
     */
    public void resetTextTitle() {
        if (mBook != null)
            mParent.setHeaderText(mBook.name);
        // The back button's listener is set again here so that it leaves this page.
        mParent.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.onBackPressed();
            }
        });
    }

    /**
     * While this page is shown, back first folds an unfolded description. Returns true when it
     * took the key.
     */
    public boolean onKeyPressBack() {
        // The txtDescription check covers a key press that arrives before the view exists.
        if (isVisible() && txtDescription != null && !txtDescription.getTrim()) {
            txtDescription.setTrim(true);
            refreshExpandLabel();
            return true;
        }
        return false;
    }

    /**
     * Loads the detail of one book; a result for a book no longer selected is dropped.
     */
    private class LoadDetail extends AsyncTask<Object, Object, List<BookDetailModel>> {
        String bookId;

        LoadDetail(String bookId) {
            this.bookId = bookId;
        }

        @Override
        protected void onPreExecute() {
            // A spinner is shown for each request that is started.
            showSpinner();
        }

        @Override
        protected List<BookDetailModel> doInBackground(Object... params) {
            return new BookDetailModel().loadData(RequestParam.build("id", bookId), BookDetailModel.class);
        }

        @Override
        protected void onPostExecute(List<BookDetailModel> result) {
            // A stale reply returns before dismissing the spinner, leaving it up for the request
            // of the book now shown.
            if (mBook == null || !bookId.equals(mBook.id))
                return;
            dismissSpinner();
            // On a null or empty reply the toast is shown and the buttons stay hidden.
            if (result != null && result.size() > 0)
                showDetail(result.get(0));
            else
                Toast.makeText(mParent, R.string.store_detail_error_loading, Toast.LENGTH_SHORT).show();
        }
    }
}
