/*
 * The reader's chapter page (GenBookChapterHTML loads it; RenderActivity, MyWebView and JSInterface call it through
 * loadUrl("javascript:...") and it answers through the "api" interface). Written for this app, with only the
 * functions the Java side calls. Positions of highlights and notes are character offsets in the body's text
 * (so, eo; sc, ec and CAC are "body"), so they survive the wrapping of other highlights.
 */
var jsV8Engine = 1;
var chapterIndex = 0;
var pageWidth = 0;
var pageCount = 1;

/** Lays the chapter out in columns of one page each, then reports the page count (loadTotalPage). */
function addJsRule(index) {
    chapterIndex = index;
    pageWidth = window.innerWidth;
    $('body').columnize({ width: pageWidth, height: window.innerHeight });
    loadTotalPage(pageWidth);
}

function loadTotalPage(width) {
    pageWidth = width || pageWidth;
    var total = document.body.scrollWidth;
    pageCount = Math.max(1, Math.round(total / pageWidth));
    api.setContentWidth(total, pageWidth);
    api.setPageCountForChapterRenderForeground(pageCount, chapterIndex);
}

function scrollToPageOffset(offset, page) {
    window.scrollTo(offset, 0);
    api.updateProgress();
}

/** The 0-based page on which an element lies. */
function pageOf(el) {
    var left = el.getBoundingClientRect().left + window.scrollX;
    return pageWidth > 0 ? Math.max(0, Math.floor(left / pageWidth)) : 0;
}

function getPageById(id) {
    var el = document.getElementById(id);
    return el ? pageOf(el) : 0;
}

/** Shows the page of a highlight or note (or of an element id). */
function jumpToElement(id) {
    var el = $('highlight.' + id)[0] || document.getElementById(id);
    if (!el) return false;
    var page = pageOf(el);
    window.scrollTo(page * pageWidth, 0);
    api.updateCurrentPage(page);
    return true;
}

// ---- text positions

function textNodes() {
    var out = [], w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), n;
    while ((n = w.nextNode())) out.push(n);
    return out;
}

/** The character offset in the body's text of a DOM position (container, offset). */
function textOffset(container, offset) {
    if (container.nodeType !== 3) {
        var r = document.createRange();
        r.setStart(document.body, 0);
        r.setEnd(container, offset);
        return r.toString().length;
    }
    var nodes = textNodes(), count = 0;
    for (var i = 0; i < nodes.length; i++) {
        if (nodes[i] === container) return count + offset;
        count += nodes[i].nodeValue.length;
    }
    return count;
}

/** Wraps the text between two character offsets in <highlight class="id type"> elements. */
function wrapText(so, eo, id, type) {
    var nodes = textNodes(), count = 0;
    for (var i = 0; i < nodes.length; i++) {
        var n = nodes[i], len = n.nodeValue.length, a = Math.max(so, count), b = Math.min(eo, count + len);
        if (a < b) {
            var part = n;
            if (a > count) part = part.splitText(a - count);
            if (b < count + len) part.splitText(b - a);
            var h = document.createElement('highlight');
            h.className = id + ' ' + type;
            part.parentNode.insertBefore(h, part);
            h.appendChild(part);
        }
        count += len;
    }
}

function selectedOffsets() {
    var sel = window.getSelection();
    if (!sel || sel.rangeCount === 0 || sel.isCollapsed) return null;
    var r = sel.getRangeAt(0);
    return { so: textOffset(r.startContainer, r.startOffset), eo: textOffset(r.endContainer, r.endOffset), text: sel.toString() };
}

// ---- highlights and notes

function doHighlight(id, tag, type, text, page) {
    var s = selectedOffsets();
    if (!s) return;
    wrapText(s.so, s.eo, id, type);
    window.getSelection().removeAllRanges();
    api.createHighlight(id, 'body', 'body', String(s.so), String(s.eo), 'body', type, text || s.text, String(page));
}

function doNote(id, tag, type, content, text, page) {
    var s = selectedOffsets();
    if (!s) return;
    wrapText(s.so, s.eo, id, 'hltype7');
    window.getSelection().removeAllRanges();
    api.createNote(id, 'body', 'body', String(s.so), String(s.eo), 'body', content, text || s.text, String(page), String(type));
}

/** Puts a stored highlight or note back on the page (highlightItem(id, sc, so, ec, eo, CAC[, 'note'])). */
function highlightItem(id, sc, so, ec, eo, cac, kind) {
    if ($('highlight.' + id).length) return;
    wrapText(parseInt(so, 10), parseInt(eo, 10), id, kind === 'note' ? 'hltype7' : '');
}

function updateHighlightType(id, type) {
    $('highlight.' + id).each(function () { this.className = id + ' ' + type; });
}

function clearHighlightColor(id) {
    $('highlight.' + id).each(function () {
        var p = this.parentNode;
        while (this.firstChild) p.insertBefore(this.firstChild, this);
        p.removeChild(this);
        p.normalize();
    });
}

// ---- search

/** Marks each match of the query in the chapter and returns them: left, top, preText (the text around it), page (1-based). */
function epubSearch(query) {
    CleanSearchResult();
    var results = [], q = String(query).toLowerCase();
    if (!q) return results;
    var full = document.body.textContent, lower = full.toLowerCase(), found = [], at = lower.indexOf(q);
    while (at >= 0) { found.push(at); at = lower.indexOf(q, at + q.length); }
    for (var i = found.length - 1; i >= 0; i--) wrapText(found[i], found[i] + q.length, 'search-result', 'search-result');
    $('highlight.search-result').each(function (i) {
        var r = this.getBoundingClientRect(), start = found[i];
        results.push({
            left: String(Math.round(r.left + window.scrollX)),
            top: String(Math.round(r.top)),
            preText: full.substring(Math.max(0, start - 30), Math.min(full.length, start + q.length + 30)),
            page: String(pageOf(this) + 1)
        });
    });
    return results;
}

function CleanSearchResult() {
    clearHighlightColor('search-result');
}
