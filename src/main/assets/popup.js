/* The reader's chapter page: a tap on a picture asks the app to open it (api.jsToOpenImage). */
document.addEventListener('click', function (e) {
    if (e.target && e.target.tagName === 'IMG' && window.api) api.jsToOpenImage(e.target.src);
}, true);
