/*
 * Hosts a paginated chapter in a WebView and turns touches into page flips, taps and text
 * selection. It drives the page script through javascript: URLs passed to loadUrl. onTouchEvent
 * sorts each gesture: horizontal swipes go to the owning RenderActivity for curl flips, double
 * taps start selection, and short taps toggle the reader menu or close the context popup. The page
 * script reports back through the interface registered as "api", for example via selectionChanged
 * and setContentWidth, and those values drive page offsets and handle placement. Selection mode is
 * marked by the drag layer being attached as a child view, and starting, ending and redrawing it
 * are posted to handlers rather than done inline.
 */
package com.sytarix.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sytarix.book.BookChapter;
import com.sytarix.book.JSInterface;
import com.sytarix.komo.R;
import com.sytarix.komo.RenderActivity;
import com.sytarix.util.selecttext.drag.DragController;
import com.sytarix.util.selecttext.drag.DragLayer;
import com.sytarix.util.selecttext.drag.DragListener;
import com.sytarix.util.selecttext.drag.DragSource;
import com.sytarix.util.selecttext.drag.MyAbsoluteLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A WebView that is also the listener of the DragController built in createSelectionLayer, so
 * dragging either selection handle arrives in onDragMove and onDragEnd here.
 */
public class MyWebView extends WebView implements DragListener {
    /**
     * Fraction of a handle image's width placed on the outer side of the selection edge. The draw
     * handler shifts the start handle left by 75% of its width and the end handle by 25%, and
     * onDragEnd adds the same amounts back.
     */
    private static final float CENTERING_SHORTER_MARGIN_RATIO = .25f;
    /**
     * Pixels subtracted from each handle's y position in onDragEnd before it is sent to the page
     * script.
     */
    private static final int JACK_UP_PADDING = 2;
    /**
     * Milliseconds. An ACTION_UP that comes within this time of its ACTION_DOWN counts as a click
     * for the menu toggle at the end of onTouchEvent.
     */
    private static final int MAX_CLICK_DURATION = 500;
    /**
     * Width in pixels of each hit box beside a handle point tested by checkPosition.
     */
    private static int mSelectorWidh = 87;
    /**
     * Lower edge of the checkPosition hit box, measured down from the handle point's y.
     */
    private static int anchorHeight = 45;
    /**
     * Pixels added above and below the menu bounds in selectionChanged before they are converted.
     */
    private static int textHeight = 25;
    /**
     * The values 0 and 1 are stored as the Integer tags of the two handle views and read back into
     * mLastTouchedSelectionHandle when a handle is pressed.
     */
    private final int SELECTION_START_HANDLE = 0;
    private final int SELECTION_END_HANDLE = 1;
    private final int SELECTION_HIDDEN = -1;
    /**
     * SELECTION_HIDDEN means no handle has been touched. It is reset when selection mode ends.
     */
    private int mLastTouchedSelectionHandle = SELECTION_HIDDEN;
    /**
     * Set when the finger moves more than 10 page units in select-text mode, or by
     * openSelectedTextPopup. While true, an ACTION_UP does not end selection mode as a plain tap.
     * It is reset on every ACTION_UP.
     */
    public boolean mScrolling = false;

    private RenderActivity reader;
    private BookChapter currentChapter;
    /**
     * Zero-based page within the current chapter. goToPage multiplies it by windowWidthJS to get
     * the horizontal scroll offset.
     */
    private int currentPage = 0;
    private int currentChapterIndex;
    private boolean launchApp;
    private boolean needShowMenuPopup = false;
    private boolean changeOrentationMode;

    @SuppressWarnings("unused")
    private ClipboardManager mClipboard;

    public ClipboardManager getmClipboard() {
        return mClipboard;
    }

    public int getCurrentChapterIndex() {
        return currentChapterIndex;
    }

