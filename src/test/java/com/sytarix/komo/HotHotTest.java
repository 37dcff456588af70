/*
 * Checks the HotHot news tab against the StubServer's news, three items at the start. The tab
 * host's badge shows the count of unseen news and hides once the list has been opened. A search
 * narrows the list and back restores it. An item added through the staff helper brings the badge
 * back to 1, and tapping a news banner sets the store's jump target so the store opens that book's
 * detail. The list adapter counts one footer row on top of the news rows.
 */
package com.sytarix.komo;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.sytarix.komo.SettingsTest.staff;
import static com.sytarix.komo.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The HotHot tab: news list, search, the tab's count of new news, a news banner opening its book. */
public class HotHotTest extends AppTest {

    @Test
    public void newsListSearchNewCountAndBannerOpensBook() throws Exception {
        TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        waitFor(() -> "3".equals(tabs.mBadgeViewHotHot.getText().toString()));
        HotHotActivity h = Robolectric.buildActivity(HotHotActivity.class).setup().get();
        ListView l = h.findViewById(R.id.lstHotHot);
        // Loading the list marks the news as seen, so the badge on the first tab host is hidden
        // afterwards.
        waitFor(() -> l.getAdapter().getCount() == 4); // three news and the footer
        assertEquals(View.GONE, tabs.mBadgeViewHotHot.getVisibility());

        h.findViewById(R.id.btnSearchHotHot).performClick();
        ((EditText) h.findViewById(R.id.txtSearchHotHot)).setText("thu thach");
        h.findViewById(R.id.btnSearchHotHot).performClick();
        // Two rows: the one matching news item and the footer.
        waitFor(() -> l.getAdapter().getCount() == 2);
        assertTrue(text(l).contains("Thử thách đọc sách năm nay"));
        h.onBackPressed();
        waitFor(() -> l.getAdapter().getCount() == 4);

        // A new item on the server makes a freshly built tab host count one unseen item.
        staff("STAFF_HOTHOT_ADD", "title", "Giảm giá sách kinh tế", "content", "Chỉ trong tuần này.");
        TabMainActivity again = Robolectric.buildActivity(TabMainActivity.class).setup().get();
        waitFor(() -> "1".equals(again.mBadgeViewHotHot.getText().toString()));

        View row = null;
        for (int i = 0; i < l.getChildCount(); i++) if (text(l.getChildAt(i)).contains("Mùa hoa gạo đỏ")) row = l.getChildAt(i);
        ImageView banner = row.findViewById(R.id.imgBanner);
        waitFor(() -> banner.getDrawable() != null && banner.isShown());
        banner.performClick();
        // The banner click only stores the item for BookStoreActivity; the store built next opens
        // its detail fragment for that book.
        assertEquals("101", BookStoreActivity.jump_store_detail_item_model.id);
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class).setup().get();
        waitFor(() -> store.detailFragment != null && store.detailFragment.isVisible() && text(store.detailFragment.getView()).contains("Mùa hoa gạo đỏ"));
    }
}
