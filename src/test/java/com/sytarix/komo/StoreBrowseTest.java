/*
 * Exercises the store screen under Robolectric against the local test server. open builds the
 * activity and waits for its store fragment. The helpers read what is on screen as lists of texts,
 * find a ViewPager or pick a category from the popup. To make the server unreachable, tests point
 * the komo.server property at port 1 on the local host, then restore the server's address in a
 * finally block, because later requests and tests read that property. The cached replies directory
 * is deleted before each test, so what is shown comes from the server and not from an earlier run.
 */
package com.sytarix.komo;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ScrollView;

import com.sytarix.fragment.store.component.BookInfoListFragment;
import com.sytarix.model.store.BannerModel;
import com.sytarix.model.store.BookInfoModel;
import com.sytarix.util.Common;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing the store (tab 0) against the replacement server: home, categories, tabs, banners, search, FAQ. */
public class StoreBrowseTest extends AppTest {
    /**
     * The activity under test, set by open or built directly by a test that changes the server
     * first.
     */
    BookStoreActivity store;

    /** Each test starts without the store's cached replies, as on a new install. */
    @Before
    public void clearStoreCache() throws Exception {
        // FileUtils skips a directory that does not exist, so the first test clears the cache the
        // same way as later ones.
        FileUtils.deleteDirectory(new File(Common.getStaticDataPath(), "data"));
    }

    void open() throws Exception {
        store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        // The null check comes first so the condition cannot throw before the fragment exists.
        waitFor(() -> store.storeFragment != null && store.storeFragment.isVisible());
    }

    View home(int id) {
        // Looks ids up only inside the store fragment's view, where the home, free and best seller
        // layouts are.
        return store.storeFragment.getView().findViewById(id);
    }

    static String shown(View v) {
        // Renders the texts under a view as a list's string, e.g. [A, 0đ, B, 0đ], which tests
        // compare or search.
        return texts(v).toString();
    }

    static List<String> names(BookInfoListFragment f) {
        // Reads the adapter's loaded models, not its views, so books not yet scrolled into view
        // still count.
        List<String> l = new ArrayList<>();
        for (BookInfoModel b : f.getAdapter().getLoadedData()) l.add(b.name);
        return l;
    }

    /** Taps an entry of the category popup that is showing, once its entries have loaded. */
    static void pick(String name) throws Exception {
        // The category menu is a popup window, not a dialog, so it is found through the
        // application's latest popup.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.listCategoryMenu);
        waitFor(() -> list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++)
            if (texts(list.getAdapter().getView(i, null, list)).contains(name)) list.performItemClick(null, i, 0);
    }

