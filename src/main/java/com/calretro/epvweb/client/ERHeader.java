/*
 * Wraps the page's existing header elements by element id and turns their clicks and touches into
 * calls on the owning EPVWeb app. These are the patient, procedure and notification areas and the
 * warn, report, help and close buttons. Every touch handler calls preventDefault, so the browser
 * does not run its own gesture handling or emulated mouse events after a tap. Buttons act on touch
 * end for touch users and again on click for mouse users. Study and series text is kept in fields
 * and re-rendered as escaped HTML whenever the setters are called.
 */
package com.calretro.epvweb.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;

public class ERHeader extends HTML {

	/**
	 * The app whose help panel, report toggle and warning state the handlers drive; it is set in
	 * the constructor before any handler is registered.
	 */
	EPVWeb parentApp;
	HTML demographics;
	HTML information;
	HTML notifications;
	HTML btnWarn;
	HTML btnReport;
	HTML btnHelp;
	HTML btnClose;

	/**
	 * One shared handler cancels the default browser action for touch start, move and cancel.
	 * Touch end is handled per element because each button does its own work there.
	 */
	private class DefaultTouchy implements TouchStartHandler, TouchMoveHandler, TouchCancelHandler {
		@Override
		public void onTouchCancel(TouchCancelEvent event)
		{
			event.preventDefault();
		}
		@Override
		public void onTouchMove(TouchMoveEvent event) 
		{			
			event.preventDefault();
		}
		@Override
		public void onTouchStart(TouchStartEvent event) 
		{
			event.preventDefault();
		}
	}
	;
	private final DefaultTouchy defaultTouch = new DefaultTouchy(); 	

	public ERHeader(String divid, EPVWeb app) {
		// The header element with id divid must already exist in the page, and so must each
		// element wrapped below.
		super(DOM.getElementById(divid));
		parentApp = app;		
		demographics = wrap(DOM.getElementById("PatientInfo"));
		information = wrap(DOM.getElementById("ProcedureInfo"));
		notifications = wrap(DOM.getElementById("Notifications"));
		btnWarn = wrap(DOM.getElementById("btnWarn"));
		btnReport = wrap(DOM.getElementById("btnReport"));
		btnHelp = wrap(DOM.getElementById("btnHelp"));
		btnClose = wrap(DOM.getElementById("btnClose"));

		this.addTouchMoveHandler(defaultTouch);
		this.addTouchStartHandler(defaultTouch);
		this.addTouchCancelHandler(defaultTouch);
		this.addTouchEndHandler(new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{			
				event.preventDefault();
			}
		});

