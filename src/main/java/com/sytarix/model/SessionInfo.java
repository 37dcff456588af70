/*
 * Holds the signed-in member's identity in static fields shared across the app, and caches the
 * list of books the member owns. isLoggedIn first trusts the in-memory memberid; when it is empty,
 * it restores the four identity fields from preferences through readerMemberOffline, so later
 * callers find them filled. loadOwnerBook relies on that check. It then either syncs with the
 * server, flushing pending deletions before fetching the list, or reads the offline list.
 * getOwnerBooks returns whatever the last load stored.
 */
package com.sytarix.model;

import android.content.Context;

import com.sytarix.book.BookBought;
import com.sytarix.book.BookDetail;
import com.sytarix.book.BookManager;
import com.sytarix.util.BookUtil;
import com.sytarix.util.Common;

import java.util.ArrayList;
import java.util.List;

public class SessionInfo {
    /**
     * Set only by restriveAccountInfo when the account lookup reports ACCOUNT_STATUS_OK; a failed
     * lookup leaves the previous value in place.
     */
    public static AccountInfo  accountInfo         = null;

    public static String memberid = "";
    public static String privatekey = "";
    public static String encodedPassword = "";
    public static String encodedUsername = "";

    private static List<BookDetail> _ownerBooks = new ArrayList<BookDetail>();
    
    public static final int RC_SIGN_IN = 19001;
    
    public static boolean isLoggedIn(Context context)
    {
        // An empty memberid means no session is in memory yet, and only in that case are
        // preferences consulted.
        boolean loggedIn = (memberid != null && !memberid.isEmpty() );
        if( !loggedIn )
        {
            String _memberid = Common.readPreferences(context, "member_id", "");
            if( _memberid != null && _memberid.length() > 0 )
            {
                // Copies every stored identity value into the static fields, so the next call
                // succeeds without reading preferences.
                readerMemberOffline(context);
                loggedIn = true;
            }
        }
        
        return loggedIn;
    }
    
    public static void readerMemberOffline(Context context)
    {
        memberid = Common.readPreferences(context, "member_id", "");
        privatekey = Common.readPreferences(context, "private_key", "");
        encodedPassword = Common.readPreferences(context, "encrypted_password", "");
        encodedUsername = Common.readPreferences(context, "encrypted_username", "");
    }
    
    public static AccountInfo restriveAccountInfo()
    {
        AccountInfo userInfo = new AccountInfo();
        AccountInfoResult resInfo = userInfo.getInfo();
        if( resInfo != AccountInfoResult.ACCOUNT_STATUS_OK )
        {
            userInfo = null;
        }
        else {
            accountInfo = userInfo;
        }
        
        return userInfo;
    }
    
    public static List<BookDetail> loadOwnerBook(Context context, boolean doGetNewData)
    {
        if( isLoggedIn(context) == true )
        {
            if( doGetNewData && Common.checkInternetConnection(context) )
            {
                BookBought bookBought = new BookBought(memberid);
               
                // For each book id that BookUtil lists as not yet deleted on the server, ask the
                // server to remove it. Only on success is the pending mark cleared and the cached
                // data and downloaded file removed, so a failed removal stays listed for the next
                // online load.
                ArrayList<String> deletedIds = BookUtil.loadEpubNotDeletedInServer();
                for (String deleteId : deletedIds) {
                    if (bookBought.doRemoveBook(deleteId)) {
                        BookUtil.saveDeletedEpub(deleteId, false);
                        Common.cleanCachedIfRemoveEpub(deleteId);
                        Common.deleteDownlodedFile(deleteId, context);
                    }
                }
                
                // Replaces the cached list, which getOwnerBooks keeps returning until the next
                // load.
                _ownerBooks = BookManager.getListBooks(context,false);
            }
            else
            {
                _ownerBooks = BookManager.getListBookOffline(context);
            }
            
            return _ownerBooks;
        }
        
        // Returns null rather than an empty list when no member is stored; getOwnerBooks is the
        // accessor that never returns null.
        return null;
    }
    
    public static List<BookDetail> getOwnerBooks()
    {
        // _ownerBooks starts as an empty list, and a null stored by a load is turned into a fresh
        // empty list here.
        return ( _ownerBooks == null ) ? new ArrayList<BookDetail>() : _ownerBooks;
    }
}
