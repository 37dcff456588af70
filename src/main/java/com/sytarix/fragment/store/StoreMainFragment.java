/*
 * Builds the book store's main page as three tabs sharing one parallax scroll view. onCreateView
 * builds the home tab at once from the parent activity's mHomeModel: a banner fragment, the hot,
 * coming-soon and combo rows, a banner row, then category rows split up by two more banner rows.
 * The free and best-seller tabs get their list fragments only when first selected in btnOnClick. A
 * scroll listener asks whichever of those two is visible for its next page when the scroll view
 * reaches the bottom. setContext must be called before the view is created, since every step reads
 * mParent.
 */
package com.sytarix.fragment.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nirhart.parallaxscroll.views.ParallaxScrollView;
import com.sytarix.book.AppManager;
import com.sytarix.fragment.BaseFragment;
import com.sytarix.fragment.store.component.BannerFragment;
import com.sytarix.fragment.store.component.BookByCateFragment;
import com.sytarix.fragment.store.component.BookInfoListFragment;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.model.store.StoreHomeModel;
import com.sytarix.util.RequestParam;

import java.util.ArrayList;
import java.util.List;

public class StoreMainFragment extends BaseFragment {
	LinearLayout mLayoutHome;
	LinearLayout mLayoutFree;
	LinearLayout mLayoutBestSeller;

	LinearLayout bannerFragmentContainer;
	
	/**
	 * These stay null until their tab is first opened; the scroll listener relies on a tab's
	 * fragment existing whenever its container is visible.
	 */
	BookInfoListFragment fragmentBestSeller = null;
	BookInfoListFragment fragmentFree = null;
	
	Button
		btnHome,
		btnFree,
		btnBestSeller;
	
	ParallaxScrollView mScrollView;
	BookStoreActivity mParent;
	
	public void setContext(BookStoreActivity context) {
		mParent = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.book_store_layout_fragment_main, container, false);
		
		mScrollView = (ParallaxScrollView) view.findViewById(R.id.main_store_scrollview);
		
		mLayoutHome = (LinearLayout) view.findViewById(R.id.mLayoutHome);
		mLayoutFree = (LinearLayout) view.findViewById(R.id.mLayoutFree);
		mLayoutBestSeller = (LinearLayout) view.findViewById(R.id.mLayoutBestSeller);
		bannerFragmentContainer = (LinearLayout) view.findViewById(R.id.bannerFragmentContainer);
		
		btnHome = (Button) view.findViewById(R.id.btnHome);
		btnFree = (Button) view.findViewById(R.id.btnFree);
		btnBestSeller = (Button) view.findViewById(R.id.btnBestSeller);
		
		btnHome.setOnClickListener(btnOnClick);
		btnFree.setOnClickListener(btnOnClick);
		btnBestSeller.setOnClickListener(btnOnClick);
		
		this.bannerFragmentContainer.removeAllViewsInLayout();
		this.mParent.addFragment(R.id.bannerFragmentContainer, new BannerFragment());
		
		mScrollView.setSmoothScrollingEnabled(true);
	    mScrollView.setVerticalScrollBarEnabled(false);
	    mScrollView.setHorizontalScrollBarEnabled(false);
	    mScrollView.clearFocus();
		
