/*
 * Bridges the page script in the reader's WebView to the native reader: script calls the annotated
 * methods on a background thread, and they forward work to the RenderActivity, the shared
 * BookMetadataManager, the MyWebView or the IWebViewHandler. Replies to the page are built as
 * javascript: URLs, with every string argument passed through jsString, and most are posted to the
 * UI thread before loadUrl runs. Highlights and notes go from createHighlight and createNote into
 * the metadata manager. loadHighlight and loadNote then repaint the entries for the current
 * chapter and bind clicks that call back through api.bookHighlightViewClick or
 * api.bookNoteViewClick. Other methods report page counts and progress and drive the show-content
 * and curl/flip image steps in the activity, while a few fields keep the last selected text,
 * parsed page numbers and accumulated search results.
 */
package com.sytarix.book;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.sytarix.komo.RenderActivity;
import com.sytarix.util.Highlight;
import com.sytarix.util.IWebViewHandler;
import com.sytarix.util.MyWebView;
import com.sytarix.util.Note;
import com.sytarix.util.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSInterface {
    /**
     * Set by casting the constructor's Context, so the constructor throws ClassCastException
     * unless it is given a RenderActivity.
     */
    private RenderActivity reader;
    /**
     * Created once and only appended to in this class, so each handleSearchResult call adds to the
     * results of earlier calls and hands the same list object to the activity again.
     */
    private ArrayList<SearchResult> arrSearchResult;

    /**
     * Starts empty, is written by the script through the setter and read back through the getter.
     */
    private String strContentOfSelectText = "";
    /**
     * Shared by getPageById and getCurrentPageByJS, so it holds whichever page number was parsed
     * last.
     */
    private int tempPage;
    private int pageGetByClass;
    private IWebViewHandler webViewHandler;
    private MyWebView webview;

    public JSInterface(Context c, IWebViewHandler webViewHandler, MyWebView webview) {
        this.reader = (RenderActivity) c;
        arrSearchResult = new ArrayList<SearchResult>();
        this.webViewHandler = webViewHandler;
        this.webview = webview;
    }

    @JavascriptInterface
    public void setStrContentOfSelectText(String strContentOfSelectText) {
        this.strContentOfSelectText = strContentOfSelectText;
    }

    @JavascriptInterface
    public String getStrContentOfSelectText() {
        return this.strContentOfSelectText;
    }

    @JavascriptInterface
    public void updateNote(final String token, String noteResult, String noteHl) {

        // The note is stored first, then its colour is mapped to a highlight type so the painted
        // span in the page matches the stored note.
        BookMetadataManager.getInstance().updateNote(token, noteResult, noteHl);
        String hlType = BookMetadataManager.getNoteColorType(noteHl);

        // The repaint is posted to the UI thread because this method runs on the script's thread.
        loadUrlOnUiThread("javascript: updateHighlightType('" + jsString(token) + "','" + jsString(hlType) + "');");
    }

    @JavascriptInterface
    public void removeNote(final String token) {
        // The page is cleared only when the removal is reported. The list rebuild and page reload
        // always run, on the UI thread.
        reader.runOnUiThread(new Runnable() {
            public void run() {
                if (BookMetadataManager.getInstance().removeNote(token)) {
                    webview.loadUrl("javascript:clearHighlightColor('" + jsString(token) + "')");
                }
                reader.joinNoteHighlightList();
                reader.reloadCurrentPage();
            }
        });
    }

    @JavascriptInterface
    public void updateHighlight(String token, String res) {
        // The page is repainted only when the manager reports the update succeeded; unlike
        // removal, the note/highlight list and the page are not rebuilt.
        if (BookMetadataManager.getInstance().updateHighlight(token, res)) {
            loadUrlOnUiThread("javascript:updateHighlightType('" + jsString(token) + "', '" + jsString(res) + "')");
        }
    }

    @JavascriptInterface
    public void removeHighlight(final String token) {
        // Same sequence as removeNote: clear the page only when the removal is reported, then
        // always rebuild the list and reload the page.
        reader.runOnUiThread(new Runnable() {
            public void run() {
                if (BookMetadataManager.getInstance().removeHighlight(token)) {
                    webview.loadUrl("javascript:clearHighlightColor('" + jsString(token) + "')");
                }
                reader.joinNoteHighlightList();
                reader.reloadCurrentPage();
            }
        });
    }

    @JavascriptInterface
    public void setTotalChapterPageAndMakeFlip(int totalPage) {
    }


    @JavascriptInterface
    public void setPageCountForChapterRenderForeground(int pageCount, int chapterIndex){
        Log.e("Render in foreground", "new page count: " + pageCount + " in chapter index: " + chapterIndex);
        RenderActivity.logStep("POST PAGE NUMBER FROM CLIENT: " + pageCount + " - CHAPTER: " + chapterIndex);
        // The count comes from the script after it lays out the chapter in the foreground and is
        // passed on unchanged.
        reader.updateViewPageStatus(pageCount, chapterIndex);
    }

    @JavascriptInterface
    public void setPageIndexEachToc(int indexEachPage, int tocIndex) {
        BookToc toc = this.reader.getBookToc(tocIndex);
        if (null != toc) {
            // A positive index is made zero-based and zero or less is kept as is, e.g. 1 becomes
            // 0, 5 becomes 4, 0 stays 0.
            toc.setPageInChapter(indexEachPage > 0 ? indexEachPage - 1 : indexEachPage);
        }
    }

    @JavascriptInterface
    public void setPageIndexEachBookNote(int indexEachPage, int pageIndex, int noteIndex) {
        Note note = this.reader.getBookNote(noteIndex);
        if (null != note) {
            // The absolute page is the chapter's start page plus the offset, e.g. 10 + 3 = 13,
            // stored on the highlight the note wraps.
            note.getSt().setPage(pageIndex + indexEachPage);
        }
    }

    @JavascriptInterface
    public void setPageIndexEachBookHighlight(int indexEachPage, int pageIndex, int noteIndex) {
        Highlight hl = this.reader.getBookHighlight(noteIndex);
        if (null != hl) {
            // Same sum as for notes, e.g. pageIndex 10 and indexEachPage 3 give page 13.
            hl.setPage(pageIndex + indexEachPage);
        }
    }

    @JavascriptInterface
    public void bookNoteViewClick(String token) {
        // The token goes to the activity's main handler with code 4; highlights use 5, so the
        // handler tells the two kinds of click apart.
        this.reader.sendMessageToMainHandler(4, token);
    }

    @JavascriptInterface
    public void bookHighlightViewClick(String token) {
        Log.e("HIGHLIGHT CLICKED", "Highlight already clicked");
        this.reader.sendMessageToMainHandler(5, token);
    }

    @JavascriptInterface
    public void getPageById(String lastPageId) {
        // Integer.parseInt throws NumberFormatException on non-numeric text, which propagates back
        // to the script call.
        this.tempPage = Integer.parseInt(lastPageId);
        if (this.tempPage == 0) //Handle case 0 page.
            this.tempPage = 1;

        // The page arrives one-based and is passed zero-based, e.g. "5" goes to page 4; "0" is
        // raised to 1 first so page 0 is requested instead of -1.
        webViewHandler.goToPageByJS(this.tempPage - 1);
    }

    @JavascriptInterface
    public int getPageByClass(String page) {
        // Throws NumberFormatException for non-numeric input; otherwise the parsed value is both
        // stored and returned.
        this.pageGetByClass = Integer.parseInt(page);
        return this.pageGetByClass;
    }

    @JavascriptInterface
    public void updateCurrentPage(int currentPage) {
        this.reader.UpdateMorePageFromNoteHighLight(currentPage);
    }

    @JavascriptInterface
    public void handleSearchResult(String jsonSearchResult) {

        try {
            // Each element needs left, top, preText and page, with preText stored as the result's
            // text; getString throws if a key is missing.
            JSONArray arrResult = new JSONArray(jsonSearchResult);

            for (int i = 0; i < arrResult.length(); i++) {
                JSONObject obj = arrResult.getJSONObject(i);
                SearchResult sr = new SearchResult();
                sr.left = obj.getString("left");
                sr.top = obj.getString("top");
                sr.text = obj.getString("preText");
                sr.page = obj.getString("page");
                this.arrSearchResult.add(sr);
            }

            // On a JSON error the catch skips this call, but results added before the failing
            // element stay in the list.
            this.reader.setSearchResult(this.arrSearchResult, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void createHighlight(String token, String sc, String ec, String so, String eo, String CAC, String hlT, String txt, String page) {
        // Selection mode ends first, and the current spine resource id is stored with the
        // highlight so later repaints can match it to its chapter.
        this.webview.endSelectionMode();
        String spineIdHref = this.reader.getGenBookChapterHTML().getCurrentSpineReference().getResource().getId();
        Highlight h = BookMetadataManager.getInstance().createHighlight(token, sc, ec, so, eo, CAC, hlT, txt, page, spineIdHref);
        // The click handler and list rebuild run now; the full repaint is posted to the UI thread
        // because loadHighlight calls loadUrl directly.
        this.loadHighlightEvent(h);
        this.reader.joinNoteHighlightList();
        this.reader.runOnUiThread(new Runnable() {
            public void run() {
                loadHighlight(webview);
            }
        });
    }

    /**
     * Paints one highlight without checking its deleted flag or chapter, and calls loadUrl
     * directly, so it must be called on the UI thread.
     */
    public void loadHighlightManual(Highlight hl) {
        String js = "javascript:highlightItem('" + jsString(hl.getId()) + "','"
                + jsString(hl.getSc()) + "','" + jsString(hl.getSo()) + "','"
                + jsString(hl.getEc()) + "','" + jsString(hl.getEo()) + "','"
                + jsString(hl.getCAC()) + "');"
                + "updateHighlightType('" + jsString(hl.getId()) + "', '" + jsString(hl.getHlT()) + "'); " + "alert('xxx');";

        this.webview.loadUrl(js);
        this.loadHighlightEvent(hl);
    }

    /**
     * Repaints every highlight that is not marked deleted and whose spine id equals the current
     * chapter's resource id, then binds its click. An exception stops the loop, so entries after
     * the failing one are not painted.
     */
    @JavascriptInterface
    public void loadHighlight(WebView wv) {
        try {
            List<Highlight> highlightList = BookMetadataManager.getInstance().getHighlightList();

            for (int i = 0; i < highlightList.size(); i++) {
                Highlight hl = highlightList.get(i);
                if (!hl.isDeleted()) {
                    String spineIdHref = this.reader.getCurrentChapter().getResource().getId();

                    if (hl.getSpineIdRef().equals(spineIdHref)) {
                        // The script receives sc, so, ec, eo in that order, which differs from the
                        // sc, ec, so, eo order of createHighlight's parameters.
                        String js = "javascript:highlightItem('" + jsString(hl.getId()) + "','"
                                + jsString(hl.getSc()) + "','" + jsString(hl.getSo()) + "','"
                                + jsString(hl.getEc()) + "','" + jsString(hl.getEo()) + "','"
                                + jsString(hl.getCAC()) + "');"
                                + "updateHighlightType('" + jsString(hl.getId()) + "', '" + jsString(hl.getHlT()) + "');";
                        wv.loadUrl(js);
                        this.loadHighlightEvent(hl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void createNote(String token, String sc, String ec, String so, String eo, String CAC, String noteResult, String txt, String page, String resType) {
        // Unlike createHighlight, no repaint is scheduled here; only the click handler is bound
        // and the list rebuilt.
        this.webview.endSelectionMode();
        String spineIdHref = this.reader.getGenBookChapterHTML().getCurrentSpineReference().getResource().getId();
        Note note = BookMetadataManager.getInstance().createNote(token, sc, ec, so, eo, CAC, noteResult, txt, page, spineIdHref, resType);
        this.loadNoteEvent(note);
        this.reader.joinNoteHighlightList();
    }

    /**
     * Works like loadHighlight, but the deleted flag and spine id come from the note's wrapped
     * highlight, highlightItem gets an extra 'note' argument, and the type shown is the note
     * colour mapped by getNoteColorType.
     */
    @JavascriptInterface
    public void loadNote(WebView wv) {
        try {
            List<Note> noteList = BookMetadataManager.getInstance().getNoteList();

            for (int i = 0; i < noteList.size(); i++) {
                Note note = noteList.get(i);
                Highlight hl = note.getSt();
                if (!hl.isDeleted()) {
                    String spineIdHref = this.reader.getGenBookChapterHTML().getCurrentChapter().getResource().getId();

                    if (hl.getSpineIdRef().equals(spineIdHref)) {
                        String hlType = BookMetadataManager.getNoteColorType(hl.getHlType());
                        String js = "javascript:highlightItem('" + jsString(hl.getId()) + "','"
                                + jsString(hl.getSc()) + "','" + jsString(hl.getSo()) + "','"
                                + jsString(hl.getEc()) + "','" + jsString(hl.getEo()) + "','"
                                + jsString(hl.getCAC()) + "','note');updateHighlightType('"
                                + jsString(hl.getId()) + "','" + jsString(hlType) + "');";
                        wv.loadUrl(js);
                        this.loadNoteEvent(note);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds a jQuery click on the highlight.<id> elements that calls back into bookNoteViewClick;
     * unlike loadHighlightEvent it does not remove earlier click handlers first.
     */
    @JavascriptInterface
    private void loadNoteEvent(final Note note) {
        this.reader.runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl("javascript:$('highlight." + jsString(note.getSt().getId()) + "').click(function(){ api.bookNoteViewClick('" + jsString(note.getSt().getId()) + "') });");
            }
        });
    }

    /**
     * Removing earlier handlers with off('click') before binding leaves one handler even though
     * createHighlight and loadHighlight both bind the same highlight.
     */
    @JavascriptInterface
    private void loadHighlightEvent(final Highlight hl) {
        this.reader.runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl("javascript:$('highlight." + jsString(hl.getId()) + "').off('click').click(function(){ api.bookHighlightViewClick('" + jsString(hl.getId()) + "') });");
            }
        });
    }

    /**
     * Escapes a value for a single-quoted JavaScript literal inside a javascript: URL, e.g. O'Neil
     * becomes O\'Neil and a newline becomes \n. String.valueOf turns null into the text null.
     * Angle brackets and % become hex escapes, so the URL holds no raw % that could be read as a
     * URL escape.
     */
    private static String jsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                case '%': sb.append("\\x25"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @JavascriptInterface
    public int getCurrentPageByJS(String curpage) {
        // Writes the same tempPage field used by getPageById; throws NumberFormatException on
        // non-numeric input.
        this.tempPage = Integer.parseInt(curpage);
        return this.tempPage;
    }

    @JavascriptInterface
    public void jsError(String log) {
        Log.e("JSInterface", "JSError: " + log);
    }

    @JavascriptInterface
    public void updateProgress() {
        // With a pending bookmark target, the page in the chapter is its share of the chapter's
        // words times the page count, e.g. 300 of 1000 words over 10 pages gives page 3. The
        // word-count check avoids dividing by zero, in which case page 0 is used.
        if (this.reader.getNeedToGoToPageWithBookMarkPage() > 0) {
            int pageInChapter = 0;
            if (this.reader.getNeedToGoToPageWithBookMarkPage() > 0 && this.reader.getCurrentChapter().getTotalWords() > 0) {
                pageInChapter =
                        Math.round(this.reader.getNeedToGoToPageWithBookMarkPage() * this.reader.getCurrentChapter().getPageCount() / this.reader.getCurrentChapter().getTotalWords());
            }
            this.reader.gotoPageInCurrentChapter(pageInChapter);
            // The target is reset after navigating, so the next call takes the showContent branch.
            this.reader.resetNeedToGoToPageWithBookMarkPage();
        } else {
            showContent();
        }
        // Selection mode ends on both branches.
        this.webview.endSelectionMode();
    }


    @JavascriptInterface
    public void updateProgressFromNoteHighLight() {
        // The note/highlight id is reset before the content is shown.
        this.reader.resetNoteHighLightID();
        showContent();
    }

    @JavascriptInterface
    public void log(String log) {
    }

    @JavascriptInterface
    public void needChangetoLongTouch(final String hasSelection) {
        this.reader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any non-empty text counts as a selection; a null argument would throw inside the
                // posted task.
                webview.needDispatchLongTouched(!hasSelection.equalsIgnoreCase(""));
            }
        });
    }

    @JavascriptInterface
    public void selectionChanged(
            final String range,
            final String text,
            final String handleBounds,
            final String menuBounds) {
        this.reader.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The four strings are forwarded unchanged on the main handler's thread.
                webview.selectionChanged(range, text, handleBounds, menuBounds);
            }
        });
    }


    @JavascriptInterface
    public void setContentWidth(float width, float device) {
        // Called directly on the script's thread, not posted to the UI thread.
        webview.setContentWidth(width, device);
        Log.d("JAVASCRIPT", "contentwidth from api " + width);
    }

    @JavascriptInterface
    public boolean isSpecifiedDevice() {
        // True when Build.PRODUCT contains the fixed marker string.
        return Build.PRODUCT.contains("Kindle");
    }


    @JavascriptInterface
    public void updateScreenView(){
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted because the flip image is redrawn through the activity's views.
                reader.refreshCurrentFlipImage();
            }
        });
    }

    @JavascriptInterface
    public void showContent() {
        // The page body stays hidden until the polling script makes it visible, then the native
        // view is shown after an optional delay.
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check document.readyState every 10ms
                // until it is complete, then show the body content
                String jsScript = "var readyStateCheckInterval = setInterval(function() {" +
                        "    if (document.readyState === \"complete\") {" +
                        "        var body = document.getElementsByTagName(\"body\")[0];" +
                        "        if(body) {" +
                        "clearInterval(readyStateCheckInterval);" +
                        "                  body.style.visibility  = 'visible'; $(window).trigger('resize');" +
                        "}" +
                        "    }" +
                        "}, 10);";
                // The immediately invoked function keeps the interval variable local, so
                // overlapping calls each clear their own timer.
                webview.loadUrl("javascript:(function(){" + jsScript + "})()");
                reader.setBackground();
                reader.updateBottomViewInfo();

                // The delay is 300 ms right after a new chapter load and 0 otherwise; the flag is
                // cleared before the delayed task so later calls do not wait.
                int showTimeOut = 0;
                if (reader.mCurl_IsLoadNewChapter) {
                    showTimeOut = 300;
                }
                reader.mCurl_IsLoadNewChapter = false;
                reader.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reader.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webview.setVisibility(View.VISIBLE);
                                reader.hideLoading();
                                Log.e("yyyy", "WILLING TO SHOW CONTENT.....");
                                // Both curl flags are set before hideCurlPageAndMakeFlipImage
                                // runs.
                                reader.mCurl_CouldHideCurlPageByMoving = true;
                                reader.mCurl_CouldHideCurlPageByJs = true;
                                reader.hideCurlPageAndMakeFlipImage(true);
                            }
                        });

                    }
                }, showTimeOut);
            }
        });
    }

    @JavascriptInterface
    public void createFlipImages() {
        // The flip image is made 200 ms later, then posted again through runOnUiThread.
        this.reader.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reader.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reader.makeFlipImage();
                    }
                });
            }
        }, 200);
    }

    @JavascriptInterface
    public void updateLeftCurlImage(){
        // Left, right and finish curl steps are posted separately, so they run on the UI thread in
        // the order the script calls them.
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader.makeLeftCurlImage();
            }
        });
    }

    @JavascriptInterface
    public void updateRightCurlImage(){
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader.makeRightImage();
            }
        });
    }

    @JavascriptInterface
    public void finishUpdateCurlImage(){
        reader.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reader.finishMakeCurlImage();
            }
        });
    }

    @JavascriptInterface
    public void setFontSize(int size) {
        // The size is an int, so it needs no escaping; the jQuery '*' selector sets it on every
        // element.
        String js = "$('*').css('font-size','" + size + "px');";
        loadUrlOnUiThread("javascript:(function(){" + js + "})()");
    }

    @JavascriptInterface
    public void addCSSRuleChapter(int genBookType) {
        // API 21 and above get jsV8Engine = 1 and addJsRule; older versions get 0 and addJsRuleV4.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String addCssJS = "javascript:(function(){"  + "jsV8Engine = 1; "
                    + "addJsRule(" + genBookType + "); "
                    + "})()";
            loadUrlOnUiThread(addCssJS);
        }else{
            String addCssJS = "javascript:(function(){"  + "jsV8Engine = 0; "
                    + "addJsRuleV4(" + genBookType + ");"
                    + "})()";
            loadUrlOnUiThread(addCssJS);
        }
    }

    @JavascriptInterface
    public void loadTotalChapterPageAndMakeFlip(final int contentViewWidth) {
        // The threshold here is API 20, one below addCSSRuleChapter's, so on API 20 this picks
        // loadTotalPage while that one picks the V4 rule.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
            String loadTotalPageJS = "javascript:(function(){"
                    + "loadTotalPage("+ contentViewWidth+");"
                    + "})()";
            loadUrlOnUiThread(loadTotalPageJS);
        }else{
            String loadTotalPageJS = "javascript:(function(){"
                    + "loadTotalPageV4("+ contentViewWidth+");"
                    + "})()";
            loadUrlOnUiThread(loadTotalPageJS);
        }
    }

    /**
     * The page's script calls this class on its own thread, and WebView calls must run on the UI
     * thread.
     */
    private void loadUrlOnUiThread(final String url) {
        reader.runOnUiThread(new Runnable() {
            public void run() {
                webview.loadUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void openFootNote(int pageindex) {
        Log.e("GO TO FOOTNOTE", "PAGE: " + pageindex);
        // The page index goes to the main handler as text with code 3.
        this.reader.sendMessageToMainHandler(3, Integer.toString(pageindex));
    }

    @JavascriptInterface
    public void jsToOpenTocByTocId(String tocId) {
        // When the activity disallows opening the table of contents, the request is dropped
        // without a reply.
        if (this.reader.isAllowOpenToc()) {
            this.reader.sendMessageToMainHandler(2, tocId);
        }
    }

    @JavascriptInterface
    public void jsToOpenImage(String imagePath) {
        // The image path goes to the main handler unchanged with code 7.
        this.reader.sendMessageToMainHandler(7, imagePath);
    }
}
