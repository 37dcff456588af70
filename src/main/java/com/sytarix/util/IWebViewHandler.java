/*
 * Declares three void callbacks for an implementing class to provide; goToPageByJS receives an int
 * named totalPage.
 */
package com.sytarix.util;

public interface IWebViewHandler {
    public void showClipboard();
    public void hideControl();
    public void goToPageByJS(int totalPage);
}
