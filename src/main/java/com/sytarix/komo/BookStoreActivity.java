/*
 * Hosts the book store screen: one container where the store, category grid, search, detail and
 * FAQ fragments are swapped in, under a header bar whose buttons change with the current fragment.
 * Creation binds the views and starts a background load of the home model. When the load finishes,
 * initData builds the main fragments and handlerOnResumeHotHot opens any pending jump target held
 * in the static fields. Each navigation goes through addFragmentToMainView, which adds the
 * fragment, clears the search text on the store page and redraws the header. When the local
 * configuration has changed, resume drops every fragment and rebuilds the screen from scratch.
 */
package com.sytarix.komo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.sytarix.adapter.store.BookCategoryAdapter;
import com.sytarix.book.AppManager;
import com.sytarix.fragment.BaseFragment;
import com.sytarix.fragment.store.StoreDetailFragment;
import com.sytarix.fragment.store.StoreMainFragment;
import com.sytarix.fragment.store.component.BannerFragment;
import com.sytarix.fragment.store.component.BookByCateFragment;
import com.sytarix.fragment.store.component.BookInfoListFragment;
import com.sytarix.fragment.store.component.BookStoreFooterFragment;
import com.sytarix.fragment.store.component.FAQFragment;
import com.sytarix.model.store.BannerModel;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.model.store.BookDetailModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.model.store.StoreHomeModel;
import com.sytarix.util.RequestParam;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class BookStoreActivity extends BaseAppCompatActivity{
	public StoreMainFragment storeFragment;
	public BookByCateFragment bookGridFragment;
	public BookInfoListFragment searchFragment;
	public FAQFragment faqFragment;
	
	// information for restore data
	public static BannerModel jump_store_detail_item_model = null;
	/**
	 * Tab to switch to on the next back press that the detail fragment does not consume; -1 means
	 * none, and onBackPressed sets it back to -1 after switching.
	 */
	public static int jump_store_detail_item_tab_index = -1;
	
	/**
	 * Set by the first back press on the store page and cleared by a handler 2000 ms later; a
	 * second press while it is set ends the process.
	 */
	boolean doubleBackToExitPressedOnce = false;
	
	LinearLayout layoutLoading;
	ImageView imgLoading;
	FrameLayout main_fragment_container;
	EditText searchText;
	
	ImageButton btnCancelSearch;
	ImageButton btnSearchBook;// search button
	LinearLayout headerSearchPanel;
	public ImageButton btnMenuRight;
	public TextView txtHeaderText;
	ImageButton btnMenu;
    private View menuView;
    public ImageView btnBack;
    ListView menuListView;
    BookCategoryAdapter menuAdapter;
    public StoreDetailFragment detailFragment;
    private PopupWindow popMenu ;
    AnimationDrawable frameAnimation ;

    public StoreHomeModel mHomeModel;
    /**
     * onCreate sets this before starting LoadModel, so the onResume that follows does not start a
     * second load. Its jump handler call then finds detailFragment null and does nothing until
     * LoadModel's onPostExecute calls it again.
     */
    private boolean modelLoaded = false;
    
    
	public BookStoreActivity() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_store_layout_main);
		showSpinner();

		this.initUI();
		
		if(!modelLoaded)
		{
			modelLoaded = true;
			new LoadModel().execute();
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The check is made per activity class name. On a change, every fragment reference and the
		// inherited fragment lists are dropped, and the layout is rebuilt and reloaded so that
		// initData creates fresh fragments.
		if (KOMOApplication.localConfigurationChanged(getLocalClassName())) {

			storeFragment = null;
			detailFragment = null;
			searchFragment = null;
			bookGridFragment = null;
			faqFragment = null;
			lstFragments.clear();
			fragmentTrackList.clear();
			// rebuild UI
			setContentView(R.layout.book_store_layout_main);
			showSpinner();

			this.initUI();
			main_fragment_container.removeAllViewsInLayout();
			new LoadModel().execute();
		}
		else
		if(!modelLoaded)
		{
			modelLoaded = true;
			new LoadModel().execute();
		}
		else
		{
			this.handlerOnResumeHotHot();
		}
	}
	
	/**
	 * Consumes a pending jump only once detailFragment exists, that is, after initData has built
	 * the store. While detailFragment is null the model stays pending for a later call. Otherwise
	 * it is cleared after either branch, and also when its type is empty and nothing is opened.
	 */
	private void handlerOnResumeHotHot()
	{
		// jump to detail view
		if (jump_store_detail_item_model != null) {
			if(this.detailFragment!=null)
			{
				if (jump_store_detail_item_model.type.equals("bookinfo"))
				{
					// Copied to a local before the thread starts because the static model is set
					// to null just below, while the request is still running.
					final String bookId = jump_store_detail_item_model.id;
					this.showSpinner();
					Thread newt = new Thread() {
						@Override
						public void run() {
							try {
								List<BookDetailModel> items = new BookDetailModel()
										.loadData(
												RequestParam
														.build("id",
																bookId),
												BookDetailModel.class);
								getActivity().runOnUiThread(
										new Runnable() {
											@Override
											public void run() {
												dismissSpinner();
												// A failed request (null) tells so; an empty
												// result only dismisses the spinner. Nothing is
												// opened then.
												if (items == null) {
													Toast.makeText(BookStoreActivity.this, R.string.connect_error, Toast.LENGTH_LONG).show();
												} else if (items.size() > 0) {
													// The detail view gets a list holding only this
													// book, with the category URL, server page 0 and the
													// book's category_id as request parameters.
													List<BookInfoModel> lastAdded=new ArrayList<>();
													lastAdded.add(items.get(0));
													((BookStoreActivity) getActivity())
															.showBookDetail(
																	items.get(0),
																	lastAdded,
																	AppManager.URLs.STORE_BOOK_BY_CATEGORY,
																	0,
																	RequestParam
																			.build("id",
																					items.get(
																							0).category_id));
												}
											}
										});

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					newt.start();
				}
				else
				//show book grid by category
				if (!TextUtils.isEmpty(jump_store_detail_item_model.type))
				{
					if (bookGridFragment == null) {
						bookGridFragment = new BookByCateFragment();
					}
					// Banner jumps use the banner URL with the banner's id and type as parameters
					// and the category id "-1".
					bookGridFragment.setContext(
							BookStoreActivity.this,
							AppManager.URLs.STORE_BOOK_FROM_BANNER,
							RequestParam.build("id",
									jump_store_detail_item_model.id,
									"type",
									jump_store_detail_item_model.type),
							BookInfoModel.ViewMode.MODE_GRID,true);
					bookGridFragment.setLoadMore(true);
					bookGridFragment.setCateId("-1",BookCategoryModel.CategoryLoadType.BY_CATEGORY);
					bookGridFragment.setTitle(jump_store_detail_item_model
							.title);
					bookGridFragment.reloadData();
					addFragmentToMainView(bookGridFragment);
				}
				jump_store_detail_item_model = null;
			}
		}
	}
	/**
	 * set new value for header text
	 * 
	 * @param txt
	 */
	public void setHeaderText(String txt) {
		txtHeaderText.setText(txt);
	}

	/**
	 * init header bar UI
	 */
	private void initHeaderBar() {
		// Chooses the header by comparing the current fragment's unique id against detail, store
		// and search, in that order; any other page, such as the grid or FAQ, gets the back button
		// and title. Precondition: storeFragment, detailFragment and searchFragment are set, as
		// initData does before its first add.
		BaseFragment currentFmt = (BaseFragment) getCurrentFragment(R.id.main_fragment_container);
		if (currentFmt.getUniqueId().equals(detailFragment.getUniqueId())) {
			btnMenu.setVisibility(View.GONE);
			btnMenuRight.setVisibility(View.GONE);
			headerSearchPanel.setVisibility(View.GONE);
			btnSearchBook.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			txtHeaderText.setVisibility(View.VISIBLE);
			// The detail fragment puts its own title back into the header.
			detailFragment.resetTextTitle();
		} else if (currentFmt.getUniqueId().equals(storeFragment.getUniqueId())) {
			btnMenu.setVisibility(View.VISIBLE);
			headerSearchPanel.setVisibility(View.GONE);
			btnMenuRight.setVisibility(View.GONE);
			btnSearchBook.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.GONE);
			txtHeaderText.setVisibility(View.GONE);
		} else if (currentFmt.getUniqueId().equals(searchFragment.getUniqueId())) {
			btnMenu.setVisibility(View.GONE);
			headerSearchPanel.setVisibility(View.VISIBLE);
			btnMenuRight.setVisibility(View.GONE);
			btnSearchBook.setVisibility(View.GONE);
			btnBack.setVisibility(View.GONE);
			txtHeaderText.setVisibility(View.GONE);
		} else {
			btnMenu.setVisibility(View.GONE);
			headerSearchPanel.setVisibility(View.GONE);
			btnMenuRight.setVisibility(View.GONE);
			btnSearchBook.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
			txtHeaderText.setVisibility(View.VISIBLE);
			// bookGridFragment is created lazily, so it can still be null here, for example when
			// the FAQ page is shown before any grid.
			if(bookGridFragment!=null)
				bookGridFragment.refreshTitle();
		}

	}

	/**
	 * init the store UI from the loaded home model, or show the no network
	 * layout if the model could not be loaded
	 */
	private void initData() {
		// mHomeModel is null when LoadModel got no result, and then only the no-network layout is
		// shown. In both cases the loading layout, its animation and the spinner are stopped.
		if (this.mHomeModel != null) {
			main_fragment_container.setVisibility(View.VISIBLE);
			// The top banners are handed to BannerFragment through a static setter before the
			// store fragment is created.
			BannerFragment.setBanner(this.mHomeModel.banner_list.banner_top);
			storeFragment = new StoreMainFragment();
			
			searchFragment = new BookInfoListFragment();
			detailFragment = new StoreDetailFragment();
			detailFragment.setContext(this);
			storeFragment.setContext(this);

			// This first add already runs initHeaderBar, which needs all three fragments above to
			// be set.
			addFragmentToMainView(storeFragment);
			findViewById(R.id.layoutNoNetwork).setVisibility(View.GONE);
		} else {
			Toast.makeText(this, R.string.book_store_error_loading_home_page,Toast.LENGTH_LONG)
					.show();
			findViewById(R.id.layoutNoNetwork).setVisibility(View.VISIBLE);
		}
		layoutLoading.setVisibility(View.GONE);
		frameAnimation.stop();
		this.dismissSpinner();
	}

	/**
	 * show book detail fragment by add it over other fragment
	 * 
	 * @param mdel
	 *            book to show
	 */
	public void showBookDetail(BookInfoModel mdel,
			List<BookInfoModel> loadedList, AppManager.URLs url, int currentServerPage,
			List<RequestParam> params) {
		// Opened from the search results, the detail fragment gets its own copy of the loaded
		// list. From any other page it shares the caller's list object, so a change made through
		// either reference is seen by both.
		BaseFragment currentFmt = (BaseFragment) getCurrentFragment(R.id.main_fragment_container);
		List<BookInfoModel> lstView = new ArrayList<BookInfoModel>();
		if (currentFmt.getUniqueId().equals(searchFragment.getUniqueId())) {
			for (int j = 0; j < loadedList.size(); j++) {
				lstView.add(loadedList.get(j));
			}
		} else {
			lstView = loadedList;
		}
		detailFragment.setData(mdel, lstView, url, currentServerPage, params);
		addFragmentToMainView(detailFragment);
	}

	/**
	 * The first call creates the FAQ fragment; later calls reuse it and call loadData on it again
	 * before showing it.
	 */
	public void showFAQ() {
		if (faqFragment == null) {
			faqFragment = new FAQFragment();
		} else {
			faqFragment.loadData();
		}
		faqFragment.setContext(this);
		addFragmentToMainView(faqFragment);
	}

	public Fragment getFooterFragment() {
		// Each call builds a new footer fragment bound to this activity.
		BookStoreFooterFragment footer = new BookStoreFooterFragment();
		footer.setContext(this);
		return footer;
	}

	private void initUI() {
		layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);
		imgLoading = (ImageView) findViewById(R.id.imgLoading);
		main_fragment_container = (FrameLayout) findViewById(R.id.main_fragment_container);
		searchText = (EditText) findViewById(R.id.searchText);
		headerSearchPanel = (LinearLayout) findViewById(R.id.headerSearchPanel);
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu(v);
			}
		});
		btnCancelSearch = (ImageButton) findViewById(R.id.btnCancelSearch);
		btnCancelSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelSearch(v);
			}
		});
		btnSearchBook = (ImageButton) findViewById(R.id.btnSearchBook);
		btnSearchBook.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchClick(v);
			}
		});
		btnMenuRight = (ImageButton) findViewById(R.id.btnMenuRight);
		txtHeaderText = (TextView) findViewById(R.id.txtHeaderText);
		btnBack = (ImageView) findViewById(R.id.btnBack);
		// The loading image's background must be an AnimationDrawable; the animation runs until
		// initData stops it.
		frameAnimation = (AnimationDrawable) imgLoading.getBackground();
		frameAnimation.start();
		WindowManager wm=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		menuView=LayoutInflater.from(this).inflate(R.layout.book_store_menu_category, null);
		LinearLayout ly=(LinearLayout)menuView.findViewById(R.id.storeMenuWrapper);
		menuListView=(ListView)menuView.findViewById(R.id.listCategoryMenu);
		// The popup width is the wrapper's tag read as a number of dp; for example, a tag of 200
		// on a screen with density 2.0 gives 400 px. A tag that is not an integer throws here.
		int popUpWidth= (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,Integer.parseInt(ly.getTag().toString()),metrics);
		popMenu = new PopupWindow(menuView,popUpWidth,LayoutParams.WRAP_CONTENT,false);
		// A background is set along with outside-touchable so that a touch outside the popup can
		// close it.
		popMenu.setBackgroundDrawable(new BitmapDrawable());
		popMenu.setOutsideTouchable(true);
		menuAdapter=new BookCategoryAdapter(this, null, btnMenu,menuListView,BookCategoryModel.CategoryLoadType.BY_CATEGORY);
		menuListView.setAdapter(menuAdapter);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a category closes the popup, then reconfigures the shared grid fragment
				// for that category id and shows it.
				popMenu.dismiss();
				final BookCategoryModel itemModel=menuAdapter.getItem(position);
				if (bookGridFragment == null) {
					bookGridFragment = new BookByCateFragment();
				}
				bookGridFragment.setContext(BookStoreActivity.this,
						AppManager.URLs.STORE_BOOK_BY_CATEGORY, RequestParam.build(
								"id", itemModel.id),
						BookInfoModel.ViewMode.MODE_GRID,true);
				bookGridFragment.setCateId(itemModel.id,BookCategoryModel.CategoryLoadType.BY_CATEGORY);
				bookGridFragment.setLoadMore(true);
				bookGridFragment.setTitle(itemModel.name);
				bookGridFragment.reloadData();
				addFragmentToMainView(bookGridFragment);
			}
		});
		menuAdapter.loadData();
		this.searchText.setInputType(InputType.TYPE_CLASS_TEXT);
		this.searchText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					searchBook();
					handled = true;
				}
				return handled;
			}
		});
		// A hardware Enter on key-down also runs the search, besides the keyboard's Done action.
		this.searchText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					searchBook();
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Fetches the store home model off the UI thread. onPostExecute runs initData even on a null
	 * result, so the no-network layout appears, and then handles any pending jump.
	 */
	private class LoadModel extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params) {
			return new StoreHomeModel().loadDataSingle(null,StoreHomeModel.class);
		}
    	@Override
    	protected void onPostExecute(Object result) 
    	{
    		if(result!=null)
    		{
    			mHomeModel = (StoreHomeModel)result;
    			modelLoaded = true;
    		}
    		initData();
    		handlerOnResumeHotHot();
    		
        }
	}
	
	/**
	 * Back goes first to the detail fragment, which may consume it. On the store page it closes an
	 * open search panel, or else starts the two-press exit. On other pages that have a previous
	 * fragment, the current one is removed from tracking and the previous one is added again.
	 */
	@Override
	public void onBackPressed() {

		// fragment detail handler back button
		if (this.detailFragment != null && detailFragment.onKeyPressBack()) {

		} else {
			// Both come from the inherited fragment tracking for the main container.
			BaseFragment prFrm = (BaseFragment) getPreviousFragment(R.id.main_fragment_container);
			BaseFragment currentFrm = (BaseFragment) getCurrentFragment(R.id.main_fragment_container);

			if (currentFrm != null
					&& currentFrm.getUniqueId().equals(
							storeFragment.getUniqueId())) {
				if (this.headerSearchPanel.getVisibility() == View.VISIBLE) {
					this.headerSearchPanel.setVisibility(View.GONE);
					this.searchText.clearFocus();
					return;
				}
				// press back twice to exit
				if (doubleBackToExitPressedOnce) {
					System.exit(1);
				}

				this.doubleBackToExitPressedOnce = true;
				Toast.makeText(this, "Press Back again to exit",
						Toast.LENGTH_SHORT).show();

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;
					}
				}, 2000);

			} else if (prFrm != null) {// go to previous fragment
				if (currentFrm != null) {
					this.removeMonitorFragment(currentFrm);
				}
				addFragmentToMainView(prFrm);
			}
			// Applied on every back press the detail fragment does not consume, unless the search
			// panel was just closed, since that branch returns early.
			if (jump_store_detail_item_tab_index != -1) {
				BaseActivity.mTabActivity.mTabHost
						.setCurrentTab(jump_store_detail_item_tab_index);
				jump_store_detail_item_tab_index = -1;
			}
		}
	}

	/**
	 * show store category menu
	 */
	public void showMenu(View v) {
		// Toggles the category popup below the menu button; it is made focusable only after it is
		// shown, and update() applies that change.
		if(popMenu.isShowing()){
			popMenu.dismiss();
		}else{
			popMenu.showAsDropDown(findViewById(R.id.btnMenu));
			popMenu.setFocusable(true);
			popMenu.update();
		}
	}

	/**
	 * display fragment that show book listview by category
	 * 
	 * @param baseUrl
	 * @param params
	 * @param mDisplayMode
	 * @param loadFromServer
	 */
	public void showBookListCategory(AppManager.URLs baseUrl, List<RequestParam> params,
			BookInfoModel.ViewMode mDisplayMode, boolean loadFromServer,String displayTitle,
			String cateId,BookCategoryModel.CategoryLoadType loadType) {
		// One BookByCateFragment is reused for every category list: it is reconfigured with the
		// URL, parameters, view mode, title and category id, reloaded and brought to the front.
		if (bookGridFragment == null) {
			bookGridFragment = new BookByCateFragment();
		}
		bookGridFragment.setContext(BookStoreActivity.this, baseUrl, params,
				mDisplayMode,loadFromServer);
		bookGridFragment.setLoadMore(true);
		bookGridFragment.setCateId(cateId,loadType);
		bookGridFragment.setTitle(displayTitle);
		bookGridFragment.reloadData();
		addFragmentToMainView(bookGridFragment);
	}

	/**
	 * Returns the result of the inherited addFragment; when it is false, searchBook refreshes the
	 * search fragment in place and loads again. After the add, the search text is cleared if the
	 * store page is current, and the header is redrawn. A null fragment does nothing and returns
	 * false.
	 */
	public boolean addFragmentToMainView(Fragment fm) {
		if (fm != null) {
			boolean rlt = addFragment(R.id.main_fragment_container, fm);
			BaseFragment currentFmt = (BaseFragment) getCurrentFragment(R.id.main_fragment_container);
			if (currentFmt.getUniqueId().equals(storeFragment.getUniqueId())) {
				searchText.setText("");
			}
			this.initHeaderBar();
			return rlt;
		}
		return false;
	}

	/**
	 * Hides the panel and, if the search results are showing, leaves them through the normal back
	 * handling. The text is then cleared and the keyboard hidden in every case.
	 */
	public void onCancelSearch(View v) {
		headerSearchPanel.setVisibility(View.GONE);
		searchText.clearFocus();
		BaseFragment currentFmt = (BaseFragment) getCurrentFragment(R.id.main_fragment_container);
		if (currentFmt != null
				&& currentFmt.getUniqueId().equals(searchFragment.getUniqueId())) {
			this.onBackPressed();
		}
		searchText.setText("");
		searchText.clearFocus();
		this.hideKeyboard(searchText);
	}

	private void searchBook() {
		// Queries shorter than 3 characters only show a warning: "ab" is rejected, "abc" is
		// searched.
		if (this.searchText.getText().toString().length() < 3) {
			Toast.makeText(this, R.string.store_warning_search_text_invalid, Toast.LENGTH_SHORT)
					.show();
		} else {
			this.hideKeyboard(searchText);
			if (searchFragment != null) {
				// The search fragment is pointed at the search URL with the query as "key" and
				// page "-1".
				searchFragment.setContext(BookStoreActivity.this,
						AppManager.URLs.STORE_BOOK_SEARCH, RequestParam.build("key",
								searchText.getText().toString(), "page", "-1"),
						BookInfoModel.ViewMode.MODE_GRID,true);
				boolean success = this.addFragmentToMainView(searchFragment);
				if (success == false) {
					searchFragment.refreshAdapter();
					searchFragment.loadMorePage();
				}
			}
		}
	}

	public void searchClick(View v) {
		// Only opens the panel and raises the keyboard; if the panel is already visible, the click
		// does nothing.
		if (headerSearchPanel.getVisibility() != View.VISIBLE) {
			headerSearchPanel.setVisibility(View.VISIBLE);
			searchText.requestFocus();
			this.showKeyboard(searchText);
		}
	}

}
