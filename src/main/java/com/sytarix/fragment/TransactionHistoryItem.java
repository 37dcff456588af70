/*
 * Renders one day of transaction history as a list row. The constructor inflates a shell holding a
 * date label and an empty container. setRowData fills the label from a TransHistory and inflates
 * one template per transaction into the container, with getTransTypeText turning each raw type
 * into display text. setRowData can be called again on the same view because it clears the
 * container first.
 */
package com.sytarix.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytarix.komo.R;
import com.sytarix.model.TransHistory;

public class TransactionHistoryItem extends LinearLayout {
	private RelativeLayout layout;
	private TextView txtNgay;
	private LinearLayout templateLayout;
	
	private Context mContext;
	
	private TransHistory transHistory;
	
	public TransactionHistoryItem(Context context) {
		super(context);
		
		mContext = context;
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated with no parent, so the shell gets no layout params from this view; addView
		// below attaches it as this view's only child.
		layout = (RelativeLayout) layoutInflater.inflate(R.layout.setting_transaction_history_item, null);
		
		txtNgay = (TextView) layout.findViewById(R.id.txtNgay);
		templateLayout = (LinearLayout) layout.findViewById(R.id.layoutItemData);
		
		addView(layout);
	}
	
	public void setRowData(TransHistory _item) {
		transHistory = _item;
		
		txtNgay.setText(_item.transaction_date);
		
		// Clears templates from an earlier call so a reused row does not accumulate entries. Each
		// template is freshly inflated, so a colour set for an earlier negative amount never
		// carries over.
		templateLayout.removeAllViewsInLayout();
		
		for (int i = 0; i < _item.listItems.size(); i++) {
			TransHistory.TransHistoryItem item = _item.listItems.get(i);
			
			LinearLayout itemTemplate = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_transaction_history_item_template, null);
			
			TextView txtTransType = (TextView) itemTemplate.findViewById(R.id.txtTransType);
			TextView txtTransDescription = (TextView) itemTemplate.findViewById(R.id.txtTransDescription);
			TextView txtAmount = (TextView) itemTemplate.findViewById(R.id.txtAmount);
			
			txtTransType.setText(getTransTypeText(item.trans_type));
			txtTransDescription.setText(item.trans_description);
			
			// Every amount starts with a plus sign, and the checks below drop it for negative and
			// zero values. The sign is read from the raw amount field while the text comes from
			// getAmount(), and an amount Double.valueOf cannot parse throws NumberFormatException.
			// Example: amount 20 shows "+" before getAmount(), 0 shows it bare, and -20 shows it
			// bare in content_title_color.
			txtAmount.setText(String.format("+%s", item.getAmount()));
			
			if (Double.valueOf(item.amount) < 0) {
				txtAmount.setText(String.format("%s", item.getAmount()));
				txtAmount.setTextColor(getResources().getColor(R.color.content_title_color));
			} else if (Double.valueOf(item.amount) == 0) {
				txtAmount.setText(String.format("%s", item.getAmount()));
			}
			
			templateLayout.addView(itemTemplate);
		}
	}
	
	/**
	 * Compares the lower-cased type with four fixed strings, each mapped to a string resource. Any
	 * other type, including other spelling or spacing, is returned unchanged, and a null type
	 * throws at toLowerCase.
	 */
	private String getTransTypeText(String transType)
	{
		String transactionType = transType;
		
		if (transType.toLowerCase().equals("mua")) {
			transactionType = getContext().getString(R.string.transaction_history_transtype_buy);
		} else if (transType.toLowerCase().equals("thuê bao")) {
			transactionType = getContext().getString(R.string.transaction_history_transtype_subscription);
		} else if (transType.toLowerCase().equals("thuê")) {
			transactionType = getContext().getString(R.string.transaction_history_transtype_rent);
		} else if (transType.toLowerCase().equals("nạp tiền")) {
			transactionType = getContext().getString(R.string.transaction_history_transtype_recharge);
		}
		
		return transactionType;
	}
}
