/*
 * A category menu row that shows the category name and an icon found by drawable name from the
 * category id, falling back to a default icon. The icon is hidden when a current level is given.
 */
package com.sytarix.fragment.store.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.komo.R;
import com.sytarix.model.store.BookCategoryModel;

public class BookCategoryMenuItem extends LinearLayout {
    private RelativeLayout layout;
    private TextView txtMenuText;
    private ImageView imgCateIcon;
    private Context mContext;
    public BookCategoryMenuItem(Context context) {
        super(context);
        mContext=context;
        // Inflated without a parent and then added, so the item layout's own root layout
        // parameters are not applied.
        layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.book_store_menu_category_item, null);
        txtMenuText=(TextView) layout.findViewById(R.id.txtMenuText);
        imgCateIcon=(ImageView) layout.findViewById(R.id.imgCateIcon);
        addView(layout);
    }
    /**
     * When currentLevel is non-null, the icon is hidden whatever drawable was found.
     */
    public void setData(BookCategoryModel model,String currentLevel){
        txtMenuText.setText(model.name);
        // category icons are drawables named after the category id
        String iconName="cate_"+model.id;
        // Hyphens are not allowed in resource names, so an id such as "12-3" is looked up as
        // cate_12_3.
        iconName=iconName.replace("-","_");

        Resources resources=mContext.getResources();
        // getIdentifier returns 0 when no drawable has that name, so only a positive id replaces
        // the default set just before.
        int resourceId=resources.getIdentifier(iconName,"drawable",mContext.getPackageName());
        imgCateIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.cate_default));
        if(resourceId>0){
            Drawable drawable=resources.getDrawable(resourceId);
            if(drawable!=null){
                imgCateIcon.setImageDrawable(drawable);
            }
        }
        if(currentLevel!=null){
            imgCateIcon.setVisibility(View.GONE);
        }

    }
}
