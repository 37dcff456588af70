/*
 * Shows a slider of remote banner images and sends a tap either to one book's detail or to a grid
 * of books fetched for that banner. The banner list is held in a static field, so setBanner has to
 * run before the view is created for the slider to get images, and every instance shares that
 * list. A "bookinfo" banner loads its book on a background thread and passes the first result to
 * the activity on the UI thread. Any other non-empty type reuses the activity's grid fragment,
 * pointing it at the banner endpoint with the banner's id and type.
 */
package com.sytarix.fragment.store.component;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytarix.book.AppManager;
import com.sytarix.fragment.BaseFragment;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.store.BannerModel;
import com.sytarix.model.store.BookCategoryModel;
import com.sytarix.model.store.BookDetailModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.RequestParam;

import java.util.ArrayList;
import java.util.List;

import ss.com.bannerslider.banners.RemoteBanner;
import ss.com.bannerslider.events.OnBannerClickListener;
import ss.com.bannerslider.views.BannerSlider;

public class BannerFragment extends BaseFragment {
    /**
     * Static, so it is shared by every instance; the slider's click position is used directly as
     * an index into this list.
     */
    private static List<BannerModel> lstBanner=new ArrayList<>();
    /**
     * Replaces the list reference without copying; a call after onCreateView changes what taps
     * resolve to, but not the slides already added.
     */
    public static void setBanner(List<BannerModel> banner){
        lstBanner=banner;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.book_store_fragment_banner, container, false);
        BannerSlider bannerSlider = (BannerSlider) view.findViewById(R.id.banner_slider1);
        bannerSlider.setOnBannerClickListener(new OnBannerClickListener() {
            @Override
            public void onClick(int i) {
                BookStoreActivity mParent = ((BookStoreActivity)getActivity());
                BannerModel model=lstBanner.get(i);
                if(model.type.equals("bookinfo")){
                    showSpinner();
                    showBookDetailFromBanner(model);
                }else if(!TextUtils.isEmpty(model.type)) {
                    // The grid fragment is created once and kept on the activity, so later taps
                    // reconfigure the same instance.
                    if (mParent.bookGridFragment == null)
                        mParent.bookGridFragment = new BookByCateFragment();
                    mParent.bookGridFragment.setContext(mParent, AppManager.URLs.STORE_BOOK_FROM_BANNER, RequestParam.build("id",model.id,
                            "type",model.type), BookInfoModel.ViewMode.MODE_GRID, true);
                    mParent.bookGridFragment.setLoadMore(true);
                    // The category id passed here is "-1", so the grid fragment's category menu is
                    // built from that id rather than from the banner id.
                    mParent.bookGridFragment.setCateId("-1", BookCategoryModel.CategoryLoadType.BY_CATEGORY);
                    mParent.bookGridFragment.setTitle(model.title);
                    // reloadData only acts once the grid fragment has its recycler view; on first
                    // use, its onCreateView does the binding and loading instead.
                    mParent.bookGridFragment.reloadData();
                    mParent.addFragmentToMainView(mParent.bookGridFragment);
                }
            }
        });
        // Slides are added in list order, so slider position i maps back to lstBanner.get(i) in
        // the click handler.
        for(int i=0;i<lstBanner.size();i++) {
            RemoteBanner banner = new RemoteBanner(lstBanner.get(i).image_url);
            bannerSlider.addBanner(banner);
        }
        return view;
    }
    /**
     * Loads the book off the UI thread and posts the result back; the spinner shown by the click
     * handler is dismissed in that posted callback. If loading throws, the exception is printed
     * and no callback is posted.
     */
    private void showBookDetailFromBanner(final BannerModel bannerModel) {
        new Thread() {
            @Override
            public void run() {
                try {
                    BookDetailModel model = new BookDetailModel();
                    final List<BookDetailModel> items = model.loadData(RequestParam.build("id", bannerModel.id), BookDetailModel.class);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissSpinner();
                            // With no results, nothing opens; otherwise the first book is wrapped
                            // in a one-item list and handed over with the category endpoint, page
                            // 0 and the book's category_id as request parameters.
                            if (items != null && items.size() > 0) {
                                List<BookInfoModel> lastAdded = new ArrayList<>();
                                lastAdded.add(items.get(0));
                                ((BookStoreActivity) getActivity()).showBookDetail(items.get(0), lastAdded, AppManager.URLs.STORE_BOOK_BY_CATEGORY,0,RequestParam.build("id",items.get(0).category_id));
                            }
                        }
                    });
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