	    // Each featured row is added only when its list has books, as a title bar followed by a
	    // line-mode BookInfoListFragment for that category id. The hot and combo rows get their
	    // books through setData; the coming-soon row gets none here, only its URL and request
	    // params.
	    if (mParent.mHomeModel.new_hot_list.books.size() > 0) {
		    BookInfoListFragment bookCate = new BookInfoListFragment();	
			bookCate.setContext(
					mParent,
					AppManager.URLs.STORE_BOOK_BY_CATEGORY,
					RequestParam.build("id", String.valueOf(mParent.mHomeModel.new_hot_list.cate_id)),
					BookInfoModel.ViewMode.MODE_LINE,
					false
				);
			bookCate.setData(mParent.mHomeModel.new_hot_list.books);
			mLayoutHome.addView(getCategoryTitle(mParent.mHomeModel.new_hot_list, bookCate));
			mParent.addFragmentWithWrapper(mLayoutHome, bookCate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    }
	    
	    if (mParent.mHomeModel.comming_soon_list.books.size() > 0) {
		    BookInfoListFragment bookCate = new BookInfoListFragment();	
			bookCate.setContext(
					mParent,
					AppManager.URLs.STORE_BOOK_BY_CATEGORY,
					RequestParam.build("id", String.valueOf(mParent.mHomeModel.comming_soon_list.cate_id)),
					BookInfoModel.ViewMode.MODE_LINE,
					true
				);
			
			mLayoutHome.addView(getCategoryTitle(mParent.mHomeModel.comming_soon_list, bookCate));
			mParent.addFragmentWithWrapper(mLayoutHome, bookCate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    }
	    
	    if (mParent.mHomeModel.new_combo_list.books.size() > 0) {
		    BookInfoListFragment bookCate = new BookInfoListFragment();	
			bookCate.setContext(
					mParent,
					AppManager.URLs.STORE_BOOK_BY_CATEGORY,
					RequestParam.build("id", String.valueOf(mParent.mHomeModel.new_combo_list.cate_id)),
					BookInfoModel.ViewMode.MODE_LINE,
					false
				);
			bookCate.setData(mParent.mHomeModel.new_combo_list.books);
			mLayoutHome.addView(getCategoryTitle(mParent.mHomeModel.new_combo_list, bookCate));
			mParent.addFragmentWithWrapper(mLayoutHome, bookCate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    }
	    
		// The first banner row is built from banner_1 and framed by separator lines. It has no
		// size check, so an empty banner_1 still adds the row and both separators.
		List<BookInfoModel> lstBanner1 = new ArrayList<BookInfoModel>();
		for (int i = 0; i < mParent.mHomeModel.banner_list.banner_1.size(); i++) {
			lstBanner1.add(new BookInfoModel(mParent.mHomeModel.banner_list.banner_1.get(i)));
		}
		
		mLayoutHome.addView(getSeparatorLine());
	    BookInfoListFragment banner1 = new BookInfoListFragment();
	    banner1.setContext(
				mParent,
				AppManager.URLs.STORE_BOOK_BY_CATEGORY,
				null,
				BookInfoModel.ViewMode.MODE_BANNER,
				false
			);
	    banner1.setData(lstBanner1);
	    mParent.addFragmentWithWrapper(mLayoutHome, banner1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    mLayoutHome.addView(getSeparatorLine());
		
		// Category rows are added in order, with the banner_2 row inserted before index 3, the
		// banner_3 row before index 6, and the loop stopping at index 9, so at most nine
		// categories appear. Example: 12 categories give rows 0-2, banner_2, rows 3-5, banner_3,
		// rows 6-8; 4 categories give rows 0-2, banner_2, row 3.
		for (int i = 0; i < mParent.mHomeModel.book_list.size(); i++) {
			if (i > 0 && i % 3 == 0) {
				if (i == 3) {
					List<BookInfoModel> lstBanner2 = new ArrayList<BookInfoModel>();
					for (int j = 0; j < mParent.mHomeModel.banner_list.banner_2.size(); j++) {
						lstBanner2.add(new BookInfoModel(mParent.mHomeModel.banner_list.banner_2.get(j)));
					}
					
					mLayoutHome.addView(getSeparatorLine());
				    BookInfoListFragment banner2 = new BookInfoListFragment();
				    banner2.setContext(
							mParent,
							AppManager.URLs.STORE_BOOK_BY_CATEGORY,
							null,
							BookInfoModel.ViewMode.MODE_BANNER,
							false
						);
				    banner2.setData(lstBanner2);
				    mParent.addFragmentWithWrapper(mLayoutHome, banner2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mLayoutHome.addView(getSeparatorLine());
				} else if (i == 6) {
					List<BookInfoModel> lstBanner3 = new ArrayList<BookInfoModel>();
					for (int j = 0; j < mParent.mHomeModel.banner_list.banner_3.size(); j++) {
						lstBanner3.add(new BookInfoModel(mParent.mHomeModel.banner_list.banner_3.get(j)));
					}
					
					mLayoutHome.addView(getSeparatorLine());
				    BookInfoListFragment banner3 = new BookInfoListFragment();
				    banner3.setContext(
							mParent,
							AppManager.URLs.STORE_BOOK_BY_CATEGORY,
							null,
							BookInfoModel.ViewMode.MODE_BANNER,
							false
						);
				    banner3.setData(lstBanner3);
				    mParent.addFragmentWithWrapper(mLayoutHome, banner3, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mLayoutHome.addView(getSeparatorLine());
				} else if (i == 9) {
					break;
				}
			}
			
			// Category rows get no preset books, only the URL and the category id as the request
			// parameter.
			BookInfoListFragment bookCate = new BookInfoListFragment();	
			bookCate.setContext(
					mParent,
					AppManager.URLs.STORE_BOOK_BY_CATEGORY,
					RequestParam.build("id", String.valueOf(mParent.mHomeModel.book_list.get(i).cate_id)),
					BookInfoModel.ViewMode.MODE_LINE,
					true
				);
			mLayoutHome.addView(getCategoryTitle(mParent.mHomeModel.book_list.get(i), bookCate));
			mParent.addFragmentWithWrapper(mLayoutHome, bookCate, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		
		
		mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			
			@Override
			public void onScrollChanged() {
				if (mScrollView != null) {
					View view = mScrollView.getChildAt(mScrollView.getChildCount() - 1);
					
					// diff is the pixel distance from the bottom of the scroll content (last child
					// plus bottom padding) to the bottom of the visible area, and it is 0 only
					// when fully scrolled down. Example: content bottom 2000, padding 0, height
					// 800 and scrollY 1200 give 0 and trigger a load.
					int diff = (view.getBottom() + mScrollView.getPaddingBottom() - (mScrollView.getHeight() + mScrollView.getScrollY()));
					
					
					// The home tab never loads more, and the free tab is checked before the
					// best-seller tab.
					if (diff == 0) {
						if (mLayoutFree.getVisibility() == View.VISIBLE) {
							fragmentFree.loadMorePage();
						} else if (mLayoutBestSeller.getVisibility() == View.VISIBLE) {
							fragmentBestSeller.loadMorePage();
						}
					}
				} 
			}
		});
		
		// The activity's shared footer fragment is added after the tab content.
		mParent.addFragment(R.id.mLayoutFooter, mParent.getFooterFragment());
		
		return view;
	}
	
	private LinearLayout getSeparatorLine() {
		LinearLayout layout = (LinearLayout) LayoutInflater
		.from(mParent).inflate(
				R.layout.book_store_main_separator_line, null);
		return layout;
	}
	
	/**
	 * Builds a category title bar whose show-more button opens the activity's single
	 * BookByCateFragment. That fragment is created once and then reused; each open reconfigures it
	 * in grid mode with the row fragment's URL and params and the category's name before reloading
	 * and showing it. Because it is reused, each open overwrites the settings left by the previous
	 * category.
	 */
	public LinearLayout getCategoryTitle(final StoreHomeModel.HomeCateModel model, final BookInfoListFragment parent) {
		LinearLayout layout = (LinearLayout) LayoutInflater
		.from(mParent).inflate(
				R.layout.book_store_fragment_cate_title, null);
		
		TextView txtCateTitle = (TextView) layout.findViewById(R.id.txtCateTitle);
		LinearLayout btnShowMore = (LinearLayout) layout.findViewById(R.id.btnShowMore);
		
		txtCateTitle.setText(model.cate_name);
		
		btnShowMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mParent.bookGridFragment == null) {
					mParent.bookGridFragment = new BookByCateFragment();
				}
				
				mParent.bookGridFragment.setContext(
						mParent,
						parent.getUrl(),
						parent.getRequestParam(),
						BookInfoModel.ViewMode.MODE_GRID,
						true
					);
				
				// A copy, so the grid's later pages are not appended into the row's own list.
				mParent.bookGridFragment.setData(new ArrayList<BookInfoModel>(parent.getAdapter().getLoadedData()));
				mParent.bookGridFragment.setCateId(model.cate_id, BookCategoryModel.CategoryLoadType.BY_CATEGORY);
				mParent.bookGridFragment.setLoadMore(true);
				mParent.bookGridFragment.setTitle(model.cate_name);
				
				// Continues after the pages the row holds. A row given its books (page -1) or one that
				// loaded page 0 makes the grid load page 1 next.
				mParent.bookGridFragment.setPage(Math.max(parent.getAdapter().getPage(), 0));
				
				mParent.bookGridFragment.reloadData();
				
				mParent.addFragmentToMainView(mParent.bookGridFragment);
			}
		});
		
		return layout;
	}
	
	/**
	 * Best sellers load from STORE_BEST_SELLER with no request params in top-book mode. This is
	 * reached only from the tab handler while fragmentBestSeller is null, so the fragment is added
	 * once.
	 */
	private void addBestSeller() {
		fragmentBestSeller = new BookInfoListFragment();
		fragmentBestSeller.setContext(
				mParent,
				AppManager.URLs.STORE_BEST_SELLER,
				null,
				BookInfoModel.ViewMode.MODE_TOP_BOOK,
				true
			);
		
		mParent.addFragment(R.id.mLayoutBestSeller, fragmentBestSeller);
	}
	
	/**
	 * Free books load from STORE_BOOK_FREE with no params in grid mode. Like addBestSeller, it
	 * runs only while fragmentFree is null.
	 */
	private void addBookFree() {
		fragmentFree = new BookInfoListFragment();
		fragmentFree.setContext(
				mParent,
				AppManager.URLs.STORE_BOOK_FREE,
				null,
				BookInfoModel.ViewMode.MODE_GRID,
				true
			);
		
		mParent.addFragment(R.id.mLayoutFree, fragmentFree);
	}
	
	/**
	 * Shared by the three tab buttons. All three are reset to black text on a white parent before
	 * the clicked one is highlighted, and all three layouts are hidden before one is shown, so
	 * exactly one tab is visible afterwards. An id matching none of the buttons shows home. The
	 * free and best-seller fragments are kept after their first visit, so returning to a tab
	 * reuses the same fragment.
	 */
	View.OnClickListener btnOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//set nút cũ chuyển màu
			btnBestSeller.setTextColor(getResources().getColor(R.color.black));
			btnHome.setTextColor(getResources().getColor(R.color.black));
			btnFree.setTextColor(getResources().getColor(R.color.black));
			
			((View) btnBestSeller.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
			((View) btnHome.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
			((View) btnFree.getParent()).setBackgroundColor(getResources().getColor(R.color.white));
			
			//set nút mới
			((Button) v).setTextColor(getResources().getColor(R.color.color_tab_title));
			((View) v.getParent()).setBackgroundColor(getResources().getColor(R.color.color_tab_title));
			
			mLayoutBestSeller.setVisibility(View.GONE);
			mLayoutFree.setVisibility(View.GONE);
			mLayoutHome.setVisibility(View.GONE);
			
			if (v.getId() == btnHome.getId()) {
				mLayoutHome.setVisibility(View.VISIBLE);
			} 
			else if (v.getId() == btnFree.getId()) {
				mLayoutFree.setVisibility(View.VISIBLE);

				if (fragmentFree == null) {
					addBookFree();
				} 
				
			}
			else if (v.getId() == btnBestSeller.getId()) {
				mLayoutBestSeller.setVisibility(View.VISIBLE);
				
				if (fragmentBestSeller == null) {
					addBestSeller();
				} 
				
			}
			else {
				mLayoutHome.setVisibility(View.VISIBLE);

			}
		}
	};
}
