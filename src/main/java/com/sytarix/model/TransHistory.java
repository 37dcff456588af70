/*
 * Fetches one page of the member's transaction history from the store API and groups the entries
 * by date for display. getTransactionHistory sends the member id and encoded password from
 * SessionInfo. It parses the "data" array with Gson into TransHistoryItem objects, then folds each
 * run of entries sharing a trans_date into one TransHistory. TransHistoryItem.getAmount formats
 * the raw amount string for display.
 */
package com.sytarix.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.sytarix.book.AppManager;
import com.sytarix.util.Handler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One date group: the date shared by its entries, and those entries in server order.
 */
public class TransHistory {
    public String             transaction_date = "";
    public List<TransHistoryItem> listItems        = new ArrayList<>();

    public class TransHistoryItem {
        @Expose
        @SerializedName("user_id")
        public String user_id;

        @Expose
        @SerializedName("amount")
        public String amount;

        @Expose
        @SerializedName("trans_date")
        public String trans_date;

        @Expose
        @SerializedName("trans_type")
        public String trans_type;

        @Expose
        @SerializedName("trans_description")
        public String trans_description;

        /**
         * Parses amount as a double and formats it as a whole number with Italian grouping, e.g.
         * "1250000" becomes "1.250.000đ". A null or empty amount is rewritten to "0" on the item
         * itself, and an unparsable one returns "0" without the currency sign.
         */
        public String   getAmount() {
            String amount_text = "0";

            try {
                if (amount == null || amount.isEmpty()) {
                    amount = "0";
                }

                double amount_number = Double.parseDouble(amount);
                DecimalFormat formatter = new DecimalFormat("#,###");
                formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ITALY));
                amount_text = formatter.format(amount_number) + "đ";
            }
            catch (Exception ignored) {}

            return amount_text;
        }
    }
    
    public static List<TransHistory> getTransactionHistory(int page) {
        // Stays null unless the call succeeds with error_code "0", so null signals failure while
        // an empty list means the page had no entries.
        List<TransHistory>      result      = null;
        List<TransHistoryItem>  lstItems    = null;

        Handler handler = new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.STORE_TRANS_HISTORY));
        handler.addNameValuePair("member_id", SessionInfo.memberid);
        handler.addNameValuePair("password", SessionInfo.encodedPassword);
        handler.addNameValuePair("page", String.valueOf(page));

        if (handler.execute()) {
            String error_code = handler.getValue("error_code");

            if ("0".equals(error_code)) {
                result = new ArrayList<>();

                // Only @Expose fields take part, which matches how the other models in the store
                // are read.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                lstItems = gson.fromJson(handler.getValue("data"), new TypeToken<List<TransHistoryItem>>(){}.getType());
            }
        }

        if (lstItems != null) {
            String      last_date_items = "";
            TransHistory item           = null;

            // Only consecutive entries are grouped. Dates A, A, B, A give three groups (A with two
            // items, B, then A with one), so the server's ordering decides the grouping.
            for ( int i = 0; i < lstItems.size(); i++) {
                if (item == null) {
                    item = new TransHistory();
                }

                TransHistoryItem data_item  =   lstItems.get(i);

                // Each time the date differs from the previous entry's, a new group is started and
                // appended to result.
                if (data_item.trans_date.equals(last_date_items)) {
                    item.listItems.add(data_item);
                }
                else {
                    last_date_items         =   data_item.trans_date;
                    item                    =   new TransHistory();
                    item.transaction_date   =   last_date_items;
                    item.listItems.add(data_item);

                    result.add(item);
                }
            }
        }

        return result;
    }
    
}