    static ViewPager pager(View v) {
        // Depth-first search returning the first ViewPager, the root included, or null when there
        // is none.
        if (v instanceof ViewPager) return (ViewPager) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ViewPager p = pager(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void homeShowsBannersAndBookRows() throws Exception {
        open();
        waitFor(() -> shown(home(R.id.mLayoutHome)).contains("Khởi nghiệp từ bếp nhà"));
        String s = shown(home(R.id.mLayoutHome));
        for (String t : new String[]{"Sách mới & hot", "Sắp phát hành", "Combo mới", "Văn học", "Kinh tế", "Mùa hoa gạo đỏ", "65.000đ"})
            assertTrue(t + " in " + s, s.contains(t));
        // The banner slider holds three banners from the server's home reply.
        assertEquals(3, pager(home(R.id.bannerFragmentContainer)).getAdapter().getCount());
        assertTrue(store.findViewById(R.id.layoutNoNetwork).getVisibility() != View.VISIBLE);

        // "More" on the "Văn học" row, twice: the category's books once each, the row keeps its own page
        ViewGroup rows = (ViewGroup) home(R.id.mLayoutHome);
        int i = 0;
        while (!texts(rows.getChildAt(i)).contains("Văn học")) i++;
        View more = rows.getChildAt(i).findViewById(R.id.btnShowMore);
        RecyclerView row = rows.getChildAt(i + 1).findViewById(R.id.recycler_view);
        // The row shows four books while its More grid lists five, so the two lists are told apart
        // by size.
        waitFor(() -> row.getAdapter().getItemCount() == 4);
        // Repeating More checks the grid is rebuilt, not appended to: the second pass still lists
        // the five books once each, and going back leaves the row at four.
        for (int time = 0; time < 2; time++) {
            more.performClick();
            waitFor(() -> store.bookGridFragment.isVisible() && names(store.bookGridFragment).size() == 5);
            assertEquals(Arrays.asList("Mùa hoa gạo đỏ", "Bến sông chiều", "Chuyện làng Đông", "Gió qua phố cũ", "Trăng trên đồi chè"), names(store.bookGridFragment));
            store.onBackPressed();
            assertEquals(4, row.getAdapter().getItemCount());
        }
    }

    @Test
    public void serverDownShowsNoNetwork() throws Exception {
        // Port 1 on the local host refuses the connection, so the store's first request fails; the
        // address is restored before any assertion, so a failure here cannot leave it set for
        // other tests.
        System.setProperty("komo.server", "http://127.0.0.1:1/");
        try {
            store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
            waitFor(() -> store.findViewById(R.id.layoutNoNetwork).getVisibility() == View.VISIBLE);
        } finally {
            System.setProperty("komo.server", server.baseUrl());
        }
        assertEquals(store.getString(R.string.book_store_error_loading_home_page), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, store.findViewById(R.id.main_fragment_container).getVisibility());
    }

    @Test
    public void categoryThenSubcategoryGridPagesOnScroll() throws Exception {
        open();
        store.findViewById(R.id.btnMenu).performClick();
        pick("Văn học");
        waitFor(() -> store.bookGridFragment != null && store.bookGridFragment.isVisible()
                && names(store.bookGridFragment).size() == 4);
        assertEquals("Văn học", store.txtHeaderText.getText().toString());
        assertEquals(Arrays.asList("Mùa hoa gạo đỏ", "Bến sông chiều", "Chuyện làng Đông", "Gió qua phố cũ"), names(store.bookGridFragment));
        // Scrolling the grid by 300 pixels reaches its end, which asks for the next page and
        // brings in the fifth book.
        store.bookGridFragment.getRecyclerView().scrollBy(0, 300);
        waitFor(() -> shown(store.bookGridFragment.getView()).contains("Trăng trên đồi chè"));
        assertEquals(5, names(store.bookGridFragment).size());

        // The right-hand menu, which opens the subcategory popup, can appear later than the grid,
        // hence the wait.
        waitFor(() -> store.btnMenuRight.getVisibility() == View.VISIBLE);
        store.btnMenuRight.performClick();
        pick("Truyện ngắn");
        // Picking a subcategory narrows the grid to its two books and retitles the header.
        waitFor(() -> store.bookGridFragment.isVisible() && names(store.bookGridFragment).size() == 2);
        assertEquals(Arrays.asList("Chuyện làng Đông", "Gió qua phố cũ"), names(store.bookGridFragment));
        assertEquals("Truyện ngắn", store.txtHeaderText.getText().toString());
    }

    @Test
    public void freeAndBestSellerTabs() throws Exception {
        open();
        home(R.id.btnFree).performClick();
        waitFor(() -> shown(home(R.id.mLayoutFree)).contains("Chú mèo đi lạc"));
        // The free tab lists each book's name followed by a 0đ price and hides the home layout.
        assertEquals("[Bến sông chiều, 0đ, Gió qua phố cũ, 0đ, Chú mèo đi lạc, 0đ]", shown(home(R.id.mLayoutFree)));
        assertEquals(View.GONE, home(R.id.mLayoutHome).getVisibility());

        home(R.id.btnBestSeller).performClick();
        // The best seller layout fills only after its tab is tapped, so the test waits for its
        // recycler to exist before reading it.
        waitFor(() -> home(R.id.mLayoutBestSeller).findViewById(R.id.recycler_view) != null);
        RecyclerView list = home(R.id.mLayoutBestSeller).findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Each row reads rank, name, price and, for some books, a Hot label.
        assertTrue(shown(list).startsWith("[1, Bảy thói quen buổi sáng, 89.000đ, Hot, 2, Mùa hoa gạo đỏ"));
        // Scrolled to the end, the list loads its next page. Android tells the scroll view's listener
        // when it draws, which Robolectric doesn't do, so the test tells it.
        ScrollView scroll = (ScrollView) store.storeFragment.getView();
        // a page that could not come is asked for again at the next scroll
        View loading = (View) home(R.id.mLayoutBestSeller).findViewById(R.id.imgLoading).getParent();
        // With the server unreachable the end-of-scroll load fails: the loading row shows at once,
        // then hides.
        System.setProperty("komo.server", "http://127.0.0.1:1/");
        try {
            // Scrolling to the full height of the scroll view's child puts the view at its bottom.
            scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
            ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
            assertEquals(View.VISIBLE, loading.getVisibility());
            waitFor(() -> loading.getVisibility() == View.GONE);
        } finally {
            System.setProperty("komo.server", server.baseUrl());
        }
        // The failed page adds nothing and does not stop paging: the next scroll, with the server
        // restored, fetches three more books, giving seven.
        assertEquals(4, list.getAdapter().getItemCount());
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        waitFor(() -> list.getAdapter().getItemCount() == 7);
    }

    @Test
    public void bannersOpenTheirBooks() throws Exception {
        open();
        ViewPager slider = pager(home(R.id.bannerFragmentContainer));
        // At least two banner pages must exist, since child 1 is tapped next.
        waitFor(() -> slider.getChildCount() > 1);
        slider.getChildAt(1).performClick(); // the category banner "Góc thiếu nhi"
        waitFor(() -> store.bookGridFragment != null && store.bookGridFragment.isVisible()
                && names(store.bookGridFragment).size() == 3);
        // A category banner opens a grid titled with the category name and listing its three
        // books, the combo included.
        assertEquals("Góc thiếu nhi", store.txtHeaderText.getText().toString());
        assertEquals(Arrays.asList("Chú mèo đi lạc", "Sự tích cây tre vàng", "Combo Thiếu nhi: Mèo và Tre"), names(store.bookGridFragment));

        store.onBackPressed();
        waitFor(() -> store.storeFragment.isVisible());
        // Back in the store, banner 0 opens the book detail page.
        slider.getChildAt(0).performClick(); // a book's banner opens that book
        waitFor(() -> store.detailFragment.isVisible() && shown(store.detailFragment.getView()).contains("Mùa hoa gạo đỏ"));
    }

    @Test
    public void bannerOfABookGoneFromTheStoreSaysSo() throws Exception {
        BannerModel gone = new BannerModel();
        gone.type = BannerModel.BANNER_TYPE_BOOK_INFO;
        gone.id = "999";
        // A static jump target set before open makes the store go straight to that banner's book;
        // id 999 is one the server's store lacks.
        BookStoreActivity.jump_store_detail_item_model = gone;
        open();
        waitFor(() -> store.getString(R.string.connect_error).equals(ShadowToast.getTextOfLatestToast()));
        // The connection error toast is shown and the detail page never becomes visible.
        assertFalse(store.detailFragment.isVisible());
    }

    @Test
    public void aBannerTappedRightAfterTheFaqLinkOpensItsBooks() throws Exception {
        open();
        ViewPager slider = pager(home(R.id.bannerFragmentContainer));
        waitFor(() -> slider.getChildCount() > 1);
        home(R.id.btnFAQ).performClick();
        // The FAQ load has started but the banner tap must still win: the grid shows the
        // category's three books and the FAQ page stays hidden.
        slider.getChildAt(1).performClick(); // before the FAQ page is up
        waitFor(() -> store.bookGridFragment != null && store.bookGridFragment.isVisible()
                && names(store.bookGridFragment).size() == 3);
        assertFalse(store.faqFragment.isVisible());
    }

    @Test
    public void searchRefusesTwoLettersAndFindsAWord() throws Exception {
        open();
        store.findViewById(R.id.btnSearchBook).performClick();
        store.searchText.setText("mè");
        store.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The done key refuses a two-letter query with a warning toast, and the search fragment is
        // never added.
        assertEquals(store.getString(R.string.store_warning_search_text_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(store.searchFragment.isAdded());

        store.searchText.setText("mèo");
        store.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> store.searchFragment.isVisible() && names(store.searchFragment).size() == 2);
        assertEquals(Arrays.asList("Chú mèo đi lạc", "Combo Thiếu nhi: Mèo và Tre"), names(store.searchFragment));
        // a second search replaces the results in place
        store.searchText.setText("quản lý");
        store.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // equals checks that the old results are gone, not just that the new one is present.
        waitFor(() -> shown(store.searchFragment.getView()).equals("[Quản lý tiền nhỏ, 120.000đ]"));
    }

    @Test
    public void faqFromTheFooter() throws Exception {
        open();
        // without the server: a message, the spinner goes and the store shows again
        System.setProperty("komo.server", "http://127.0.0.1:1/");
        try {
            // With the server unreachable the FAQ request fails with a toast.
            home(R.id.btnFAQ).performClick();
            waitFor(() -> store.getString(R.string.book_store_FAQ_not_found).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("komo.server", server.baseUrl());
        }
        // After that failure the progress dialog is closed and the store fragment shows again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> store.storeFragment.isVisible());

        home(R.id.btnFAQ).performClick();
        waitFor(() -> store.faqFragment != null && store.faqFragment.isVisible()
                && ((ViewGroup) store.faqFragment.getView().findViewById(R.id.faqLayout)).getChildCount() == 4);
        String s = shown(store.faqFragment.getView());
        assertTrue(s, s.contains("Làm sao để mua sách?"));
        // The FAQ page's back button returns to the store fragment.
        store.faqFragment.getView().findViewById(R.id.btnBack).performClick();
        waitFor(() -> store.storeFragment.isVisible());
    }
}
