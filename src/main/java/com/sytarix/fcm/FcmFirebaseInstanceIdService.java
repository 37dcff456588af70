/*
 * Registers this device's Firebase push token with the backend and keeps, in default shared
 * preferences, the token and the time of the last successful send. When the token refreshes,
 * onTokenRefresh fetches it and hands it to sendRegistrationToServer. That method skips repeats,
 * broadcasts REGISTRATION_COMPLETE locally on success and starts this service again on an error
 * code. The static checkAndSendTokenToServer reads the same two keys from any Context and resends
 * when no token is stored or the last send is over a day old. Both paths take the member and
 * device ids from static fields on SessionInfo and MainActivity.
 */
package com.sytarix.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sytarix.komo.MainActivity;
import com.sytarix.model.APIResultObj;
import com.sytarix.model.SessionInfo;

public class FcmFirebaseInstanceIdService extends FirebaseInstanceIdService {

    public static final String REGISTRATION_COMPLETE = "FcmRegistrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "FcmTokenSentToServer";
    public static final String TOKEN_VALUE = "FcmTokenKey";
    /**
     * Time in ms of this instance's last successful send; starting at 0 lets the first call pass
     * the 5-second check.
     */
    private long lastGetToken = 0;
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(refreshedToken);
    }

    public static void checkAndSendTokenToServer(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String tokenValue = sharedPreferences.getString(TOKEN_VALUE, "");
        Long lastSentToken = sharedPreferences.getLong(SENT_TOKEN_TO_SERVER, 0);
        boolean needResend = false;
        // A stored time of 0, the default or the value written after an exception, always counts
        // as older than a day.
        if (System.currentTimeMillis() - lastSentToken > DateUtils.DAY_IN_MILLIS){
            needResend = true;
        }
        // Example: a send 25 hours ago gives 90,000,000 ms, above the 86,400,000 ms day, so a
        // fresh token is fetched and sent even though one is stored.
        if (tokenValue.equals("")  || needResend) {
            tokenValue = FirebaseInstanceId.getInstance().getToken();
            FcmRegisterModel register = new FcmRegisterModel(SessionInfo.memberid, MainActivity.device_id, tokenValue);
            APIResultObj res = register.registerPushId();
            // Both preferences change only on error code "0", so a failed send keeps the old time
            // and the next call tries again.
            if (res.error_code.equals("0")) {
                sharedPreferences.edit().putString(TOKEN_VALUE, tokenValue).apply();
                sharedPreferences.edit().putLong(SENT_TOKEN_TO_SERVER, System.currentTimeMillis()).apply();
            }
        }
    }
    /**
     * Sends the token to the server and stores it locally on success.
     * Calls within 5 seconds of the last successful send are ignored.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (System.currentTimeMillis() - lastGetToken < 5000) {
            return;
        }
        try {
            FcmRegisterModel register = new FcmRegisterModel(SessionInfo.memberid, MainActivity.device_id, token);
            APIResultObj res = register.registerPushId();
            if (!res.error_code.equals("0")) {
                Intent intent = new Intent(this, FcmFirebaseInstanceIdService.class);
                startService(intent);
            }else {
                sharedPreferences.edit().putLong(SENT_TOKEN_TO_SERVER, System.currentTimeMillis()).apply();
                sharedPreferences.edit().putString(TOKEN_VALUE, token).apply();
                Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
                lastGetToken = System.currentTimeMillis();
            }
        }catch (Exception e){
            // Resetting the time to 0 makes the next checkAndSendTokenToServer call resend.
            sharedPreferences.edit().putLong(SENT_TOKEN_TO_SERVER, 0).apply();
        }
    }
}
