/*
 * Hosts HTML content and, on each resize notification, passes its measured pixel size to the
 * owning app's canvas, then resizes the help.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.RequiresResize;

public class ERWebGLPanel extends HTMLPanel implements RequiresResize {
  /**
   * Used without a null check in onResize, so it must be set before any resize arrives.
   */
  EPVWeb parentApp;
  public ERWebGLPanel(String html, EPVWeb app) {
    super(html);
    parentApp = app;
  }
  public void onResize() {
    int w = getOffsetWidth(), h = getOffsetHeight();
    parentApp.resizeCanvas(w,h);
    parentApp.help.ResizeHelp();
  }
}
