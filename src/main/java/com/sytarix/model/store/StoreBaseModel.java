/*
 * Fetches data from a remote API through Handler by posting the given parameters, then parses the
 * response's "data" field with Gson. Subclasses supply the URL, and callers pick loadData for a
 * list or loadDataSingle for one object. Both methods copy error_code and error_message from a
 * completed response, so callers read them after the call. Turn caching on with setCache or
 * applyCache before loading. Successful results are then saved to a file keyed by URL plus
 * parameters, and that file is read back when the request fails or returns a non-zero code.
 */
package com.sytarix.model.store;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;
import com.sytarix.util.RequestParam;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StoreBaseModel {
    /**
     * When true, successful results are written to the cache file and failures fall back to
     * reading it.
     */
    public boolean IsCacheResult = false;
    /**
     * Overwritten only when hlp.execute() succeeds, so after a failed request it still holds the
     * value from the previous call, or "0" on a fresh instance.
     */
    public String error_code = "0";
    public String error_message = "";
    public String ApiUrl = "";

    public StoreBaseModel(String _url) {
        ApiUrl = _url;
    }

    public void setCache(boolean _isCache) {
        IsCacheResult = _isCache;
    }

    /**
     * Returns this so caching can be switched on in the same expression as the load call.
     */
    public StoreBaseModel applyCache() {
        IsCacheResult = true;
        return this;
    }

    /**
     * Posts the given parameters to ApiUrl and parses "data" as an ArrayList of
     * _typeInstance when error_code is "0". With caching on, a failed request or non-zero code
     * falls back to the last cached copy. Any exception returns null.
     */
    public List loadData(List<RequestParam> lstParams, Type _typeInstance) {
        List<Object> result = null;
        try {
            String sFilename = Common.getUrlFileName(ApiUrl);
            Handler hlp = new Handler(ApiUrl);

            if (lstParams != null) {
                for (int i = 0; i < lstParams.size(); i++) {
                    hlp.addNameValuePair(lstParams.get(i).key, lstParams.get(i).value);
                    // The cache key appends each key and value in list order, so a pair page=1
                    // adds "page1". The same parameters given in another order therefore map to a
                    // different cache file.
                    sFilename += lstParams.get(i).key + lstParams.get(i).value;
                }
            }

            // cache file name derived from the url and its parameters
            sFilename = Base64.encodeToString(sFilename.getBytes("UTF-8"), Base64.DEFAULT)
                    .replaceAll("[^a-zA-Z0-9.-]", "_");


            // Only fields marked @Expose are read from JSON, so the public fields of this base
            // class are never filled by parsing.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            // Builds the runtime type ArrayList<T> from the element type the caller passes, since
            // a generic list type cannot be written statically here.
            Type objType = TypeToken.getParameterized(ArrayList.class, _typeInstance).getType();

            if (hlp.execute()) {
                error_code = hlp.getValue("error_code");
                error_message = hlp.getValue("error_message");
                if ("0".equals(hlp.getValue("error_code"))) {
                    result = gson.fromJson(hlp.getValue("data"), objType);
                    // Only non-empty lists are cached, so an empty successful answer leaves any
                    // earlier cached copy in place.
                    if (IsCacheResult && result.size() > 0) {
                        Common.saveCacheStoreData(sFilename, hlp.getValue("data"));
                    }

                    // A successful answer returns here without touching the cache file.
                    return result;
                }
            }
            if (IsCacheResult) {
                String strData = Common.readCacheStoreData(sFilename);
                // An empty string from the cache read means nothing was cached for this key, and
                // result stays null.
                if (!strData.equals("")) {
                    result = gson.fromJson(strData, objType);
                }
            }


        } catch (Exception Ex) {
            // Any exception from the request, encoding or parsing ends here, and the method
            // returns whatever result held at that moment, usually null.
            Ex.printStackTrace();
        }

        return result;
    }

    /**
     * Follows the same request, error and cache flow as loadData, but parses "data" directly into
     * _typeInstance.
     */
    public Object loadDataSingle(List<RequestParam> lstParams, Type _typeInstance) {
        Object result = null;
        try {
            String sFilename = Common.getUrlFileName(ApiUrl);
            Handler hlp = new Handler(ApiUrl);

            if (lstParams != null) {
                for (int i = 0; i < lstParams.size(); i++) {
                    hlp.addNameValuePair(lstParams.get(i).key, lstParams.get(i).value);
                    sFilename += lstParams.get(i).key + lstParams.get(i).value;
                }
            }

            // Base64.DEFAULT output contains '+', '/', '=' and line breaks. The replaceAll turns
            // every character outside letters, digits, '.' and '-' into '_' so the key can serve
            // as a file name.
            sFilename = Base64.encodeToString(sFilename.getBytes("UTF-8"), Base64.DEFAULT)
                    .replaceAll("[^a-zA-Z0-9.-]", "_");


            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

            if (hlp.execute()) {
                error_code = hlp.getValue("error_code");
                error_message = hlp.getValue("error_message");
                if ("0".equals(hlp.getValue("error_code"))) {
                    result = gson.fromJson(hlp.getValue("data"), _typeInstance);
                    // Caches any non-null object, whereas the list version also requires at least
                    // one element.
                    if (IsCacheResult && result != null) {
                        Common.saveCacheStoreData(sFilename, hlp.getValue("data"));
                    }

                    return result;
                }
            }
            if (IsCacheResult) {
                String strData = Common.readCacheStoreData(sFilename);
                if (!strData.equals("")) {
                    result = gson.fromJson(strData, _typeInstance);
                }

            }

        } catch (Exception Ex) {
            Ex.printStackTrace();
        }

        return result;
    }
}