		this.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// Moving the mouse onto the header hides any dynamic help.
				parentApp.help.HideDynamicHelp();
			}
		});

		// Report ON/OFF
		btnReport.addTouchMoveHandler(defaultTouch);
		btnReport.addTouchStartHandler(defaultTouch);
		btnReport.addTouchCancelHandler(defaultTouch);
		btnReport.addTouchEndHandler(new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{
				// Because this touch end calls preventDefault, the browser does not follow the tap
				// with a click, so the report toggles once per tap rather than twice.
				parentApp.ToggleReport();
				event.preventDefault();
			}
		});		
		btnReport.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				parentApp.ToggleReport();
			}
		});
		btnHelp.addTouchMoveHandler(defaultTouch);
		btnHelp.addTouchStartHandler(defaultTouch);
		btnHelp.addTouchCancelHandler(defaultTouch);
		btnHelp.addTouchEndHandler(new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{			
				// A tap only starts the single-click timer, delayed by the double-click time, so a
				// following double tap can cancel it before it fires.
				parentApp.help.singleClickTimer.schedule((int)ERViewController.fDoubleClickTime);
				event.preventDefault();
			}
		});	

		// Help ON/OFF
		btnHelp.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				parentApp.help.singleClickTimer.schedule((int)ERViewController.fDoubleClickTime);				
			}
		});
		btnHelp.addDoubleClickHandler(new DoubleClickHandler() {
			@Override
			public void onDoubleClick(DoubleClickEvent event) {
				// The pending single-click timer is cancelled first so the first click of the pair
				// does not also run its single-click action. Dynamic help then flips, and the icon
				// follows the new state.
				parentApp.help.singleClickTimer.cancel();
				parentApp.help.ToggleDynamicHelp();
				UpdateHelpIcon();
			}
		});
		btnHelp.addMouseOutHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				// Leaving the button restores the icon from the help state, undoing the rollover
				// image set on mouse over.
				UpdateHelpIcon();
			}
		});
		btnHelp.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				DOM.getElementById("btnHelp").getStyle().setBackgroundImage("url(\"images/button_help_rollover.png\")");
			}
		});

		// Close Viewer..
		btnClose.addTouchMoveHandler(defaultTouch);
		btnClose.addTouchStartHandler(defaultTouch);
		btnClose.addTouchCancelHandler(defaultTouch);
		btnClose.addTouchEndHandler(new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{			
				event.preventDefault();
				EPVWeb.closeViewer();
			}
		});	
		btnClose.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				EPVWeb.closeViewer();
			}
		});

		// Warnings..
		btnWarn.addTouchMoveHandler(defaultTouch);
		btnWarn.addTouchStartHandler(defaultTouch);
		btnWarn.addTouchCancelHandler(defaultTouch);
		btnWarn.addTouchEndHandler(new TouchEndHandler() {
			@Override
			public void onTouchEnd(TouchEndEvent event) 
			{			
				ShowWarnings();
				event.preventDefault();
			}
		});			
		btnWarn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				ShowWarnings();
			}
		});
		btnWarn.addMouseOutHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				UpdateWarnIcon();
			}
		});
		btnWarn.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				DOM.getElementById("btnWarn").getStyle().setBackgroundImage("url(\"images/button_warn_on.png\")");
			}
		});	
	}

	/**
	 * Falls back to the off image when the app has no help object yet.
	 */
	void UpdateHelpIcon() {
		if (parentApp.help != null)
			LightUpHelpIcon(parentApp.help.bDynamicHelpEnabled);
		else
			LightUpHelpIcon(false);
	}
	public void LightUpHelpIcon(boolean bOn) {
		if (bOn)
			DOM.getElementById("btnHelp").getStyle().setBackgroundImage("url(\"images/button_help_rollover.png\")");
		else
			DOM.getElementById("btnHelp").getStyle().setBackgroundImage("url(\"images/button_help_off.png\")");
	}

	
	void UpdateWarnIcon() {
		// The button is hidden when the warning state is zero. A positive state shows the lit icon
		// and a negative one the unlit icon; for example, state 2 gives visible and on, and state
		// -1 gives visible and off.
		btnWarn.setVisible(EPVWeb.WarningState() != 0 );
		if (EPVWeb.WarningState() > 0)
			LightUpWarnIcon(true);
		else
			LightUpWarnIcon(false);
	}
	public void LightUpWarnIcon(boolean bOn) {
		if (bOn)
			DOM.getElementById("btnWarn").getStyle().setBackgroundImage("url(\"images/button_warn_on.png\")");
		else
			DOM.getElementById("btnWarn").getStyle().setBackgroundImage("url(\"images/button_warn_off.png\")");		
	}
	/**
	 * Shows the warnings in a blocking alert, then acknowledges them and refreshes the icon, so
	 * the icon reflects the state after acknowledgement.
	 */
	public void ShowWarnings() {
		Window.alert(EPVWeb.GetWarnings());
		EPVWeb.AcknowledgeWarnings();
		UpdateWarnIcon();
	}



	String patient;
	String studytime;
	String studydesc;
	String patientdob;
	String patientage;
	String patientsex;
	String accn;
	int numseries;
	public void SetStudyViewData(String _patient, String _time, int num, String _desc, String _dob, String _accn, String _age, String _sex) {
		patient = _patient;
		studytime = _time;
		numseries = num;
		studydesc = _desc;
		patientdob = _dob;
		patientage = _age;
		patientsex = _sex;
		accn = _accn;
		UpdateStudyView();
	}
	/**
	 * String.valueOf turns a null field into the text "null" before escaping, so an unset value
	 * shows as that word rather than throwing.
	 */
	private static String esc(String s) {
		return SafeHtmlUtils.htmlEscape(String.valueOf(s));
	}
	/**
	 * Until SetStudyViewData has run, each text field renders as "null" and the series count as 0.
	 */
	public void UpdateStudyView() {
        demographics.setHTML("<b>" + esc(patient) + "</b>" +
                             "<br>" + esc(patientdob) + " " + esc(patientage) + " " + esc(patientsex) +
                             "<br>" + esc(accn));
        information.setHTML("<b>" + esc(studydesc) + "</b>" + "<br>" +
                            esc(studytime) + "<br>" +
                            Integer.toString(numseries) + " Series");
	}


	String modality;
	String seriesdesc;
	int currentseries;
	int numimages;    
	public void SetImageViewData(String _mod, String _desc, int _current, int _images) {
		modality = _mod;
		seriesdesc = _desc;
		currentseries = _current;
		numimages = _images;
		UpdateImageView();
	}
	/**
	 * Overwrites the procedure area written by UpdateStudyView, reusing studytime and numseries
	 * from the last SetStudyViewData. currentseries is zero-based, so currentseries 0 of numseries
	 * 3 with numimages 1 reads "Series 1/3 (1 Image)". A numimages of 0 also gets the singular
	 * "Image".
	 */
	public void UpdateImageView() {
        information.setHTML("<b>" + esc(studytime) + "</b>" +
                            "<br>" +
                            "Series " + Integer.toString(currentseries + 1) + "/" + Integer.toString(numseries) + " (" + Integer.toString(numimages) + " Image" + (numimages > 1 ? "s" : "") + ")" +
                            "<br><b>" + esc(modality) + "</b> " + esc(seriesdesc));
	}

	/**
	 * Shows the shared debug status string set by the download code, or clears the area when that
	 * string is null.
	 */
	public void UpdateNotification() {
		if (ERViewMobile.dbg != null)
			notifications.setHTML("<br><br>" + ERViewMobile.dbg);
		else
			notifications.setHTML("");
	}

}
