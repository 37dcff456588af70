/*
 * Store list entry for a book or a banner, holding the JSON fields Gson fills plus helpers that
 * format prices for display. Prices arrive as strings. getPrice, getPriceRent and getPriceOld each
 * turn null or empty into "0", parse it, and format it as a whole number with Italian grouping and
 * a "đ" suffix. When parsing fails they fall back to the store_detail_price_not_available text.
 * getRentButtonLabel combines the rent price with a period chosen from rent_type.
 */
package com.sytarix.model.store;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;
import com.sytarix.komo.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BookInfoModel extends StoreBaseModel {
    /**
     * Values of object_type: TYPE_BOOK for ordinary entries, TYPE_BANNER for entries built from a
     * BannerModel.
     */
    public static final String TYPE_BOOK                =   "book";
    public static final String TYPE_BANNER              =   "banner";
    
    public enum ViewMode {
        MODE_GRID,
        MODE_LINE,
        MODE_TOP_BOOK,
        MODE_BANNER
    }
    
    @Expose
    @SerializedName("id")
    public String id                        =   "0";
    
    @Expose
    @SerializedName("name")
    public String name                      =   "";
    
    @Expose
    @SerializedName("url")
    public String url                       =   "";
    
    @Expose
    @SerializedName("category")
    public String category                  =   "";
    
    @Expose
    @SerializedName("category_id")
    public String category_id               =   "";
    
    @Expose
    @SerializedName("revision")
    public String revision                  =   "";
    
    @Expose
    @SerializedName("cover_img")
    public String cover_img                 =   "";
    
    @Expose
    @SerializedName("price")
    public String price                     =   "0";
    
    @Expose
    @SerializedName("price_old")
    public String price_old                 =   "0";
    
    @Expose
    @SerializedName("price_rent")
    public String price_rent                =   "0";
    
    /**
     * Read by getRentButtonLabel, where "week" and "month" pick those periods and any other value
     * picks the day period.
     */
    @Expose
    @SerializedName("rent_type")
    public String rent_type                 =   "day";
    
    @Expose
    @SerializedName("object_type")
    public String object_type               =   TYPE_BOOK;
    
    @Expose
    @SerializedName("type")
    public String type                      =   "P";
    
    @Expose
    @SerializedName("preorder")
    public boolean preorder                 =   false;
    
    @Expose
    @SerializedName("copy_expired")
    public boolean copy_expired             =   false;
    
    public BookInfoModel() {
        super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_BOOK_BY_CATEGORY));
        setCache(true);
    }
    
    public BookInfoModel(AppManager.URLs ApiUrl){
        super(AppManager.getInstance().getApiUrl(ApiUrl));
        setCache(true);
    }
    
    /**
     * Builds a banner entry from a BannerModel without a server load. The banner type goes into
     * both url and type, prices become "0" and rent_type becomes empty, so getRentButtonLabel
     * would show the day period. Unlike the other constructors, this one does not call setCache.
     */
    public BookInfoModel(BannerModel banner){
    	super(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_BOOK_BY_CATEGORY));
    	this.id = banner.id;
    	this.name = banner.title;
    	this.url = banner.type;
    	this.type = banner.type;
    	this.cover_img = banner.image_url;
    	this.revision = "";
    	this.price_rent = "0";
    	this.price = "0";
    	this.price_old = "0";
    	this.object_type = TYPE_BANNER;
    	this.category_id = "";
    	this.category = "";
    	this.rent_type = "";
    }
    
    public String getRentButtonLabel(Context context){
    	String str_rent_period = context.getString(R.string.store_detail_rent_period_day);
    	if(rent_type.equals("week"))
    		str_rent_period = context.getString(R.string.store_detail_rent_period_week);
    	else if(rent_type.equals("month"))
    		str_rent_period = context.getString(R.string.store_detail_rent_period_month);
    	
    	// With rent_type "week" and price_rent "15000" this gives "<rent label> (15.000đ/<week
    	// label>)", with both labels taken from string resources.
    	return String.format("%s (%s/%s)", context.getString(R.string.store_detail_button_rent_label), getPriceRent(context), str_rent_period);
    }
    
    /**
     * Numeric price for comparisons. A null or empty price is rewritten to "0", and an unparsable
     * value yields 0 instead of an error.
     */
    public double getPriceNumber(){
    	double price_number = 0;
    	try{
    		if(price == null || price.isEmpty())
        		price = "0";
    		
    		price_number = Double.parseDouble(price);
    	} catch(Exception exception){
    		
    	}
    	
    	return price_number;
    }
    
    public String getPrice(Context context){
        String price_text = "";
        
        try {
            if(price == null || price.isEmpty())
                price = "0";
            
            // "49000" formats as "49.000đ"; the "#,###" pattern drops any fraction by rounding to
            // a whole number.
            double price_number = Double.parseDouble(price);
            
            DecimalFormat formatter = new DecimalFormat("#,###");
            formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ITALY));
            price_text = formatter.format(price_number) + "đ";
        } catch(Exception exception){
            // A parse failure, e.g. "abc" raising NumberFormatException, shows the not-available
            // text instead of throwing.
            price_text = context.getString(R.string.store_detail_price_not_available);
        }
        
        return price_text;
    }
    
    /**
     * Same steps as getPrice, applied to price_rent; this is also the value getRentButtonLabel
     * embeds.
     */
    public String getPriceRent(Context context){
    	String price_rent_text = "";
    	
    	try{
    		if(price_rent == null || price_rent.isEmpty())
    			price_rent = "0";
    		
    		double price_rent_number = Double.parseDouble(price_rent);
    		
    		DecimalFormat formatter = new DecimalFormat("#,###");
    		formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ITALY));
    		price_rent_text = formatter.format(price_rent_number) + "đ";
    	} catch(Exception exception){
    		price_rent_text = context.getString(R.string.store_detail_price_not_available);
    	}
    	
    	return price_rent_text;
    }
    
    /**
     * Same formatting steps, applied to price_old.
     */
    public String getPriceOld(Context context){
        String price_text   =   "";
        
        try {
            if(price_old == null || price_old.isEmpty())
            	price_old = "0";
            
            double price_number = Double.parseDouble(price_old);
            
            DecimalFormat formatter = new DecimalFormat("#,###");
            formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ITALY));
            price_text = formatter.format(price_number) + "đ";
        } catch(Exception exception){
            price_text = context.getString(R.string.store_detail_price_not_available);
        }
        
        return price_text;
    }
}
