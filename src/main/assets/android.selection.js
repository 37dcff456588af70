/* Text selection for the reader (MyWebView calls android.selection.*): selecting the word under a long touch,
 * moving either end of the selection to a point, and telling the reader the selected text and its bounds
 * through api.setStrContentOfSelectText(text) and api.selectionChanged(range, text, handleBounds, menuBounds)
 * (bounds are JSON {left, top, right, bottom} in page coordinates; the range is the JSON of its stored form). */
var android = window.android || {};
android.selection = (function () {
    var touch = { x: 0, y: 0 }, last = null;

    function current() {
        var s = window.getSelection();
        return s.rangeCount && !s.isCollapsed ? s.getRangeAt(0) : null;
    }

    function caretAt(x, y) {
        if (document.caretRangeFromPoint) return document.caretRangeFromPoint(x, y);
        var p = document.caretPositionFromPoint && document.caretPositionFromPoint(x, y);
        if (!p) return null;
        var r = document.createRange();
        r.setStart(p.offsetNode, p.offset);
        return r;
    }

    function select(r) {
        var s = window.getSelection();
        s.removeAllRanges();
        s.addRange(r);
    }

    function bounds(rect) {
        return JSON.stringify({
            left: rect.left + window.scrollX, top: rect.top + window.scrollY,
            right: rect.right + window.scrollX, bottom: rect.bottom + window.scrollY
        });
    }

    function report() {
        var r = current();
        if (!r) return;
        last = r.cloneRange();
        var rects = r.getClientRects(), box = r.getBoundingClientRect();
        var first = rects[0] || box, end = rects[rects.length - 1] || box;
        var handles = { left: first.left, top: first.top, right: end.right, bottom: end.bottom };
        api.setStrContentOfSelectText(r.toString());
        api.selectionChanged(JSON.stringify(describeRange(r)), r.toString(), bounds(handles), bounds(box));
    }

    /* Moves the start (or the end) of the selection to the point (x, y) of the window. */
    function moveTo(x, y, start) {
        var c = caretAt(x, y), r = current() || last;
        if (!c || !r) return;
        r = r.cloneRange();
        if (start) r.setStart(c.startContainer, c.startOffset);
        else r.setEnd(c.startContainer, c.startOffset);
        if (!r.collapsed) select(r);
    }

    document.addEventListener('selectionchange', function () {
        var r = current();
        if (r) {
            last = r.cloneRange();
            api.setStrContentOfSelectText(r.toString());
        }
    });

    return {
        /* Where the last touch was (window coordinates), with the page shown and the view's size. */
        startTouch: function (x, y, page, width, height) {
            touch = { x: x, y: y };
        },
        /* Selects the word under the last touch. */
        longTouch: function () {
            var c = caretAt(touch.x, touch.y);
            if (!c) return;
            select(c);
            var s = window.getSelection();
            s.modify('move', 'backward', 'word');
            s.modify('extend', 'forward', 'word');
            report();
        },
        clearSelection: function () {
            window.getSelection().removeAllRanges();
            last = null;
        },
        setStartPos: function (x, y) { moveTo(x, y, true); report(); },
        setEndPos: function (x, y) { moveTo(x, y, false); report(); },
        actionMoveStart: function (x, y) { moveTo(x, y, true); },
        actionMoveEnd: function (x, y) { moveTo(x, y, false); },
        updateSelectedText: function () {
            var r = current() || last;
            api.setStrContentOfSelectText(r ? r.toString() : '');
        },
        /* The last selection made, kept while a popup of the reader has the focus. */
        lastRange: function () {
            return last;
        }
    };
})();
