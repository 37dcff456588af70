/*
 * Models the signed-in user's account and calls the account endpoints through Handler requests
 * built from AppManager API URLs. getInfo posts the stored encrypted credentials, fills the
 * Gson-exposed fields on success, publishes the object as SessionInfo.accountInfo and writes it to
 * a per-member cache file. It reads that file back when the session holds no account info.
 * isUserStatusOK chains getInfo with a device status request and folds every failure into the
 * offline result, while the remaining statics are single requests that return a default value on
 * failure.
 */
package com.sytarix.model;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytarix.book.AppManager;
import com.sytarix.book.AppManager.URLs;
import com.sytarix.komo.MainActivity;
import com.sytarix.util.Common;
import com.sytarix.util.Handler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class AccountInfo{
	@Expose 
	@SerializedName("fullName")
	private String fullName;
	@Expose 
	@SerializedName("email")
	private String email;
	@Expose 
	@SerializedName("balance")
	private String balance;
	@Expose 
	@SerializedName("registerDate")
	private String registerDate;
	@Expose 
	@SerializedName("url_avatar")
	private String url_avatar;
	/**
	 * Server time in seconds as text; an empty value means no subscription, which isSubscriber
	 * relies on.
	 */
	@Expose
    @SerializedName("subscriber_expiry")
    private String subscriber_expiry = "";
	
	/**
	 * Seconds are scaled to milliseconds, so "1000" gives a Date at 1,000,000 ms; empty, null or
	 * non-numeric text returns null.
	 */
	public Date getSubscriberExpiry(){
		try{
			if(!subscriber_expiry.equals("")){
				return new Date(Long.parseLong(subscriber_expiry) * 1000);
			}
		} catch (Exception e){
		}
		return null;
	}
	
	public boolean isSubscriber(){
		return !subscriber_expiry.equals("");
	}
	
	public boolean isSubscriberExpired(){
	    // Reads the session's account rather than this object and allows one extra day: expiry
	    // plus 86,400,000 ms must lie before now. No expiry date counts as not expired.
	    return (SessionInfo.accountInfo.getSubscriberExpiry() != null) && SessionInfo.accountInfo.getSubscriberExpiry().getTime()+ 24*3600 * 1000 < System.currentTimeMillis();
	}
	
	private void cacheAccountInfo(){
	    String cacheFile = Common.getStaticDataPath() + SessionInfo.memberid + "_account_info.inf";
	    Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	    String saveContent = gson.toJson(this);
	    Common.saveTextToFile(cacheFile, saveContent, false);
	}
	
	private AccountInfo loadCachedAccountInfo(){
	    AccountInfo info = null;
	    try {
	        String cacheFile = Common.getStaticDataPath() + SessionInfo.memberid + "_account_info.inf";
	        String jsonData = Common.readTextFromFilePath(cacheFile);
	        // An empty file, or any read or parse error caught below, yields null.
	        if (!jsonData.isEmpty()) {
	            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	            info = gson.fromJson(jsonData, AccountInfo.class);
	        } else {
	            info = null;
	        }
	    } catch(Exception ex){
	    }
	    return info;
	}
	
	/**
	 * Null until getInfo gets a response; getSucceed reads null as false.
	 */
	private Boolean isSucceed;
	
	/**
	 * Replaced by each instance request method, so the latest call's response is the one read.
	 */
	private Handler handler;
	
	public String changePass(String member_id, String old_pass, String new_pass){ 
		handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_CHANGE_PASS));
		handler.addNameValuePair("member_id", member_id);
		handler.addNameValuePair("old_pass", old_pass);
		handler.addNameValuePair("new_pass", new_pass);
		if(handler.execute()){
			// Success here is error code "1" and returns the new encoded password; the exact
			// old-password message returns "-1", and any other failure or no response returns an
			// empty string.
			if("1".equals(handler.getValue("error_code"))){
				return handler.getValue("encoded_pass");
			} else {
				if(handler.getValue("error_message").equals("Incorrect Old password")){
					return "-1";
				}
			}
		}
		return "";	
	}
	
	public boolean updateBookHitForUser(String member_id, String book_id, int read_percent){
		handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_UPDATE_HIT));
		handler.addNameValuePair("member_id", member_id); 		
		handler.addNameValuePair("book_id", book_id); 
		handler.addNameValuePair("read_percent", String.valueOf(read_percent));
		return handler.execute();
	}
	
	public AccountInfoResult getInfo(){
		// Starts as the offline result, so a failed request or an unmatched error code reports
		// offline.
		AccountInfoResult resultCode = AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE;
		handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_GETACCOUNTINFO));
		Context context = AppManager.getInstance().getApplicationContext();
		String encrypted_username = Common.readPreferences(context, "encrypted_username", "");
		String encrypted_password = Common.readPreferences(context, "encrypted_password", "");
		handler.addNameValuePair("email", encrypted_username);
		handler.addNameValuePair("password", encrypted_password);
		if(handler.execute()){
			String error_code = handler.getValue("error_code"); 
			isSucceed = false;
			if("0".equals(error_code)){
				isSucceed = true;
				balance		= handler.getValue("balance");
				registerDate = handler.getValue("reg_date");
				email		= handler.getValue("email");
				fullName	= handler.getValue("name");
				url_avatar  = handler.getValue("url_avatar");
				subscriber_expiry = handler.getValue("subscriber_expiry");
				// Published before the cache write, which runs on its own thread so the caller
				// does not wait on file IO.
				SessionInfo.accountInfo = this;
				new Thread(new Runnable(){
					@Override
					public void run() {
						cacheAccountInfo();
					}
					
				}).start();
				resultCode = AccountInfoResult.ACCOUNT_STATUS_OK;
			}else if ("1007".equals(error_code)){
				// Codes 1007 and 1008 map to wrong username and wrong password.
				resultCode = AccountInfoResult.ACCOUNT_STATUS_USERNAME_WRONG;
			}else if ("1008".equals(error_code)){
				resultCode = AccountInfoResult.ACCOUNT_STATUS_PASSWORD_WRONG;
			}
		}
		// Whatever the request outcome, the cached file is used only if the session still has no
		// account info.
		if(SessionInfo.accountInfo == null){
		    SessionInfo.accountInfo = loadCachedAccountInfo();
		}
		return resultCode;
	}
	
	public static int getLastestAppVersion() {
		int versionCode = 0;
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_GETLASTEST_VERSION));
		// Returns 0 when there is no response or v_android is not numeric.
		if(handler.execute()){
			try{
				versionCode = Integer.parseInt(handler.getValue("v_android"));
			} catch(Exception ex){
				versionCode = 0;
			}
		}
		return versionCode;
	}
	
	public static int resetUserPassword(String emailAddress){
		// -1 means no response or a non-numeric code; otherwise the server's error code is
		// returned as is.
		int result = -1;
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_FORGOT_PASSWORD));
		handler.addNameValuePair("username", emailAddress);
		if(handler.execute()){
			try{
				result = Integer.parseInt(handler.getValue("error_code"));
			} catch(Exception ex){
			}
		} 
		return result;
	}
	
	public static String getLastestUserName() {
		String id = "";
		Handler handler = new Handler(AppManager.getInstance().getApiUrl(URLs.URL_GETLASTEST_USERNAME));
		handler.addNameValuePair("device_id", MainActivity.device_id);
		if(handler.execute()){
			try{
				id = handler.getValue("user_name"); 
			} catch(Exception ex){
				id = "";
			}
		}
		return id;
	}
	
	public static AccountInfoResult isUserStatusOK(){
		AccountInfoResult status = AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE;
		try {
			AccountInfo accountInfo = new AccountInfo();
			status = accountInfo.getInfo();
			
			// The device status request runs only after a successful getInfo; otherwise getInfo's
			// result, such as a wrong username, is returned.
			if (accountInfo.getSucceed()) {
				Handler h = new Handler(AppManager.getInstance()
						.getApiUrl(URLs.URL_GETUSERSTATUS));
				h.addNameValuePair("member_id", SessionInfo.memberid);
				h.addNameValuePair("device_id", MainActivity.device_id);
				h.addNameValuePair("app_ver", Common.getAppVersionName());
				h.addNameValuePair("device_os", "Android");
				h.addNameValuePair("device_ver",
						Build.VERSION.RELEASE);
				h.addNameValuePair("device_name",
						Build.MODEL);
				h.addNameValuePair("device_model", Build.MODEL);
				if (h.execute()) {
					String temp = h.getValue("status");
					// Status "0" is OK, "1" unknown device, "2" deactivated device, "4" locked
					// account; any other value, including "3", becomes offline.
					if ("0".equals(temp)) {
						status = AccountInfoResult.ACCOUNT_STATUS_OK;
					} else if ("1".equals(temp)) {
						status = AccountInfoResult.ACCOUNT_STATUS_DEVICE_NOT_EXISTS;
					} else if ("2".equals(temp)) {
						status = AccountInfoResult.ACCOUNT_STATUS_DEVICE_DEACTIVATED;
					} else if("4".equals(temp)){
						status = AccountInfoResult.ACCOUNT_LOCKED;
					} else {
						status = AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE;
					}
				} else {
					status = AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE;
				}
			}
		} catch (Exception e) {
			// Any exception from getInfo or the status request becomes the offline result.
			status = AccountInfoResult.INTERNET_ERROR_RUN_AS_OFFLINE;
		}
		return status;
	}
	
	public void setUrl_avatar(String url){
		url_avatar = url;
	}
	
	public String getUrl_avatar(){
		return url_avatar;
	}
	
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getEmail() {
		return this.email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	
	public Boolean getSucceed(){
		return isSucceed != null && isSucceed;
	}
	
	public String getBalance(){
		String result = "0";
		try{
			// A missing or empty balance is stored back as "0".
			if(balance == null || balance.isEmpty()) { balance = "0";}
			double iBalance = Double.parseDouble(balance);
			DecimalFormat formatter = new DecimalFormat("#,###");
			// Italian symbols make the grouping separator a dot and the pattern keeps no decimals,
			// so 1234567 becomes "1.234.567đ"; a parse error returns plain "0" without the suffix.
			formatter.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ITALY));
			result = formatter.format(iBalance) + "đ";
		} catch(Exception ex){
			result = "0";
		}
		return result;
	}
	
	public double getBalanceNumber(){
		double balanceNumber = 0;
		try{
			if(balance == null || balance.isEmpty()) { balance = "0";}
			// Same empty rule as getBalance but unformatted; a non-numeric balance gives 0.
			balanceNumber = Double.parseDouble(balance);
		}catch (Exception ex){
			balanceNumber = 0;
		}
		return balanceNumber;
	}
    
    public void setBalance(String balance) {
        this.balance = balance;
    }
	
    public String getRegisterDate() {
        return registerDate;
    }
    
    public void setRegisterDate(String registerDate) {
        this.registerDate = registerDate;
    }
}
