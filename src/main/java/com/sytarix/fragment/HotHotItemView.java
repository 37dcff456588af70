/*
 * Shows one hot-item row: a title, HTML content with tappable links, a banner image fetched by a
 * background task, and a separator line that is hidden on the last row. The constructor inflates
 * the row layout once and sets up the banner click, while setHothotItem binds the data.
 * setHothotItem has to run before the banner can be clicked, because the click handler reads the
 * item stored there. A banner click opens the store detail item by putting a BannerModel and a tab
 * index into static fields of BookStoreActivity and then switching the shared tab host to tab 0.
 */
package com.sytarix.fragment;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.BookStoreActivity;
import com.sytarix.komo.R;
import com.sytarix.model.HotHotModel;
import com.sytarix.model.store.BannerModel;
import com.sytarix.util.HotHotBannerDownloadTask;
import com.sytarix.util.HotHotBannerImage;

import java.util.List;

public class HotHotItemView extends LinearLayout{

    private TextView txtTitle;
    private TextView txtContent;
    private HotHotBannerImage imgBanner;
    private RelativeLayout layout;
    private View viewSeparate;

    private HotHotModel hothotItem;
    private Context mContext;

    public HotHotItemView(Context context) {
        super(context);

        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent, so it only gets layout params when addView adds
        // it to this LinearLayout at the end of the constructor.
        layout = (RelativeLayout) inflater.inflate(R.layout.view_hohot_item, null);

        txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        txtContent = (TextView) layout.findViewById(R.id.txtContent);
        imgBanner = (HotHotBannerImage) layout.findViewById(R.id.imgBanner);
        viewSeparate = layout.findViewById(R.id.viewSeparate);

        imgBanner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items with an empty banner URL ignore clicks, and items with an empty app type
                // do nothing either.
                if(!hothotItem.getBanner_url().isEmpty()){
                    //click on image then jump to the store detail page
                    try
                    {
                        //jump to the detail element this image belongs to
                        if(!TextUtils.isEmpty(hothotItem.getAppType()))
                        {
                            // The item's app data becomes the model id and its app type becomes
                            // the model type, and tab index 2 is stored alongside them.
                            BannerModel bannerModel = new BannerModel();
                            bannerModel.id = hothotItem.getAppData();
                            bannerModel.image_url = hothotItem.getBanner_url();
                            bannerModel.title = hothotItem.getTitle();
                            bannerModel.type = hothotItem.getAppType();
                            BookStoreActivity.jump_store_detail_item_model = bannerModel;
                            BookStoreActivity.jump_store_detail_item_tab_index = 2;
                            BaseActivity.mTabActivity.mTabHost.setCurrentTab(0);

                        }
                    }
                    catch (Exception ex)
                    {
                        // Any failure, for example a missing tab activity, is only logged, and the
                        // click then has no effect.
                        ex.printStackTrace();
                    }
                }

            }
        });
        addView(layout);
    }

    public void setHothotItem(HotHotModel hotModel, int index, List<HotHotModel> lstHotHot){
        hothotItem = hotModel;

        txtTitle.setText(hothotItem.getTitle());
        // Html.fromHtml parses the content, and the link movement method on the next line is what
        // makes its anchors respond to taps.
        txtContent.setText(Html.fromHtml(hothotItem.getContent()));
        //Enable Link for html content
        txtContent.setMovementMethod(LinkMovementMethod.getInstance());

        // Each bind starts a new download task that writes into the same image view.
        new HotHotBannerDownloadTask(
                imgBanner, mContext).execute(hothotItem.getBanner());

        // For a list of 3, index 2 hides the separator and indexes 0 and 1 show it. A null list
        // leaves the separator as it was.
        if (lstHotHot != null) {
            if (index == lstHotHot.size() -1)
                viewSeparate.setVisibility(View.GONE);
            else
                viewSeparate.setVisibility(View.VISIBLE);
        }
    }
}
