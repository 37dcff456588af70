/*
 * Text selection in the reader's chapter page, driven by MyWebView: a long touch selects the word under the
 * finger, the handles move the ends, and each change is reported to api.selectionChanged(range, text,
 * handleBounds, menuBounds) (bounds as JSON {left, top, right, bottom} in page pixels). Written for this app,
 * with only the calls the Java side makes.
 */
var android = window.android || {};
android.selection = {
    x: 0, y: 0,

    startTouch: function (x, y, page, width, height) {
        this.x = x;
        this.y = y;
    },

    caretAt: function (x, y) {
        if (document.caretRangeFromPoint) return document.caretRangeFromPoint(x, y);
        var p = document.caretPositionFromPoint(x, y), r = document.createRange();
        r.setStart(p.offsetNode, p.offset);
        return r;
    },

    longTouch: function () {
        var r = this.caretAt(this.x, this.y);
        if (!r || r.startContainer.nodeType !== 3) return;
        var t = r.startContainer.nodeValue, a = r.startOffset, b = r.startOffset;
        while (a > 0 && /\S/.test(t.charAt(a - 1))) a--;
        while (b < t.length && /\S/.test(t.charAt(b))) b++;
        r.setStart(r.startContainer, a);
        r.setEnd(r.startContainer, b);
        var sel = window.getSelection();
        sel.removeAllRanges();
        sel.addRange(r);
        this.selectionChanged();
    },

    moveEnd: function (start, x, y) {
        var sel = window.getSelection(), c = this.caretAt(x, y);
        if (!c || sel.rangeCount === 0) return;
        var r = sel.getRangeAt(0).cloneRange();
        if (start) r.setStart(c.startContainer, c.startOffset); else r.setEnd(c.startContainer, c.startOffset);
        if (r.collapsed) return;
        sel.removeAllRanges();
        sel.addRange(r);
        this.selectionChanged();
    },

    setStartPos: function (x, y) { this.moveEnd(true, x, y); },
    setEndPos: function (x, y) { this.moveEnd(false, x, y); },
    actionMoveStart: function (x, y) { this.moveEnd(true, x, y); },
    actionMoveEnd: function (x, y) { this.moveEnd(false, x, y); },

    clearSelection: function () {
        window.getSelection().removeAllRanges();
    },

    updateSelectedText: function () {
        api.setStrContentOfSelectText(window.getSelection().toString());
    },

    selectionChanged: function () {
        var sel = window.getSelection();
        if (sel.rangeCount === 0) return;
        var r = sel.getRangeAt(0), b = r.getBoundingClientRect();
        var bounds = JSON.stringify({ left: Math.round(b.left), top: Math.round(b.top), right: Math.round(b.right), bottom: Math.round(b.bottom) });
        var range = textOffset(r.startContainer, r.startOffset) + '-' + textOffset(r.endContainer, r.endOffset);
        api.selectionChanged(range, sel.toString(), bounds, bounds);
    }
};
