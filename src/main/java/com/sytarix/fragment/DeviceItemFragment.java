/*
 * Renders one row of the device list: the device name with OS, the activation date, the app
 * version, and a toggle that is on when the status is "A". Tapping the toggle starts
 * DeregisterDevice in the background while the parent's loading view shows. When the row is this
 * device and it is active, a confirmation comes first, and Cancel flips the toggle back. The
 * context must be a SettingActivity, since the code casts it for loading and logout. On success
 * the task flips the model's status and redraws the rows. For this device it also clears the
 * stored login values and local files, then logs out.
 */
package com.sytarix.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantemex.SuperImageLoader;
import com.sytarix.book.BookMetadataManager;
import com.sytarix.komo.BaseActivity;
import com.sytarix.komo.MainActivity;
import com.sytarix.komo.R;
import com.sytarix.komo.SettingActivity;
import com.sytarix.model.DeviceModel;
import com.sytarix.model.SessionInfo;
import com.sytarix.util.Common;
import com.zcw.togglebutton.ToggleButton;

public class DeviceItemFragment extends LinearLayout {

    private Context mContext;
    private BaseAdapter mAdapter;
    private DeviceModel itemModel;

    private RelativeLayout layout;
    private TextView txtActiveOn;
    private TextView txtDeviceName;
    private TextView txtAppVersion;
    private ToggleButton toggleActive;

    public DeviceItemFragment(Context context, BaseAdapter adapter, DeviceModel mdl) {
        super(context);
        itemModel = mdl;
        mContext = context;
        mAdapter = adapter;
        layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.setting_device_item, null);
        txtActiveOn = (TextView) layout.findViewById(R.id.txtActiveOn);
        txtDeviceName = (TextView) layout.findViewById(R.id.txtDeviceName);
        txtAppVersion = (TextView) layout.findViewById(R.id.txtAppVersion);
        toggleActive = (ToggleButton) layout.findViewById(R.id.toggleActive);
        toggleActive.setAnimate(true);
        // The constructor sets the toggle from the model's status. setRowData repeats this for
        // whichever model is passed later.
        if (itemModel.status.equals("A")) {
            toggleActive.setToggleOn();
        } else {
            toggleActive.setToggleOff();
        }
        addView(layout);
    }

    public void setRowData(DeviceModel _item) {
        itemModel = _item;

        // The parenthesis is added only when os and os_ver together are non-empty. For example,
        // name "Tab", os "Android" and os_ver "9" give "Tab (Android 9)".
        String extenInfo = itemModel.os + itemModel.os_ver;
        txtDeviceName.setText(itemModel.name + (extenInfo.isEmpty() ? "" : " (" + itemModel.os + " " + itemModel.os_ver + ")"));
        txtActiveOn.setText(mContext.getString(R.string.setting_device_item_active_date) + " " + itemModel.register_date);
        txtAppVersion.setText(mContext.getString(R.string.setting_device_item_app_version) + " " + itemModel.app_ver);

        if (itemModel.status.equals("A")) {
            toggleActive.setToggleOn();
        } else {
            toggleActive.setToggleOff();
        }

        // The listener is replaced on every call, so it always acts on the model passed in last.
        toggleActive.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(final boolean on) {
                // The toggle shows the new state at once. On failure, DeregisterDevice redraws the
                // rows through the adapter.
                if (on) {
                    toggleActive.setToggleOn();
                } else {
                    toggleActive.setToggleOff();
                }
                // Only this device, while active, needs confirmation, because deregistering it
                // ends the session on this phone.
                if (itemModel.id.equals(MainActivity.device_id) && itemModel.status.equals("A")) {
                    ((BaseActivity)mContext).showAlertDlg(mContext.getString(R.string.setting_device_item_alert_cancel_yourself), new Runnable() {
                        @Override
                        public void run() {
                            ((SettingActivity)mContext).showLoading();
                            new DeregisterDevice(mContext, itemModel, toggleActive).execute();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Cancel restores the state from before the tap. For example, a tap
                            // that turned the toggle off (on is false) turns it back on.
                            if (!on) {
                                toggleActive.setToggleOn();
                            } else {
                                toggleActive.setToggleOff();
                            }
                        }
                    }, mContext.getResources().getString(R.string.lblOkButton), mContext.getResources().getString(R.string.lblCancelButton));

                } else {
                    ((SettingActivity)mContext).showLoading();
                    // Other devices, and this device when inactive, go straight to the request.
                    new DeregisterDevice(mContext, itemModel, toggleActive).execute();
                }
            }
        });
    }

    private class DeregisterDevice extends AsyncTask implements DialogInterface.OnCancelListener {
        private Context context;
        private DeviceModel model;
        private ToggleButton sender;
        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Waits one second before the request. An interruption is only logged, and the
                // request still runs.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The same call is made whether the device is active or not. onPostExecute uses the
            // current status to decide which way to flip.
            return model.deregisterDevice(SessionInfo.memberid);
        }

        public DeregisterDevice(Context _context, DeviceModel _model, ToggleButton _sender) {
            context = _context;
            model = _model;
            sender = _sender;
        }

        @Override
        protected void onPostExecute(Object obj) {
            ((SettingActivity)mContext).hideLoading();
            // The result must be a non-null Boolean. On failure a message is shown, and the rows
            // are redrawn so the toggle shows the unchanged status again.
            if (!(Boolean)obj) {
                Toast.makeText(mContext, R.string.setting_device_item_message_cancel_error, Toast.LENGTH_LONG).show();
                mAdapter.notifyDataSetChanged();
            } else {
                // Status "A" becomes "D" with the toggle off and a cancel message. Any other
                // status becomes "A" with the toggle on.
                if (model.status.equals("A")) {
                    model.status = "D";
                    sender.setToggleOff();
                    Toast.makeText(mContext, R.string.setting_device_item_message_cancel_ok, Toast.LENGTH_SHORT).show();
                } else {
                    model.status = "A";
                    sender.setToggleOn();
                    Toast.makeText(mContext, R.string.setting_device_item_message_active_ok, Toast.LENGTH_SHORT).show();
                }
                mAdapter.notifyDataSetChanged();
                // If the row is this device, the metadata database is closed and the four stored
                // login preferences are blanked before logging out.
                if (model.id.equals(MainActivity.device_id)) {
                    // This device was deregistered: clean up local data and user info
                    BookMetadataManager.getInstance(context).closeDatabase();
                    Common.savePreferences(context, "member_id", "");
                    Common.savePreferences(context, "private_key", "");
                    Common.savePreferences(context, "encrypted_username", "");
                    Common.savePreferences(context, "encrypted_password", "");
                    // Files are deleted on a separate thread so the UI thread is not blocked.
                    // doLogout does not wait for the deletion to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Common.doDeleteData(Common.getRootPath());
                            Common.doDeleteData(Common.getBookDataPath());
                        }
                    }).start();
                    new SuperImageLoader(context).resetCache();
                    ((SettingActivity)context).doLogout();
                }
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {

        }
    }
}
