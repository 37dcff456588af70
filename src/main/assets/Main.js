/* The reader's chapter page (GenBookChapterHTML loads it): the chapter laid out in columns one screen wide, a
 * page being one column; highlights, notes and search marks wrapped around the text; jumps to pages. The Java
 * side calls these functions through loadUrl("javascript:...") and is called back through window.api
 * (JSInterface). Pages are counted from 0 inside a chapter, except the search results' "page" (from 1). */
var jsV8Engine = 1;
var PAD = 20;                  // margin around the text of a page, in CSS pixels
var pageWidth = 0, pageCount = 1;

/* Lays the chapter out in columns of the window's size, then tells the reader the content and page width and
 * the chapter's page count (chapterIndex is the reader's current chapter). */
function addJsRule(chapterIndex) {
    var ready = document.fonts ? document.fonts.ready : Promise.resolve();
    ready.then(function () {
        pageCount = layoutPages(window.innerWidth || screen.width);  // a view not laid out yet has no size
        api.setContentWidth(pageCount * pageWidth, pageWidth);
        api.setPageCountForChapterRenderForeground(pageCount, chapterIndex);
    });
}
var addJsRuleV4 = addJsRule;

function layoutPages(width) {
    var b = document.body, s = b.style;
    pageWidth = width;
    s.width = 'auto';
    s.height = ((window.innerHeight || screen.height) - 2 * PAD) + 'px';
    s.columnWidth = (width - 2 * PAD) + 'px';
    s.columnGap = (2 * PAD) + 'px';
    var count = Math.max(1, Math.ceil(document.documentElement.scrollWidth / width));
    // the body as wide as its columns, so that the last page can be scrolled to
    s.width = (count * width - 2 * PAD) + 'px';
    return count;
}

/* The page count at another width: api.setTotalChapterPageAndMakeFlip(count). */
function loadTotalPage(width) {
    var count = layoutPages(width);
    api.setTotalChapterPageAndMakeFlip(count);
}
var loadTotalPageV4 = loadTotalPage;

/* Shows page `page` of the chapter (offsetX = page * page width), then lets the reader show the content. */
function scrollToPageOffset(offsetX, page) {
    window.scrollTo(pageWidth ? page * pageWidth : offsetX, 0);
    api.updateProgress();
}

function currentPage() {
    return pageWidth ? Math.round(window.scrollX / pageWidth) : 0;
}

/* The page (from 0) that shows an element. */
function pageOfElement(el) {
    var r = el.getClientRects()[0] || el.getBoundingClientRect();
    var page = pageWidth ? Math.floor((r.left + window.scrollX) / pageWidth) : 0;
    return Math.min(Math.max(page, 0), pageCount - 1);
}

/* The page (from 0) of the element with this id or name (a footnote's target); the current page if none. */
function getPageById(id) {
    var el = document.getElementById(id) || document.getElementsByName(id)[0];
    return el ? pageOfElement(el) : currentPage();
}

/* Goes to the page of an element (by id, or a highlight's or note's id) and tells the reader how many pages it
 * moved: api.updateCurrentPage(pages). */
function jumpToElement(id) {
    var el = document.getElementById(id) || document.getElementsByClassName(id)[0];
    if (!el) return;
    var from = currentPage(), page = pageOfElement(el);
    window.scrollTo(page * pageWidth, 0);
    api.updateCurrentPage(page - from);
}

/* ---- Highlights and notes: <tag class="ID hltypeN"> elements around the text ----
 * A position is stored as the path of an element from the body (indices among its child elements, highlight
 * and search marks not counted; sc, ec, CAC) and a count of characters inside that element (so, eo), so it
 * stays the same however many marks the text has got since. */
function isMark(n) {
    return n.nodeType == 1 && (n.tagName == 'HIGHLIGHT' || n.className == 'searchmark');
}

function elementOf(node) {
    var el = node.nodeType == 1 ? node : node.parentNode;
    while (isMark(el)) el = el.parentNode;
    return el;
}

function pathOf(el) {
    var path = [];
    for (; el && el != document.body; el = el.parentNode) {
        var i = 0;
        for (var s = el.parentNode.firstChild; s != el; s = s.nextSibling) if (s.nodeType == 1 && !isMark(s)) i++;
        path.unshift(i);
    }
    return path.join('/');
}

function elementAt(path) {
    var el = document.body, parts = path ? String(path).split('/') : [];
    for (var p = 0; el && p < parts.length; p++) {
        var k = -1, c = el.firstChild;
        for (; c; c = c.nextSibling) if (c.nodeType == 1 && !isMark(c) && ++k == +parts[p]) break;
        el = c;
    }
    return el;
}

function charsBefore(el, node, offset) {
    var r = document.createRange();
    r.setStart(el, 0);
    r.setEnd(node, offset);
    return r.toString().length;
}

/* The text node and offset `chars` characters into an element. */
function pointAt(el, chars) {
    var w = document.createTreeWalker(el, NodeFilter.SHOW_TEXT, null, false), n, last = null;
    while ((n = w.nextNode())) {
        if (chars <= n.length) return { node: n, offset: chars };
        chars -= n.length;
        last = n;
    }
    return last ? { node: last, offset: last.length } : { node: el, offset: 0 };
}

