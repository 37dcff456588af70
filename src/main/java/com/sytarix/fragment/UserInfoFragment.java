/*
 * Shows the account profile in the settings screen: onCreateView fills the labels from
 * mAccountInfo, starts an avatar download and wires the back button to return to the settings
 * fragment. Both mAccountInfo and the parent set through setParent must be in place before the
 * view is created, since they are read only there. Changing mAccountInfo afterwards does not
 * refresh a view that already exists.
 */
package com.sytarix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.AccountInfo;
import com.sytarix.util.DownloadImageTask;

import de.hdodenhof.circleimageview.CircleImageView;

public class UserInfoFragment extends BaseFragment {
	private SettingActivity mParent;
	
	private ImageView btnBack;
	private CircleImageView imgAvatar;
	private TextView txtUsername;
	private TextView txtName;
	private TextView txtEmail;
	private TextView txtRegisterDate;
	private TextView txtLblBalance;
	private TextView txtPoint;
	
	public AccountInfo mAccountInfo;
	
	public void setParent(SettingActivity parent)
	{
		this.mParent = parent;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_user_info, container, false);

		btnBack = (ImageView) view.findViewById(R.id.btnBack);

		imgAvatar = (CircleImageView) view.findViewById(R.id.imgAvatar);
		
		txtUsername = (TextView) view.findViewById(R.id.txtUsername);
		txtName = (TextView) view.findViewById(R.id.txtName);
		txtEmail = (TextView) view.findViewById(R.id.txtEmail);
		txtRegisterDate = (TextView) view.findViewById(R.id.txtRegisterDate);
		txtPoint = (TextView) view.findViewById(R.id.txtPoint);
		txtLblBalance = (TextView) view.findViewById(R.id.txtLblBalance);
		
		// The balance caption starts hidden and is shown only when account data exists, so an
		// empty profile shows no balance caption.
		txtLblBalance.setVisibility(View.INVISIBLE);
		
		if ( mAccountInfo != null ) {
			txtUsername.setText(mAccountInfo.getFullName());
			txtName.setText(mAccountInfo.getFullName());
			txtEmail.setText(mAccountInfo.getEmail());
			txtRegisterDate.setText(getString(R.string.account_info_register_date_label) + mAccountInfo.getRegisterDate());
			txtLblBalance.setVisibility(View.VISIBLE);
			txtPoint.setText(mAccountInfo.getBalance());

			// The avatar is fetched only for a non-empty URL; otherwise imgAvatar keeps the
			// layout's image. The store cover drawable is read through mParent, so setParent must
			// have been called by this point.
			if (mAccountInfo.getUrl_avatar() != null && !mAccountInfo.getUrl_avatar().isEmpty()) {
				new DownloadImageTask(
						imgAvatar,
						mParent,
						mParent.getResources().getDrawable(R.drawable.store_cover_default),
						false).execute(mAccountInfo.getUrl_avatar());
			}
			
		}
		else {
			// Without account data every label is blanked rather than left with the layout's own
			// text.
			txtUsername.setText("");
			txtName.setText("");
			txtEmail.setText("");
			txtRegisterDate.setText("");
			txtPoint.setText("");
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mParent.showSettingFragment();
			}
		});
		
		return view;
	}
}
