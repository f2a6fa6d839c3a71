/*
 * Builds the help overlays of a GWT image viewer inside the host LayoutPanel. It wraps page
 * elements as ten static help panels and nine context panels, and adds one floating dynamic-help
 * widget. ShowHelp and HideHelp place the static panels from half the host size (w, h). ToggleHelp
 * flips bShowHelp and animates between the two layouts, and the animation callbacks dim the
 * renderer along the way. ShowDynamicHelp brings one context panel into view by code and schedules
 * its removal; ResizeHelp must set w and h before any centered layout is right.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.client.ERViewMobile.EDisplayMode;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.layout.client.Layout.AnimationCallback;
import com.google.gwt.layout.client.Layout.Layer;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.LayoutPanel;

public class EPVWebHelp {
	
	/**
	 * Help texts are HTML fragments, and most end in <BR> so that several can be joined into one
	 * panel.
	 */
	static String fliphelp  = "-Double-Click to flip image<BR>";
	static String rothelp   = "-Drag (lef/right) to rotate image<BR>";
	static String prevhelp  = "-Click for previous series<BR>";
	static String nexthelp  = "-Click for next series<BR>";
	static String backhelp  = "-Click to retrun to study view<BR>";
	
	static String scrollhelp  = "-Drag (up/down) to scroll<BR>";
	static String rulerhelp  = "-Drag ruler/endpoints to place ruler<BR>-Double-Click on ruler to reset ruler<BR>-Click ruler for Quick Measure Mode (blinking ruler)<BR>";
	static String reporthelp  = "-Click to show report";
	
	static String piphelp  = "-Double-Click to hide localizer<BR>-Click to select localizer<BR>";
	static String cornerhelp  = "-Double-Click to show PIP (if applicable)<BR>";
	
	static String rulerhelp_dyn  = "-Drag ruler/endpoints to move<BR>-Double-Click to reset<BR>-Click for Quick Measure Mode<BR>";
	static String piphelp_dyn  = "-Double-Click to hide localizer<BR>-Click to select localizer<BR>";
	static String cornerhelp_dyn  = "-Double-Click to move localizer<BR>";
	static String helpicon_dyn  = "-Click for Help<BR>-Double-Click to toggle Dynamic Help<BR>";
	
	static String general  = 
			"-Left-Drag to pan image<BR>-Right-Drag to window/level<BR>-Left+Right-Drag to zoom<BR>" +
			"-Left-Double-Click reset image<BR>-Right-Double-Click invert window/level<BR>-Middle-Drag to scroll<BR>-Scroll-Wheel to scroll<BR>-Left-Drag to measure in Quick Measure Mode (blinking ruler)<BR>-Browser BACK to return to study view<BR><BR>" +
			"-Double-Click Help Icon to toggle Dynamic Help<BR>-Hover to bottom corner to unhide Help Icon<BR>";
	
	static String studyview  = 
			"-Click thumbnail to select series<BR>-Drag (up/down) to scroll<BR>" +
			"-Scroll-Wheel to scroll<BR>-Click study header to show/hide report<BR>-Browser BACK to exit EP Web Viewer<BR><BR>" +
			"-Double-Click Help Icon to toggle Dynamic Help<BR>-Hover to bottom corner to unhide Help Icon<BR>";

	/**
	 * Indices 0 to 8 form a 3x3 grid (top, center, bottom rows by left, center, right columns) and
	 * index 9 is the series-select panel; every loop visits indices 0 to 9 only.
	 */
	HTML[] helpPanels;
	/**
	 * Context panels sit over parts of the image; ShowDynamicHelp maps each code to one index of
	 * this array.
	 */
	HTML[] contextHelpPanels;
	
	HTML dynamicHelp;
	
	EPVWeb parentApp = null;
	LayoutPanel hostPanel = null;
	ERViewMobile view = null;
	
	/**
	 * Flipped only by ToggleHelp; ResizeHelp reads it to choose between the shown and the hidden
	 * layout.
	 */
	public boolean bShowHelp = false;
	boolean bShowDynamicHelp = false;
	/**
	 * Defaults to on; the constructor turns it off from a page setting before any panel is built.
	 */
	public boolean bDynamicHelpEnabled = true;
	
	
	/**
	 * When it fires, it toggles the full help overlay, the same as calling ToggleHelp directly.
	 */
	Timer singleClickTimer = new Timer(){
		@Override
		public void run(){
			ToggleHelp();
		}
	};
	
	
	/**
	 * Wraps page elements by id, so the host page has to supply these ids; help panels that come
	 * back null are skipped.
	 */
	void CreateHelpPanels(){
		helpPanels = new HTML[11];
		
		helpPanels[0] = HTML.wrap(DOM.getElementById("TopLeftHelp"));
		helpPanels[1] = HTML.wrap(DOM.getElementById("TopCenterHelp"));
		helpPanels[2] = HTML.wrap(DOM.getElementById("TopRightHelp"));
		
		helpPanels[3] = HTML.wrap(DOM.getElementById("CenterLeftHelp"));
		helpPanels[4] = HTML.wrap(DOM.getElementById("CenterCenterHelp"));
		helpPanels[5] = HTML.wrap(DOM.getElementById("CenterRightHelp"));
		
		helpPanels[6] = HTML.wrap(DOM.getElementById("BottomLeftHelp"));
		helpPanels[7] = HTML.wrap(DOM.getElementById("BottomCenterHelp"));
		helpPanels[8] = HTML.wrap(DOM.getElementById("BottomRightHelp"));
		
		helpPanels[9] = HTML.wrap(DOM.getElementById("SeriesHelp"));

		// Parked 200 px beyond the top-left corner with zero size, so it stays out of sight until
		// moved; HideDynamicHelp returns it to this spot.
		dynamicHelp = new HTML();
		dynamicHelp.setHTML("dynamic help");
		dynamicHelp.setStyleName("dynamicHelpOverlay");
		hostPanel.add(dynamicHelp);
		hostPanel.setWidgetLeftWidth(dynamicHelp, -200, Unit.PX, 0, Unit.PX);
		hostPanel.setWidgetTopHeight(dynamicHelp, -200, Unit.PX, 0, Unit.PX);
		
		// Each help panel starts hidden, and a click on any of them while help is showing closes
		// the overlay.
		for (int i=0; i<10; i++)
			if (helpPanels[i]!=null){
				helpPanels[i].setVisible(false);
				hostPanel.add(helpPanels[i]);
				helpPanels[i].addClickHandler(new ClickHandler () {
					@Override
					public void onClick(ClickEvent event) {
						if (bShowHelp)
							ToggleHelp();
					}
				});
			}
		
		contextHelpPanels = new HTML[9];
		contextHelpPanels[0] = HTML.wrap(DOM.getElementById("TopLeftContext"));
		contextHelpPanels[1] = HTML.wrap(DOM.getElementById("TopCenterContext"));
		contextHelpPanels[2] = HTML.wrap(DOM.getElementById("TopRightContext"));
		contextHelpPanels[3] = HTML.wrap(DOM.getElementById("CenterLeftContext"));
		contextHelpPanels[4] = HTML.wrap(DOM.getElementById("CenterRightContext"));
		contextHelpPanels[5] = HTML.wrap(DOM.getElementById("BottomCenterContext"));
		contextHelpPanels[6] = HTML.wrap(DOM.getElementById("LocalizerShownContext"));
		contextHelpPanels[7] = HTML.wrap(DOM.getElementById("LocalizerOtherContext"));
		contextHelpPanels[8] = HTML.wrap(DOM.getElementById("RulerContext"));
		
		// listen to panels to handle mouse events for view
		class MyMouseHandler implements MouseDownHandler, MouseUpHandler, MouseMoveHandler{
			@Override
			public void onMouseDown(MouseDownEvent event) {
				// Stops the browser's own reaction to the press, such as text selection or
				// dragging.
				event.preventDefault();
				int x = event.getClientX() - hostPanel.getAbsoluteLeft();
				int y = event.getClientY() - hostPanel.getAbsoluteTop();
				parentApp.MouseDown(x, y, event.getNativeButton());
			}
			@Override
			public void onMouseMove(MouseMoveEvent event) {
				int x = event.getClientX() - hostPanel.getAbsoluteLeft();
				int y = event.getClientY() - hostPanel.getAbsoluteTop();
				parentApp.MouseMove(x, y);
			}
			@Override
			public void onMouseUp(MouseUpEvent event) {
				event.preventDefault();
				int x = event.getClientX() - hostPanel.getAbsoluteLeft();
				int y = event.getClientY() - hostPanel.getAbsoluteTop();
				parentApp.MouseUp(x, y, event.getNativeButton());
			}
		}
		for (int i=0; i<9; i++){
			MyMouseHandler handler = new MyMouseHandler();
			contextHelpPanels[i].addMouseDownHandler(handler);
			contextHelpPanels[i].addMouseUpHandler(handler);
			contextHelpPanels[i].addMouseMoveHandler(handler);
			hostPanel.add(contextHelpPanels[i]);
		}
		
		// Places every panel at its hidden position while w and h are still 0, and lets
		// HideHelpIconDelay see the final dynamic-help flag.
		HideHelp(false);
	}


	static int helpSize = 80;
	
	
	static int helpIconHideDelay = 4000;  // milliseconds
	Timer helpIconTimer = new Timer(){
		@Override
		public void run(){
			HideHelpIcon();
		}
	};
	
	
	static int hideDynamicHelpDelay = 4000;  // milliseconds
	/**
	 * Rescheduled by each ShowDynamicHelp, so dynamic help disappears 4 s after the last call.
	 */
	Timer dynamicHelpTimer = new Timer(){
		@Override
		public void run(){
			HideDynamicHelp();
		}
	};
	

	/**
	 * Dims the image as help slides in: the level goes from 1.0 toward 0.2, with progress 0.5
	 * giving 1.0 - 0.4 = 0.6.
	 */
	AnimationCallback showHelpCallback = new AnimationCallback(){
		public void onAnimationComplete() {  // runs on animation complete
			view.renderer.SetGlobalDim(0.2f);
		}
		public void onLayout(Layer layer, double progress) {  // runs on animation progress
			view.renderer.SetGlobalDim(1.0f-0.8f*(float)progress);
		}
	};
	
	/**
	 * Reverses the dimming from 0.2 back to 1.0; progress 0.5 again gives 0.6.
	 */
	AnimationCallback hideHelpCallback = new AnimationCallback(){
		public void onAnimationComplete() {  // runs on animation complete
			view.renderer.SetGlobalDim(1.0f);
		}
		public void onLayout(Layer layer, double progress) {  // runs on animation progress
			view.renderer.SetGlobalDim(0.2f+0.8f*(float)progress);
		}
	};
	
	
	int bw = 18;  // arrow button width
	int bh = 18;  // arrow button height
	int hh = 20;  // header height
	int ch = 85;  // content height
	int cw = 120;  // content column width
	/**
	 * (3*85 + 20 + 5) / 2 = 140; setting top and bottom to h - 140 leaves a 280 px band centered
	 * vertically.
	 */
	int c3h2 = (3*ch+hh+5)/2;
	int c15w = 180;
	/**
	 * (3*120 + 5) / 2 = 182 in integer division; left and right of w - 182 leave a 364 px band
	 * centered horizontally.
	 */
	int mw2 = (3*cw+5)/2;
	
	
	/**
	 * Makes the panels visible, then either centers the series panel or lays out the 3x3 grid.
	 * Corners are 180 px wide and 105 px (ch + hh) tall, and the center columns are 2*cw = 240 px
	 * wide. Animation moves each panel from its last laid-out place.
	 */
	public void ShowHelp(boolean bAnimate){
		for (int i=0; i<10; i++)
			if (helpPanels[i]!=null) helpPanels[i].setVisible(true);
		
		if (view.m_DisplayMode==EDisplayMode.DMSeriesSelect){
			// Offsets of w - 200 and h - 135 leave a 400 x 270 px panel in the middle of the host.
			hostPanel.setWidgetLeftRight(helpPanels[9], w-200, Unit.PX, w-200, Unit.PX);
			hostPanel.setWidgetTopBottom(helpPanels[9], h-135, Unit.PX, h-135, Unit.PX);
		}
		else{
			hostPanel.setWidgetLeftWidth(helpPanels[0], 0, Unit.PX, c15w, Unit.PX);
			hostPanel.setWidgetTopHeight(helpPanels[0], 0, Unit.PX, ch+hh, Unit.PX);
			
			hostPanel.setWidgetLeftRight(helpPanels[1], w-cw, Unit.PX, w-cw, Unit.PX);
			hostPanel.setWidgetTopHeight(helpPanels[1], 0, Unit.PX, ch+hh, Unit.PX);

			hostPanel.setWidgetRightWidth(helpPanels[2], 0, Unit.PX, c15w, Unit.PX);
			hostPanel.setWidgetTopHeight(helpPanels[2], 0, Unit.PX, ch+hh, Unit.PX);

			hostPanel.setWidgetLeftWidth(helpPanels[3], 0, Unit.PX, cw, Unit.PX);
			hostPanel.setWidgetTopBottom(helpPanels[3], h-c3h2, Unit.PX, h-c3h2, Unit.PX);

			hostPanel.setWidgetLeftRight(helpPanels[4], w-mw2, Unit.PX, w-mw2, Unit.PX);
			hostPanel.setWidgetTopBottom(helpPanels[4], h-c3h2, Unit.PX, h-c3h2, Unit.PX);

			hostPanel.setWidgetRightWidth(helpPanels[5], 0, Unit.PX, cw, Unit.PX);
			hostPanel.setWidgetTopBottom(helpPanels[5], h-c3h2, Unit.PX, h-c3h2, Unit.PX);

			hostPanel.setWidgetLeftWidth(helpPanels[6], 0, Unit.PX, c15w, Unit.PX);
			hostPanel.setWidgetBottomHeight(helpPanels[6], 0, Unit.PX, ch+hh, Unit.PX);

			hostPanel.setWidgetLeftRight(helpPanels[7], w-cw, Unit.PX, w-cw, Unit.PX);
			hostPanel.setWidgetBottomHeight(helpPanels[7], 0, Unit.PX, ch+hh, Unit.PX);
			
			hostPanel.setWidgetRightWidth(helpPanels[8], 0, Unit.PX, c15w, Unit.PX);
			hostPanel.setWidgetBottomHeight(helpPanels[8], 0, Unit.PX, ch+hh, Unit.PX);
		}
		
		if (bAnimate)
			hostPanel.animate(1000, showHelpCallback);
	}
	

	/**
	 * Half the host's width and height; they stay 0 until ResizeHelp first measures the host.
	 */
	int w=0;
	int h = 0;
	/**
	 * Re-lays out only when the size has changed, without animation; an 800 x 600 host gives w =
	 * 400 and h = 300.
	 */
	void ResizeHelp(){
		int _w = hostPanel.getOffsetWidth()/2;
		int _h = hostPanel.getOffsetHeight()/2;
		if (w!=_w || h!=_h){
			w=_w;
			h=_h;
			if (bShowHelp) ShowHelp(false);
			else HideHelp(false);
		}
	}
	
	
	/**
	 * Moves each grid panel outward by exactly its own size, so it rests just past the edge it
	 * slid in from. The center panel and the series panel get left and right offsets that overlap
	 * (w + 10 on each side), which leaves them no area. Panels keep their visibility set, so they
	 * sit out of view rather than hidden.
	 */
	public void HideHelp(boolean bAnimate){
		hostPanel.setWidgetLeftWidth(helpPanels[0], -c15w, Unit.PX, c15w, Unit.PX);
		hostPanel.setWidgetTopHeight(helpPanels[0], -ch-hh, Unit.PX, ch+hh, Unit.PX);
		
		hostPanel.setWidgetLeftRight(helpPanels[1], w-cw, Unit.PX, w-cw, Unit.PX);
		hostPanel.setWidgetTopHeight(helpPanels[1], -ch-hh, Unit.PX, ch+hh, Unit.PX);

		hostPanel.setWidgetRightWidth(helpPanels[2], -c15w, Unit.PX, c15w, Unit.PX);
		hostPanel.setWidgetTopHeight(helpPanels[2], -ch-hh, Unit.PX, ch+hh, Unit.PX);

		hostPanel.setWidgetLeftWidth(helpPanels[3], -cw, Unit.PX, cw, Unit.PX);
		hostPanel.setWidgetTopBottom(helpPanels[3], h-c3h2, Unit.PX, h-c3h2, Unit.PX);

		hostPanel.setWidgetLeftRight(helpPanels[4], w+10, Unit.PX, w+10, Unit.PX);
		hostPanel.setWidgetTopBottom(helpPanels[4], h+10, Unit.PX, h+10, Unit.PX);

		hostPanel.setWidgetRightWidth(helpPanels[5], -cw, Unit.PX, cw, Unit.PX);
		hostPanel.setWidgetTopBottom(helpPanels[5], h-c3h2, Unit.PX, h-c3h2, Unit.PX);

		hostPanel.setWidgetLeftWidth(helpPanels[6], -c15w, Unit.PX, c15w, Unit.PX);
		hostPanel.setWidgetBottomHeight(helpPanels[6], -ch-hh, Unit.PX, ch+hh, Unit.PX);

		hostPanel.setWidgetLeftRight(helpPanels[7], w-cw, Unit.PX, w-cw, Unit.PX);
		hostPanel.setWidgetBottomHeight(helpPanels[7], -ch-hh, Unit.PX, ch+hh, Unit.PX);

		hostPanel.setWidgetRightWidth(helpPanels[8], -c15w, Unit.PX, c15w, Unit.PX);
		hostPanel.setWidgetBottomHeight(helpPanels[8], -ch-hh, Unit.PX, ch+hh, Unit.PX);
		
		// While the host size is still unknown (w is 0 at creation), the series panel is parked
		// far outside the host instead.
		if (w<10){
			hostPanel.setWidgetLeftWidth(helpPanels[9], -400, Unit.PX, 0, Unit.PX);
			hostPanel.setWidgetTopHeight(helpPanels[9], -400, Unit.PX, 0, Unit.PX);
		}
		else{
			hostPanel.setWidgetLeftRight(helpPanels[9], w+10, Unit.PX, w+10, Unit.PX);
			hostPanel.setWidgetTopBottom(helpPanels[9], h+10, Unit.PX, h+10, Unit.PX);
		}
		HideContextHelpPanels(-1);

		if (bAnimate){
			hostPanel.animate(1000, hideHelpCallback);
		}
		
		HideHelpIconDelay();
	}
	
	
	/**
	 * Parks each context panel outside the host at -20% with 10% size; nExcept keeps one index
	 * where it is, and -1 moves them all.
	 */
	void HideContextHelpPanels(int nExcept){
		for (int i=0; i<9; i++)
			if (i!=nExcept){
				hostPanel.setWidgetLeftWidth(contextHelpPanels[i], -20, Unit.PCT, 10, Unit.PCT);
				hostPanel.setWidgetTopHeight(contextHelpPanels[i], -20, Unit.PCT, 10, Unit.PCT);
			}
	}
	

	
	public void ToggleHelp(){
		bShowHelp = !bShowHelp;
		// Lays out the current positions first so that the animation below starts from them
		// instead of jumping.
		hostPanel.forceLayout();
		
		if (bShowHelp){
			ShowHelp(true);
		}else{
			HideHelp(true);
		}
	}
	

	/**
	 * Returns the value of the page element with this id, or null when the page has no such
	 * element.
	 */
	static public native String getDynamicHelpEnabled() /*-{
		var setting = $doc.getElementById('EPVWeb.EnableDynamicHelp');
		return setting ? setting.value : null;
	}-*/;
	
	
	/**
	 * Turning dynamic help off starts the icon-hide timer; turning it on goes through
	 * ShowHelpIcon, which cancels that timer.
	 */
	public void ToggleDynamicHelp(){
		if (bDynamicHelpEnabled){
			bDynamicHelpEnabled = false;
			HideHelpIconDelay();
		}else{
			bDynamicHelpEnabled = true;
			ShowHelpIcon();
		}
	}
	
	
	boolean bHelpIconShowing = true;
	
	public void ShowHelpIcon(){
		HideHelpIconDelay();
		if (bHelpIconShowing) return;
	}
	
	public void HideHelpIcon(){
		bHelpIconShowing = false;
	}
	
	/**
	 * Any pending hide is cancelled first; a new hide is scheduled only while dynamic help is off.
	 */
	public void HideHelpIconDelay(){
		helpIconTimer.cancel();
		if (!bDynamicHelpEnabled)
			helpIconTimer.schedule(helpIconHideDelay);
	}
	
	
	
	
	static int cursorOffsetX = 16;
	static int cursorOffsetY = 16;
	
	/**
	 * Codes 20 to 65 each bring one context panel into view and park the others, while code 10
	 * only changes the floating widget's text. Unknown codes move nothing but still set the flag
	 * and restart the hide timer. Math.max keeps offsets from going negative: h = 300 with code 20
	 * gives a top and bottom of 133 and a 334 px tall panel, while h = 150 clamps to 0 and fills
	 * the height.
	 */
	public void ShowDynamicHelp(int x, int y, int nCode){
		if (!bDynamicHelpEnabled) return;
		
		bShowDynamicHelp = true;
		
		switch (nCode){
		case 10:  // report
			dynamicHelp.setHTML(reporthelp);
			break;
		case 20:
			HideContextHelpPanels(3);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[3], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopBottom(contextHelpPanels[3], Math.max(0,h-167), Unit.PX, Math.max(0,h-167), Unit.PX);
			break;
		case 25:
			HideContextHelpPanels(4);
			hostPanel.setWidgetRightWidth(contextHelpPanels[4], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopBottom(contextHelpPanels[4], Math.max(0,h-167), Unit.PX, Math.max(0,h-167), Unit.PX);
			break;
		case 30:
			HideContextHelpPanels(1);
			hostPanel.setWidgetLeftRight(contextHelpPanels[1], Math.max(0,w-225), Unit.PX, Math.max(0,w-225), Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[1], 0, Unit.PX, 78, Unit.PX);
			break;
		case 35:
			HideContextHelpPanels(5);
			hostPanel.setWidgetLeftRight(contextHelpPanels[5], Math.max(0,w-225), Unit.PX, Math.max(0,w-225), Unit.PX);
			hostPanel.setWidgetBottomHeight(contextHelpPanels[5], 0, Unit.PX, 78, Unit.PX);
			break;
		case 40:  // ruler
			HideContextHelpPanels(8);
			hostPanel.setWidgetLeftRight(contextHelpPanels[8], Math.max(0,w-300), Unit.PX, Math.max(0,w-300), Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[8], 0, Unit.PX, 78, Unit.PX);
			break;
		case 50:  // other localizer
			HideContextHelpPanels(7);
			// w is half the host width, so this tests x against a quarter of it; an 800 px host
			// gives 200, and x = 300 puts the panel at the right.
			if (x>w/2)
				hostPanel.setWidgetRightWidth(contextHelpPanels[7], 0, Unit.PX, 95, Unit.PX);
			else
				hostPanel.setWidgetLeftWidth(contextHelpPanels[7], 0, Unit.PX, 95, Unit.PX);
			
			hostPanel.setWidgetBottomHeight(contextHelpPanels[7], 0, Unit.PX, 110, Unit.PX);
			break;
		case 55:  // shown localizer
			HideContextHelpPanels(6);
			if (x>w/2)
				hostPanel.setWidgetRightWidth(contextHelpPanels[6], 0, Unit.PX, 170, Unit.PX);
			else
				hostPanel.setWidgetLeftWidth(contextHelpPanels[6], 0, Unit.PX, 170, Unit.PX);
			
			hostPanel.setWidgetBottomHeight(contextHelpPanels[6], 0, Unit.PX, 110, Unit.PX);
			break;
		case 60:  // UL
			HideContextHelpPanels(0);
			hostPanel.setWidgetLeftWidth(contextHelpPanels[0], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[0], 0, Unit.PX, 78, Unit.PX);
			break;
		case 65:  // UR
			HideContextHelpPanels(2);
			hostPanel.setWidgetRightWidth(contextHelpPanels[2], 0, Unit.PX, 95, Unit.PX);
			hostPanel.setWidgetTopHeight(contextHelpPanels[2], 0, Unit.PX, 78, Unit.PX);
			break;
		}
		
		// Applies the new positions at once, without animation.
		hostPanel.forceLayout();
		
        dynamicHelpTimer.cancel();
        dynamicHelpTimer.schedule(hideDynamicHelpDelay);
	}
	
	
	/**
	 * Does nothing unless dynamic help is showing, so repeated timer firings or calls are
	 * harmless.
	 */
	public void HideDynamicHelp(){
		if (bShowDynamicHelp){
			hostPanel.setWidgetLeftWidth(dynamicHelp, -200, Unit.PX, 0, Unit.PX);
			hostPanel.setWidgetTopHeight(dynamicHelp, -200, Unit.PX, 0, Unit.PX);
			hostPanel.forceLayout();
			HideContextHelpPanels(-1);
			bShowDynamicHelp = false;
		}
	}
	
	
	public EPVWebHelp(EPVWeb app){
		parentApp = app;
		hostPanel = app.hostPanel;
		view = EPVWeb.m_ERView;
		// The setting is read before CreateHelpPanels because that method's HideHelp call checks
		// the flag. Any value starting with "no" or "false" turns dynamic help off.
		String enableDynHelp = getDynamicHelpEnabled();
		if (enableDynHelp!=null && !enableDynHelp.isEmpty() && (enableDynHelp.startsWith("no") || enableDynHelp.startsWith("false")))
			bDynamicHelpEnabled = false;
		CreateHelpPanels();
	}
	
	
}
