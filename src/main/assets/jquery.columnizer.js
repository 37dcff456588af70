/* Columns for the reader's chapter page: $(el).columnize({width, height}) lays the element out in CSS columns of
 * one page each (the page width less the body's side padding). Written for this app; only what Main.js uses. */
(function ($) {
    $.fn.columnize = function (o) {
        return this.css({
            height: o.height + 'px',
            '-webkit-column-width': (o.width - 40) + 'px',
            'column-width': (o.width - 40) + 'px'
        });
    };
})(jQuery);
