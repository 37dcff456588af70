/*
 * Wraps one push-token registration call. The constructor binds a Handler to the push-id
 * registration URL, and registerPushId posts the member, device and push ids and turns the reply
 * into an APIResultObj.
 */
package com.sytarix.fcm;

import android.text.TextUtils;

import com.sytarix.book.AppManager;
import com.sytarix.komo.R;
import com.sytarix.model.APIResultObj;
import com.sytarix.util.Handler;

public class FcmRegisterModel {

    public String member_id;
    public String device_id;
    public String push_id;
    public Handler handler;

    public FcmRegisterModel(String _member_id, String _device_id, String _push_id){
        member_id = _member_id;
        device_id = _device_id;
        push_id = _push_id;
        handler = new Handler(AppManager.getInstance().getApiUrl(AppManager.URLs.URL_REG_PUSHID));
    }


    public APIResultObj registerPushId() {
        APIResultObj result = new APIResultObj();
        handler.addNameValuePair("member_id", member_id);
        handler.addNameValuePair("device_id", device_id);
        handler.addNameValuePair("push_id", push_id);
        handler.execute();
        String errorCode = handler.getValue("error_code");
        // Any error_code other than "0", including a missing (null) one, is copied into the result
        // with its message, and an empty message falls back to the no-internet text. On "0" the
        // result is returned as constructed.
        if (!"0".equals(errorCode)) {
            String errorMsg = handler.getValue("error_message");
            if(TextUtils.isEmpty(errorMsg))
                errorMsg = AppManager.getInstance().getApplicationContext().getResources().getString(R.string.text_nointernet);

            result.error_code = errorCode;
            result.error_message = errorMsg;
        }

        return result;
    }

}