function describeRange(r) {
    var se = elementOf(r.startContainer), ee = elementOf(r.endContainer);
    return {
        sc: pathOf(se), so: String(charsBefore(se, r.startContainer, r.startOffset)),
        ec: pathOf(ee), eo: String(charsBefore(ee, r.endContainer, r.endOffset)),
        cac: pathOf(elementOf(r.commonAncestorContainer))
    };
}

/* Wraps each piece of text inside the range in a <tag class="cls">; returns the new elements. */
function wrapRange(r, cls, tag) {
    var root = r.commonAncestorContainer, texts = [], marks = [];
    if (root.nodeType == 3) texts.push(root);
    else {
        var w = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false), n;
        while ((n = w.nextNode())) if (r.intersectsNode(n)) texts.push(n);
    }
    var sc = r.startContainer, so = r.startOffset, ec = r.endContainer, eo = r.endOffset;
    texts.forEach(function (t) {
        var s = t == sc ? so : 0, e = t == ec ? eo : t.length;
        if (s >= e || !/\S/.test(t.data)) return;
        if (e < t.length) t.splitText(e);
        if (s > 0) t = t.splitText(s);
        var m = document.createElement(tag);
        m.className = cls;
        t.parentNode.insertBefore(m, t);
        m.appendChild(t);
        marks.push(m);
    });
    return marks;
}

function unwrap(el) {
    var p = el.parentNode;
    while (el.firstChild) p.insertBefore(el.firstChild, el);
    p.removeChild(el);
    p.normalize();
}

function selectedRange() {
    var s = window.getSelection();
    if (s.rangeCount && !s.isCollapsed) return s.getRangeAt(0);
    return android.selection.lastRange();
}

/* Highlights the selected text: api.createHighlight(id, sc, ec, so, eo, CAC, type, text, page). */
function doHighlight(id, tag, type, text, page) {
    var r = selectedRange();
    if (!r) return;
    var d = describeRange(r), txt = r.toString() || text;
    wrapRange(r, id + ' ' + type, tag || 'highlight');
    android.selection.clearSelection();
    api.createHighlight(id, d.sc, d.ec, d.so, d.eo, d.cac, type, txt, String(page));
}

/* Marks the selected text with a note: api.createNote(id, sc, ec, so, eo, CAC, note, text, page, type). */
function doNote(id, tag, type, note, text, page) {
    var r = selectedRange();
    if (!r) return;
    var d = describeRange(r), txt = r.toString() || text;
    wrapRange(r, id + ' note', tag || 'highlight');
    android.selection.clearSelection();
    api.createNote(id, d.sc, d.ec, d.so, d.eo, d.cac, note, txt, String(page), String(type));
}

/* Shows a stored highlight (or note, kind 'note') again; one already on the page is left as it is. */
function highlightItem(id, sc, so, ec, eo, cac, kind) {
    if (document.getElementsByClassName(id).length) return;
    var se = elementAt(sc), ee = elementAt(ec);
    if (!se || !ee) return;
    var a = pointAt(se, parseInt(so, 10) || 0), b = pointAt(ee, parseInt(eo, 10) || 0);
    var r = document.createRange();
    r.setStart(a.node, a.offset);
    r.setEnd(b.node, b.offset);
    wrapRange(r, id + (kind == 'note' ? ' note' : ''), 'highlight');
}

/* Gives a highlight or note the colour class `type` (hltype1..7, hltype71..76). */
function updateHighlightType(id, type) {
    var els = document.getElementsByClassName(id);
    for (var i = 0; i < els.length; i++) {
        els[i].className = els[i].className.replace(/\s*\bhltype\d+\b/g, '') + ' ' + type;
    }
}

/* Takes a highlight or note off the page. */
function clearHighlightColor(id) {
    var els = Array.prototype.slice.call(document.getElementsByClassName(id));
    els.forEach(unwrap);
}

/* ---- Search in the chapter ---- */

/* Marks each match of the query (case ignored) and returns [{left, top, preText, page (from 1)}]. */
function epubSearch(query) {
    CleanSearchResult();
    var found = [], q = String(query).toLowerCase();
    if (!q) return found;
    var w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), n, texts = [];
    while ((n = w.nextNode())) if (!/^(SCRIPT|STYLE)$/.test(n.parentNode.tagName)) texts.push(n);
    texts.forEach(function (t) {
        var i;
        while (t && t.nodeType == 3 && (i = t.data.toLowerCase().indexOf(q)) >= 0) {
            var el = elementOf(t), at = charsBefore(el, t, i);
            var pre = el.textContent.substring(Math.max(0, at - 30), at + q.length + 40).replace(/\s+/g, ' ');
            var r = document.createRange();
            r.setStart(t, i);
            r.setEnd(t, i + q.length);
            var m = wrapRange(r, 'searchmark', 'span')[0];
            if (!m) break;
            var box = m.getBoundingClientRect();
            found.push({
                left: String(Math.round(box.left + window.scrollX)), top: String(Math.round(box.top + window.scrollY)),
                preText: pre.trim(), page: String(pageOfElement(m) + 1)
            });
            t = m.nextSibling;
        }
    });
    return found;
}

function CleanSearchResult() {
    Array.prototype.slice.call(document.querySelectorAll('span.searchmark')).forEach(unwrap);
}

document.addEventListener('DOMContentLoaded', function () {
    // the page stays hidden until the reader has paged it (api.showContent makes it visible)
    if (typeof setDefaultLayout == 'function') setDefaultLayout();
});