    public void setCurrentChapterIndex(int currentChapterIndex) {
        this.currentChapterIndex = currentChapterIndex;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public boolean isLaunchApp() {
        return launchApp;
    }

    public void setLaunchApp(boolean launchApp) {
        this.launchApp = launchApp;
    }

    public BookChapter getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(BookChapter currentChapter) {
        this.currentChapter = currentChapter;
    }

    /**
     * Handle bounds in view pixels from the last selectionChanged. It is null outside selection
     * mode, and the start and draw handlers do nothing while it is null.
     */
    private Rect mSelectionBounds = null;
    protected Region lastSelectedRegion = null;

    protected String selectedRange = "";
    protected String selectedText = "";

    protected boolean inSelectionMode = false;
    protected int contentWidth = 0;

    /**
     * The handler goes into a static field, so it applies to every instance of this view.
     */
    public void setIWebViewHanlder(IWebViewHandler handler) {
        webViewHandler = handler;
    }

    private static IWebViewHandler webViewHandler;

    private Runnable mOnClipboardText;

    @Override
    public void invalidate() {
        super.invalidate();

        if (mClipboard != null && mClipboard.hasText() && mOnClipboardText != null) {
            try {
                mOnClipboardText.run();
                mClipboard.setText(null);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets a runnable that is run on invalidate while the clipboard holds text;
     * the clipboard is cleared afterwards.
     *
     * @param r A runnable set up to take the Clipboard text and use it.
     */
    public void setOnClipboardText(Runnable r) {
        mOnClipboardText = r;
    }

    public MyWebView(Context context) {
        // Each constructor reads the current scale and fetches the selection callback. It then
        // runs init before addJSInterface, because addJSInterface passes on the context that init
        // stores.
        super(context);

        mScale = getScale();
        actionModeCallback = (WebViewSelectionCallback.getInstane(this));
        init(context);
        addJSInterface();
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScale = getScale();
        actionModeCallback = (WebViewSelectionCallback.getInstane(this));
        init(context);
        addJSInterface();
    }

    public MyWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mScale = getScale();
        actionModeCallback = (WebViewSelectionCallback.getInstane(this));
        init(context);
        addJSInterface();
    }

    private Context context;

    private JSInterface jsi;

    private void init(Context context) {
        // The context is cast to RenderActivity, so this view can only be created with that
        // activity as its context; any other context fails here with a ClassCastException. The
        // selection drag layer and the context popup are built up front, so later touch handling
        // uses them directly.
        this.context = context;
        mClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        reader = (RenderActivity) context;

        createSelectionLayer(context);

        Region region = new Region();
        region.setEmpty();
        lastSelectedRegion = region;

        setHapticFeedbackEnabled(false);

        buildContextMenu(context);
    }

    public void openTableOfContent(int pageIndex) {
    }

    /**
     * Tells the page script where the last touch happened, together with the
     * current page and the view size.
     */
    public void startingTouchCurrentPosition() {
        // Locale.US keeps a dot as the decimal separator in %f whatever the device locale, so the
        // numbers stay valid JavaScript. The coordinates are the last ACTION_DOWN point in page
        // units.
        String startTouchUrl = String.format(Locale.US,
                "javascript:android.selection.startTouch(%f, %f, %d, %d, %d);",
                mLastTouchX, mLastTouchY, currentPage, getWidth(), getHeight());

        loadUrl(startTouchUrl);

    }

    private int x;
    private boolean isFirstClick = false;
    private long timer1 = 0, timer2 = 0;
    private float padding = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The raw coordinate and mScale both pass through convertDpToPx and are then divided,
        // giving the page-unit position used for the script calls and the scroll tracking.
        float xPoint = ScreenUtils.convertDpToPx(event.getX(), context)
                / ScreenUtils.convertDpToPx(mScale, context);
        float yPoint = ScreenUtils.convertDpToPx(event.getY(), context)
                / ScreenUtils.convertDpToPx(mScale, context);

        // Raw view pixels, kept separately for handle hit tests, popup placement and the
        // long-touch message.
        posX = (int) (event.getX());
        posY = (int) (event.getY());

        // Set once this touch has already acted (flip, ending selection, table of contents), so
        // the click check at the end does not also toggle the reader menu.
        boolean isSimpleTab = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;

            reader.initTouchDownForCurlPage(event);
            startClickTime = Calendar.getInstance().getTimeInMillis();
            x = (int) event.getX();

            // In select-text mode, a new press keeps the selection only if it lands in a handle
            // hit box. Anywhere else, select-text mode is switched off and the flag is set to -1.
            if (reader.isSelectTextMode) {
                if (checkPosition(posX, posY)) {
                    reader.setIsSelectText(1);
                } else {
                    reader.isSelectTextMode = false;
                    reader.setIsSelectText(-1);
                }
            }

            // timer1 and timer2 are written alternately on each ACTION_DOWN, so their difference
            // is the gap between the two latest presses. For example, presses at 1000 ms and 1300
            // ms give 300 and start selection, after which both timers are zeroed. The next press
            // is then compared with 0 and never qualifies on its own.
            if (!isFirstClick) {
                isFirstClick = true;
                timer1 = System.currentTimeMillis();
            } else {
                isFirstClick = false;
                timer2 = System.currentTimeMillis();
            }

            // Two taps within 500 ms count as a double tap and start text selection
            long interval = Math.abs(timer2 - timer1);
            if ((interval > 0) && (interval <= 500)) {
                timer1 = 0;
                timer2 = 0;
                startingTouchCurrentPosition();
                // Below API 21 the selection popup is opened here; on 21 and above the context
                // popup comes from the startActionMode overrides instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    openSelectedTextPopup();
                }
                reader.cancelChangeMenuFromClick();
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Horizontal drift from the ACTION_DOWN x, in raw pixels. More than 10 ends any
            // selection and hands the gesture to the page curl. No ACTION_MOVE path calls
            // super.onTouchEvent, so the WebView itself does not scroll during a move.
            float deltaX = (int) event.getX() - x;

            if (Math.abs(deltaX) > 10) {
                reader.canChangeReadingMenu = false;
                endSelectionMode();
                reader.initCurlPageWithMoving(event);
                return false;
            }
            // Outside select-text mode the move is consumed without further tracking.
            if (reader.getIsSelectText() != 1) {
                return true;
            }
            // Page-unit movement accumulated since the last reset. More than 10 on either axis
            // marks the touch as a scroll, so the coming ACTION_UP keeps the selection.
            mScrollDiffX += xPoint - mLastTouchX;
            mScrollDiffY += yPoint - mLastTouchY;
            mLastTouchX = xPoint;
            mLastTouchY = yPoint;

            if (Math.abs(mScrollDiffX) > 10 || Math.abs(mScrollDiffY) > 10) {
                mScrolling = true;
            }

            return false;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Shifts the previous end point into the start and records this release, 30 pixels
            // above the finger, as the new end for the next checkPosition test.
            if (reader.getIsSelectText() == 1) {
                startX = endX;
                startY = endY;
                endX = posX;
                endY = posY - 30;
            }

            // A release without scrolling while the drag layer is attached is a tap that dismisses
            // the selection.
            if (!mScrolling && this.isInSelectionMode()) {
                endSelectionMode();
                isSimpleTab = true;
            }

            mScrollDiffX = 0;
            mScrollDiffY = 0;
            mScrolling = false;

            // Swipe thresholds are in raw pixels: right by more than 100 goes to the previous page
            // and left by more than 100 to the next page. If a flip is already running, the curl
            // is released instead. For example, down at 500 and up at 380 gives -120 and a
            // next-page flip.
            float deltaX = (int) event.getX() - x;
            if (Math.abs(deltaX) > 100 && deltaX > 0) {
                if (isInSelectionMode()) {
                    endSelectionMode();
                    isSimpleTab = true;
                } else if (!reader.isTurningPage()) {

                    if (reader.mCurl_CouldGotoNextPage) {
                        reader.setAllowOpenToc(false);
                        reader.initCurlPageAndFlip(false);
                        reader.gotoPreviousPage();
                        Log.d("JAVASCRIPT", "FAK FAK RIGHT");
                    }
                    isSimpleTab = true;
                } else {
                    reader.releaseCurlPage();
                }

            } else if (Math.abs(deltaX) > 100 && deltaX < 0) {
                if (isInSelectionMode()) {
                    endSelectionMode();
                } else if (!reader.isTurningPage()) {
                    if (reader.mCurl_CouldGotoNextPage) {
                        reader.setAllowOpenToc(false);
                        // The next-page flip happens only when the reader reports a positive word
                        // count.
                        int totalWords = reader.getTotalWords();

                        if (totalWords > 0) {
                            // Page width rounded down to one decimal; the remainder is carried to the next flip
                            float widthTenths = (windowWidthJS + padding) * 10;
                            float fFixWidth = (float) Math.floor(widthTenths) / 10;
                            int iFixWidth = (int) fFixWidth;
                            // For example, with windowWidthJS 360.37 and padding 0: 3603.7 floors
                            // to 3603, fFixWidth is 360.3, iFixWidth is 360 and padding becomes
                            // about 0.3. The next flip starts from 360.67 and leaves about 0.6.
                            padding = fFixWidth - iFixWidth;
                            reader.initCurlPageAndFlip(true);
                            reader.gotoNextPage();
                        }
                    }
                    isSimpleTab = true;
                    Log.d("JAVASCRIPT", "FAK FAK LEFT");
                } else {
                    reader.releaseCurlPage();
                }
            } else {
                // Little or no horizontal movement finishes the curl image. In a chapter whose
                // spine reference index is -1, with selection off, it also allows the table of
                // contents and counts the touch as handled.
                reader.finishMakeCurlImage();
                if (currentChapter != null && currentChapter.getSpineReferenceIndex() == -1
                        && reader.getIsSelectText() == -1) {
                    reader.setAllowOpenToc(true);
                    isSimpleTab = true;
                }
            }

            // Outside select-text mode, a release within MAX_CLICK_DURATION of the press is a
            // click. It closes the context popup if shown; otherwise it toggles the reader menu,
            // unless the touch was already handled above.
            if (reader.getIsSelectText() == -1) {
                reader.isLongTouch = false;

                if (Calendar.getInstance().getTimeInMillis() - startClickTime < MAX_CLICK_DURATION) {
                    if (popupContextMenu.isShowing()) {
                        popupContextMenu.dismiss();
                    } else if (!isSimpleTab && !popupContextMenu.isShowing()) {
                        reader.changeMenuFromClick();
                    }
                }

            }
        }
        // Only ACTION_DOWN, ACTION_UP and other non-move actions reach the WebView's own handling,
        // and all of them report the event as consumed.
        super.onTouchEvent(event);
        return true;
    }

    public void openSelectedTextPopup() {
        // Uses the latest touch point as both start and end of a collapsed selection, so
        // checkPosition tests boxes on either side of it, then asks the script to select at that
        // point. Setting mScrolling keeps the ACTION_UP of the current touch from ending selection
        // mode as a tap.
        reader.enableSelectText();

        int x = MyWebView.this.getPositionX();
        int y = MyWebView.this.getPositionY();

        MyWebView.this.initPositionOfText(x, y);
        loadUrl("javascript:android.selection.longTouch();");

        mScrolling = true;
    }

    private int posX, posY;

    // Page width reported by JS
    public void setPageWidthJS(float f) {
        pageWidthJS = f;
        Log.d("JAVASCRIPT", ">>>> page width js " + pageWidthJS);
    }

    public float pageWidthJS;
    /**
     * Width of one page as set through setContentWidth. Page offsets and swipe padding are
     * computed from it.
     */
    public float windowWidthJS;

    public void goToPage() {
        endSelectionMode();
        // Any selection is dropped first. The offset is currentPage times the page width,
        // truncated; for example, page 3 at 360.5 gives 1081.
        int pageOfsetX = (int) (currentPage * windowWidthJS);
        RenderActivity.logStep("SCREEN WIDTH: " + windowWidthJS);
        Log.d("JAVASCRIPT", "Expect position >> " + pageOfsetX + " Page in chapter = " + currentPage);

        // A pending note highlight id takes priority over the page offset. The script retries
        // every 10 ms until the page defines jumpToElement, then jumps and updates progress.
        // JSONObject.quote turns the id into an escaped JavaScript string literal. The id is reset
        // afterwards, so the next call scrolls by page again.
        if (reader.getNoteHighLightID() != null) {
            String js = "function goToNotePage(id){" +
                    "    if(jumpToElement) return jumpToElement(id);" +
                    "    setTimeout(function(){goToNotePage(id);}, 10);" +
                    "}" +
                    " goToNotePage(" + JSONObject.quote(reader.getNoteHighLightID()) + ");" +
                    "window.api.updateProgress();";
            String finalJs = "javascript:(function(){" + js + "})()";

            loadUrl(finalJs);
            reader.resetNoteHighLightID();
        } else {
            loadUrl("javascript:(function(){ scrollToPageOffset (" + pageOfsetX + ", " + currentPage + "); })()");
        }
    }

    public void goToTempPage(int page, int imageType) {
        int pageOfsetX = (int) (page * windowWidthJS);
        String checkInAppJs = "";

        // 1: next curl image, 2: previous curl image, 3: finish the curl image update
        if (imageType == 1) {
            checkInAppJs = "window.api.updateRightCurlImage(); ";
        }
        if (imageType == 2) {
            checkInAppJs = "window.api.updateLeftCurlImage();";
        }
        if (imageType == 3) {
            checkInAppJs = "window.api.finishUpdateCurlImage(); ";
        }
        // Scrolls to the offset at once and calls the curl-image update 100 ms later. Any
        // imageType other than 1, 2 or 3 scrolls with an empty callback.
        loadUrl("javascript:(function(){" +
                " window.scroll(" + pageOfsetX + ",0); " +
                " setTimeout(function(){" + checkInAppJs + "}, 100); " +
                "})()");
    }

    public void jumtoElementInCurrentChapter(String id) {
        // The id is quoted with JSONObject.quote, so it arrives as one string literal even when it
        // contains quotes or backslashes.
        String url = "javascript:(function(){ jumpToElement(" + JSONObject.quote(id) + "); window.api.updateProgressFromNoteHighLight();})()";
        loadUrl(url);
    }

    public void jumpToPage(int page) {
        // Requires currentChapter to be set. Out-of-range pages, including negatives and any page
        // of a chapter with zero pages, are ignored and leave currentPage unchanged.
        if (page < 0 || page >= currentChapter.getPageCount()) {
            return;
        }
        currentPage = page;
        goToPage();
    }

    /**
     * Registers the JS interface under the name "api".
     */
    public void addJSInterface() {
        // webViewHandler is static and is read here, during construction. A handler set with
        // setIWebViewHanlder after construction does not reach this JSInterface, and the handler
        // is shared by all instances.
        jsi = new JSInterface(context, webViewHandler, this);
        addJavascriptInterface(jsi, "api");
    }

    // Runs the search in the page; results are delivered through the JS interface,
    // so the returned list stays empty
    public ArrayList<SearchResult> search(String query) {

        ArrayList<SearchResult> arrResult = new ArrayList<SearchResult>();
        // The query is quoted with JSONObject.quote, and the script sends its results as a JSON
        // string to api.handleSearchResult.
        String js = "var searchResults = epubSearch(" + JSONObject.quote(query) + ");" +
                "var jsonStr = JSON.stringify(searchResults);" +
                "api.handleSearchResult(jsonStr);";
        String finalJs = "javascript:(function(){" + js + "})()";

        loadUrl(finalJs);

        return arrResult;
    }

    //used to find the selection
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    public void initPositionOfText(int x, int y) {
        // Collapses start and end to one point, which makes checkPosition test the boxes on both
        // sides of it.
        startX = x;
        endX = x;
        startY = y;
        endY = y;
    }

    /**
     * Returns true when (x, y) lies in a hit box beside a handle point. Each box is mSelectorWidh
     * wide and runs from a few pixels below the point down to anchorHeight below it.
     */
    private boolean checkPosition(int x, int y) {
        boolean check = false;

        // Collapsed selection: with start (200, 300), a touch with x from 113 to 287 and y from
        // 310 to 345 is a hit.
        if (startX == endX && startY == endY) {
            if ((x < startX - mSelectorWidh || x > startX || y < startY + 10 || y > startY + anchorHeight) && (x < startX || x > startX + mSelectorWidh || y < startY + 10 || y > startY + anchorHeight))
                check = false;
            else
                check = true;
        } else {
            // Start left of end: one box spans the 87 pixels left of the start point and the other
            // the 87 pixels right of the end point, each from 5 to 45 pixels below its point.
            if (startX <= endX) {
                if (
                        (x < startX - mSelectorWidh || x > startX || y < startY + 5 || y > startY + anchorHeight)
                                && (x < endX || x > endX + mSelectorWidh || y < endY + 5 || y > endY + anchorHeight)
                        )
                    check = false;
                else
                    check = true;
            } else {
                // Start right of end: the roles swap, so the box left of the end point and the box
                // right of the start point are tested.
                if ((x < endX - mSelectorWidh || x > endX || y < endY + 5 || y > endY + anchorHeight) && (x < startX || x > startX + mSelectorWidh || y < startY + 5 || y > startY + anchorHeight))
                    check = false;
                else
                    check = true;
            }
        }

        return check;
    }

    /**
     * Raw x of the latest touch event.
     */
    public int getPositionX() {
        return posX;
    }

    public int getPositionY() {
        // Five pixels below the latest raw touch y; used as the collapsed selection point and for
        // popup placement.
        return posY + 5;
    }

    private PopupWindow popupContextMenu;

    @SuppressWarnings("unused")
    private View viewContextMenu;
    private LinearLayout layoutPopupContent;

    private WebViewSelectionCallback actionModeCallback;

    //===============================================================================
    // SELECTIONS
    //===============================================================================

    /**
     * The layout that houses the selection handles.
     */
    private DragLayer mSelectionDragLayer;
    /**
     * The controller that allows dragging the selection handles.
     */
    private DragController mDragController;
    private ImageView mStartSelectionHandle;
    private ImageView mEndSelectionHandle;
    private float mScrollDiffY;
    private float mLastTouchY;
    private float mScrollDiffX;
    private float mLastTouchX;

    private float mScale;
    private long startClickTime;

    protected void createSelectionLayer(Context context) {
        // The drag layer is both the drop target and the container passed to startDrag, and this
        // view is the listener, so moves and drops of either handle reach onDragMove and
        // onDragEnd.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Initializes the selection handles
        mSelectionDragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer, null);

        // Sets a controller to take care of the dragging actions
        mDragController = new DragController(context);
        mDragController.setDragListener(this);
        mDragController.addDropTarget(mSelectionDragLayer);

        mSelectionDragLayer.setDragController(mDragController);

        initSelectorCaret();
    }

