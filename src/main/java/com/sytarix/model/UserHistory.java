/*
 * Persists the member's library view settings (view, filter, data and owner-type modes) as JSON in
 * a per-member file. loadUserHistory reads that file and copies the four exposed fields onto this
 * object, keeping the defaults on any failure. cacheUserHistory writes the same fields back,
 * overwriting the file.
 */
package com.sytarix.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.util.Common;

import java.io.Serializable;

public class UserHistory implements Serializable {
    @Expose
    @SerializedName("last_library_view_mode")
    public int     last_library_view_mode      = 0;

    @Expose
    @SerializedName("last_library_filter_mode")
    public int     last_library_filter_mode    = 0;

    @Expose
    @SerializedName("last_library_show_data_mode")
    public int     last_library_show_data_mode = 0;

    @Expose
    @SerializedName("last_library_view_owner_type")
    public String  last_library_view_owner_type = "RENTBUYSUBSCRIPTION";

    /**
     * Fixed at construction from the current SessionInfo.memberid, so an instance made before
     * login points at a file named without a member id. It is not exposed, so Gson neither writes
     * nor reads it.
     */
    private String  cacheFile                   = Common.getStaticDataPath() + SessionInfo.memberid + "user_info.inf";

    public void loadUserHistory() {
        try {
            String  jsonData    = Common.readTextFromFilePath(cacheFile);

            // Empty content keeps the field defaults; a parse error is swallowed below with the
            // same effect.
            if (!jsonData.isEmpty()) {
                Gson        gson            = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                UserHistory historyObj      = gson.fromJson(jsonData, UserHistory.class);

                this.last_library_view_mode         = historyObj.last_library_view_mode;
                this.last_library_filter_mode       = historyObj.last_library_filter_mode;
                this.last_library_show_data_mode    = historyObj.last_library_show_data_mode;
                this.last_library_view_owner_type   = historyObj.last_library_view_owner_type;
            }
        }
        catch (Exception ignored) {}
    }

    public void cacheUserHistory() {
        Gson    gson            = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String  saveContent     = gson.toJson(this);
        Common.saveTextToFile(cacheFile, saveContent, false);
    }
}
