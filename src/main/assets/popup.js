/* A tap on a picture of the chapter opens it in the reader's picture popup: api.jsToOpenImage(path of the file). */
document.addEventListener('click', function (e) {
    var el = e.target;
    if (el && el.tagName == 'IMG') api.jsToOpenImage(el.getAttribute('src'));
});