    /**
     * Creates and initializes the selection handles.
     */
    private void initSelectorCaret() {

        // Earlier handle references are dropped, so the fields always point at the views inside
        // the current drag layer. This runs again each time selection mode starts.
        if (mStartSelectionHandle != null) {
            mStartSelectionHandle.destroyDrawingCache();
            mStartSelectionHandle = null;
        }

        if (mEndSelectionHandle != null) {
            mEndSelectionHandle.destroyDrawingCache();
            mEndSelectionHandle = null;
        }

        // On ACTION_DOWN a handle starts a drag and records which handle it is from its Integer
        // tag; other actions return false.
        OnTouchListener handleTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean handled = false;
                int action = e.getAction();
                if ((action == MotionEvent.ACTION_DOWN)) {
                    handled = startDrag(v);
                    mLastTouchedSelectionHandle = ((Integer) v.getTag()).intValue();

                }
                return handled;
            }
        };

        mStartSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.startHandle);
        mStartSelectionHandle.setAdjustViewBounds(true);
        // Gives each handle a width of at least 80 pixels.
        mStartSelectionHandle.setMinimumWidth(80);
        mStartSelectionHandle.setTag(new Integer(SELECTION_START_HANDLE));
        mStartSelectionHandle.setOnTouchListener(handleTouchListener);

        mEndSelectionHandle = (ImageView) mSelectionDragLayer.findViewById(R.id.endHandle);
        mEndSelectionHandle.setAdjustViewBounds(true);
        mEndSelectionHandle.setMinimumWidth(80);
        mEndSelectionHandle.setTag(new Integer(SELECTION_END_HANDLE));
        mEndSelectionHandle.setOnTouchListener(handleTouchListener);
    }

    /**
     * Clears the on screen selection, optionally after a delay of 500 ms.
     */
    public void clearSelection(boolean delay) {
        // The typeof check keeps the call harmless when the page has not defined android. The
        // delayed form posts through a new Handler on the calling thread, which therefore needs a
        // Looper.
        if (!delay) {
            loadUrl("javascript: if(typeof android !== 'undefined') android.selection.clearSelection();");

        } else {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript: if(typeof android !== 'undefined') android.selection.clearSelection();");

                }
            }, 500);
        }
    }

    /**
     * Positions the selection handles according to the selection bounds; on
     * API 21 and above the handles are hidden.
     */
    private android.os.Handler drawSelectionHandlesHandler = new android.os.Handler() {
        // Created with the view, so it is bound to the looper of the constructing thread, and the
        // positioning happens in a later message rather than in the caller.
        @Override
        public void handleMessage(Message msg) {
            if (mSelectionBounds != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mStartSelectionHandle.setVisibility(View.GONE);
                    mEndSelectionHandle.setVisibility(View.GONE);
                } else {
                    MyAbsoluteLayout.LayoutParams startLayoutParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
                    // For example, with a 40-pixel-wide start image and bounds left 100, top 200,
                    // the handle goes to x 70 (100 minus 30) and y 240. x never drops below -30,
                    // and a negative top gives y 0.
                    int startViewWidth = mStartSelectionHandle.getDrawable().getIntrinsicWidth();
                    startLayoutParams.x = (int) (mSelectionBounds.left - (startViewWidth * (1 - CENTERING_SHORTER_MARGIN_RATIO)));
                    startLayoutParams.y = mSelectionBounds.top;

                    // Ensure we don't place it outside the visible screen
                    int minframeLeft = -(int) (startViewWidth * (1 - CENTERING_SHORTER_MARGIN_RATIO));
                    startLayoutParams.x = startLayoutParams.x < minframeLeft ? minframeLeft : startLayoutParams.x;

                    startLayoutParams.y = startLayoutParams.y < 0 ? 0 : 40 + startLayoutParams.y;

                    mStartSelectionHandle.setLayoutParams(startLayoutParams);

                    MyAbsoluteLayout.LayoutParams endLayoutParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();
                    int endViewWidth = mEndSelectionHandle.getDrawable().getIntrinsicWidth();
                    // The end handle sits at the right edge minus a quarter of its width; for
                    // example, right 300 with width 40 gives 290. y is bottom plus 40, and the
                    // left clamp uses the three-quarter width as for the start.
                    endLayoutParams.x = (int) (mSelectionBounds.right - (endViewWidth * CENTERING_SHORTER_MARGIN_RATIO));
                    endLayoutParams.y = mSelectionBounds.bottom;

                    minframeLeft = -(int) (endViewWidth * (1 - CENTERING_SHORTER_MARGIN_RATIO));
                    endLayoutParams.x = endLayoutParams.x < minframeLeft ? minframeLeft : endLayoutParams.x;
                    endLayoutParams.y = endLayoutParams.y < 0 ? 0 : 40 + endLayoutParams.y;

                    mEndSelectionHandle.setLayoutParams(endLayoutParams);
                }
            }
        }
    };

    /**
     * Helper method to draw both selection handles according to selection bounds.
     */
    private void drawSelectionHandles() {
        drawSelectionHandlesHandler.sendEmptyMessage(0);
    }


    /**
     * @see DragListener#onDragEnd()
     */
    @Override
    public void onDragEnd() {
        // Undoes the draw handler's offsets: it adds back 75% (start) or 25% (end) of the handle
        // width, subtracts the scroll position and JACK_UP_PADDING, then converts to page units by
        // dividing by the density-independent scale.
        MyAbsoluteLayout.LayoutParams startLayoutParams = (MyAbsoluteLayout.LayoutParams) mStartSelectionHandle.getLayoutParams();
        MyAbsoluteLayout.LayoutParams endLayoutParams = (MyAbsoluteLayout.LayoutParams) mEndSelectionHandle.getLayoutParams();

        // Scale the screen coordinates for the selection handle's position
        // to css pixels
        float scale = ScreenUtils.getDensityIndependentValue(mScale, context);

        float startX = startLayoutParams.x - getScrollX() + (mStartSelectionHandle.getWidth() * (1 - CENTERING_SHORTER_MARGIN_RATIO));
        float startY = startLayoutParams.y - getScrollY() - JACK_UP_PADDING;

        float endX = endLayoutParams.x - getScrollX() + (mEndSelectionHandle.getWidth() * CENTERING_SHORTER_MARGIN_RATIO);
        float endY = endLayoutParams.y - getScrollY() - JACK_UP_PADDING;

        startX = ScreenUtils.getDensityIndependentValue(startX, context) / scale;
        startY = ScreenUtils.getDensityIndependentValue(startY, context) / scale;
        endX = ScreenUtils.getDensityIndependentValue(endX, context) / scale;
        endY = ScreenUtils.getDensityIndependentValue(endY, context) / scale;

        // Only the handle last touched is sent, and only when both of its coordinates are
        // positive.
        if ((mLastTouchedSelectionHandle == SELECTION_START_HANDLE) && (startX > 0) && (startY > 0)) {
            String saveStartString = String.format(Locale.US,
                    "javascript: android.selection.setStartPos(%f, %f);",
                    startX, startY);

            loadUrl(saveStartString);
        } else if ((mLastTouchedSelectionHandle == SELECTION_END_HANDLE) && (endX > 0) && (endY > 0)) {
            String saveEndString = String.format(Locale.US,
                    "javascript: android.selection.setEndPos(%f, %f);",
                    endX, endY);
            loadUrl(saveEndString);
        }

    }

    /**
     * @see com.sytarix.util.selecttext.drag.DragListener#onDragStart(com.sytarix.util.selecttext.drag.DragSource, java.lang.Object, int)
     */
    @Override
    public void onDragStart(DragSource source, Object info, int dragAction) {
    }

    /**
     * @see com.sytarix.util.selecttext.drag.DragListener#onDragMove(int, int)
     */
    @Override
    public void onDragMove(int x, int y) {
        // Moves the drag point onto the text under each handle. The start uses x + 20 minus half
        // its width and y minus its height; the end uses x - 10 minus half its width and y minus
        // 1.2 times its height. For example, a 40 by 50 end handle at (200, 400) gives (170, 340)
        // before scaling.
        float scale = ScreenUtils.convertDpToPx(mScale, context);

        float startX = x + 20 - (mStartSelectionHandle.getWidth() / 2);
        float startY = y - mStartSelectionHandle.getHeight() * 1;

        float endX = x - 10 - (mEndSelectionHandle.getWidth() / 2);
        float endY = y - mEndSelectionHandle.getHeight() * 1.2f;

        startX = ScreenUtils.convertDpToPx(startX, context) / scale;
        startY = ScreenUtils.convertDpToPx(startY, context) / scale;
        endX = ScreenUtils.convertDpToPx(endX, context) / scale;
        endY = ScreenUtils.convertDpToPx(endY, context) / scale;

        // Only the last touched handle's position goes to the script, and only when both
        // coordinates are positive.
        if ((mLastTouchedSelectionHandle == SELECTION_START_HANDLE) && (startX > 0) && (startY > 0)) {
            String saveStartString = String.format(Locale.US,
                    "javascript: android.selection.actionMoveStart(%f, %f);",
                    startX, startY);

            loadUrl(saveStartString);
        }
        if (mLastTouchedSelectionHandle == SELECTION_END_HANDLE && (endX > 0) && (endY > 0)) {
            String saveEndString = String.format(Locale.US,
                    "javascript: android.selection.actionMoveEnd(%f, %f);",
                    endX, endY);
            loadUrl(saveEndString);
        }
    }

    /**
     * The scale percentage of the page. Required to display selection handles
     * at correct position on-screen.
     */
    public void onScaleChanged(float oldScale, float newScale) {
        // mScale is read by the touch conversion in onTouchEvent, by the drag callbacks and by
        // selectionChanged.
        mScale = newScale;
    }


    public void selectionChanged(String range, String text, String handleBounds, String menuBounds) {
        // Ignored while a page flip is running. Each handle bound from the JSON (left, top, right,
        // bottom) goes through getDensityDependentValue and is multiplied by the
        // density-independent scale. The menu bounds are first widened by textHeight above and
        // below.
        try {
            if (!reader.isTurningPage()) {

                JSONObject selectionBoundsObject = new JSONObject(handleBounds);
                float scale = ScreenUtils.getDensityIndependentValue(mScale, context);
                Rect handleRect = new Rect();
                handleRect.left = (int) (ScreenUtils.getDensityDependentValue(selectionBoundsObject.getLong("left"), getContext()) * scale);
                handleRect.top = (int) (ScreenUtils.getDensityDependentValue(selectionBoundsObject.getLong("top"), getContext()) * scale);
                handleRect.right = (int) (ScreenUtils.getDensityDependentValue(selectionBoundsObject.getLong("right"), getContext()) * scale);
                handleRect.bottom = (int) (ScreenUtils.getDensityDependentValue(selectionBoundsObject.getLong("bottom"), getContext()) * scale);

                mSelectionBounds = handleRect;

                selectedRange = range;
                selectedText = text;

                JSONObject menuBoundsObject = new JSONObject(menuBounds);

                Rect displayRect = new Rect();
                displayRect.left = (int) (ScreenUtils.getDensityDependentValue(menuBoundsObject.getLong("left"),
                        getContext()) * scale);
                displayRect.top = (int) (ScreenUtils.getDensityDependentValue(menuBoundsObject.getLong("top") - textHeight,
                        getContext()) * scale);
                displayRect.right = (int) (ScreenUtils.getDensityDependentValue(menuBoundsObject.getLong("right"),
                        getContext()) * scale);
                displayRect.bottom = (int) (ScreenUtils.getDensityDependentValue(menuBoundsObject.getLong("bottom") + textHeight,
                        getContext()) * scale);

                // Order matters: the popup is shown first, then starting selection is posted, then
                // handle drawing. Both handlers share the looper, so the layer is attached before
                // the handles are positioned.
                showReaderContextMenu();

                if (!isInSelectionMode()) {
                    startSelectionMode();
                }

                drawSelectionHandles();

            }
        } catch (Exception e) {
            // A malformed JSON string or a missing field stops processing here. Values assigned
            // before the failure, such as mSelectionBounds, selectedRange and selectedText, stay
            // set.
            e.printStackTrace();
        }
    }

    public void needDispatchLongTouched(boolean needDispathLongTouch) {
        // Sends the raw touch position as "x;y" with code 6 to the reader's main handler, and only
        // when asked to.
        if (needDispathLongTouch)
            reader.sendMessageToMainHandler(6, posX + ";" + posY);
    }

    /**
     * Sets the content width and the page width reported by JS.
     *
     * @param contentWidth
     * @param pageWidth
     */
    public void setContentWidth(float contentWidth, float pageWidth) {
        // Also sets windowWidthJS, which page offsets and swipe padding use. The content width is
        // truncated to an int.
        this.contentWidth = (int) contentWidth;
        windowWidthJS = pageWidth;
    }

    /**
     * @return the content width set through setContentWidth
     */
    @Override
    public int getContentWidth() {
        // Returns the truncated value stored by setContentWidth, not a width measured by the
        // WebView.
        return contentWidth;
    }

    public int getPageWidth() {
        return (int) windowWidthJS;
    }

    /**
     * Starts the selection mode: attaches the selection drag layer sized to
     * the content.
     */
    private android.os.Handler startSelectionModeHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // isInSelectionMode checks whether the drag layer is attached, so selection mode
            // begins only when this message runs, after startSelectionMode has returned. The
            // handles are looked up again, and the layer is removed from this view first because
            // addView rejects a child that already has a parent.
            if (mSelectionBounds != null) {
                initSelectorCaret();

                if (mSelectionDragLayer.getParent() != null) {
                    removeView(mSelectionDragLayer);
                }

                addView(mSelectionDragLayer);

                // Size the selection layer to the content height and ten times the content width
                int parentHeight = (int) Math.ceil(ScreenUtils.getDensityDependentValue(getContentHeight(), context));
                ViewGroup.LayoutParams layerParams = mSelectionDragLayer.getLayoutParams();
                layerParams.height = parentHeight;
                layerParams.width = 10 * contentWidth;
                mSelectionDragLayer.setLayoutParams(layerParams);

                mLastTouchedSelectionHandle = SELECTION_START_HANDLE;
            }
        }
    };

    public void startSelectionMode() {
        startSelectionModeHandler.sendEmptyMessage(0);
    }

    /**
     * Stops the selection mode: removes the selection drag layer, dismisses the
     * context menu and clears the selection in the page.
     */
    private android.os.Handler endSelectionModeHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs in a later message, like the start handler. The popup is dismissed only while
            // this view is attached. Clearing mSelectionBounds makes any queued draw or start
            // message do nothing. The page selection is cleared at once, not delayed.
            removeView(mSelectionDragLayer);

            if (getParent() != null) {
                if (popupContextMenu != null && popupContextMenu.isShowing())
                    popupContextMenu.dismiss();
            }
            mSelectionBounds = null;

            mLastTouchedSelectionHandle = SELECTION_HIDDEN;
            clearSelection(false);
        }
    };

    public void endSelectionMode() {
        endSelectionModeHandler.sendEmptyMessage(0);
    }


    /**
     * @return true if currently in text selection mode.
     */
    public boolean isInSelectionMode() {
        // Reflects the last start or end message processed, not ones still queued.
        return mSelectionDragLayer.getParent() != null;
    }

    /**
     * Starts dragging the specified view.
     *
     * @param v View to start drag from.
     * @return True if drag was successfully started
     */
    private boolean startDrag(View v) {
        // The touched handle itself is passed as the drag info.
        View dragInfo = v;

        // The drag is always reported as started.
        mDragController.startDrag(v, mSelectionDragLayer, dragInfo, DragController.DRAG_ACTION_MOVE);

        return true;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // The system's text action mode is replaced: both branches return the none action mode
        // from WebViewCustomActionModeCallback. On API 21 and above, the reader context popup is
        // also shown 300 ms later on the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reader.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReaderContextMenu();
                        }
                    });
                }
            }, 300);

            return WebViewCustomActionModeCallback.getNoneActionMode(this);
        }

        return WebViewCustomActionModeCallback.getNoneActionMode(this);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode actionMode = null;
        // Same as the typed overload on API 21 and above; below that it returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reader.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showReaderContextMenu();
                        }
                    });
                }
            }, 300);
            actionMode = WebViewCustomActionModeCallback.getNoneActionMode(this);
        }

        return actionMode;
    }


    private void buildContextMenu(Context context) {
        LayoutInflater inflaterPop = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewContextMenu = inflaterPop.inflate(R.layout.reader_context_menu, null);

        // The popup wraps its content and is not focusable. Each of the three buttons gets its own
        // listener from getContextClickListener.
        popupContextMenu = new PopupWindow(viewContextMenu,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                false);
        popupContextMenu.setBackgroundDrawable(new BitmapDrawable());
        popupContextMenu.setOutsideTouchable(true);
        layoutPopupContent = (LinearLayout) viewContextMenu.findViewById(R.id.layoutPopupContent);

        viewContextMenu.findViewById(R.id.btnContextHighlight).setOnClickListener(getContextClickListener());
        viewContextMenu.findViewById(R.id.btnContextNote).setOnClickListener(getContextClickListener());
        viewContextMenu.findViewById(R.id.btnContextShare).setOnClickListener(getContextClickListener());

    }

    private View.OnClickListener getContextClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API 21 and above the page is asked to refresh its selected text first. Each
                // button dismisses the popup before handing off to the reader.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadUrl("javascript:android.selection.updateSelectedText();");
                }

                switch (view.getId()) {
                    case R.id.btnContextHighlight:
                        popupContextMenu.dismiss();
                        reader.openNewHighlightColorPopup();
                        break;

                    case R.id.btnContextNote:
                        popupContextMenu.dismiss();
                        reader.openNotePopUp();
                        break;
                    case R.id.btnContextShare:
                        popupContextMenu.dismiss();
                        reader.showSharingMenu();
                        break;

                    default:
                        break;
                }
            }
        };
    }


    private void showReaderContextMenu() {
        // Shown only if not already showing, at x = posX and y = posY + 5 - 30. For example, a
        // touch at (120, 400) puts the popup's top left at (120, 375).
        if (!popupContextMenu.isShowing()) {
            popupContextMenu.showAtLocation(this, Gravity.TOP | Gravity.LEFT,
                    MyWebView.this.getPositionX(),
                    MyWebView.this.getPositionY() - 30);
        }
    }

    public boolean isChangeOrentationMode() {
        return changeOrentationMode;
    }

    public void setChangeOrentationMode(boolean changeOrentationMode) {
        this.changeOrentationMode = changeOrentationMode;
    }

}
