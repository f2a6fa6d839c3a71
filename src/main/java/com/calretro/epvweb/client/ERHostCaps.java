package com.calretro.epvweb.client;

import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.user.client.Window;

public class ERHostCaps {
	public static boolean SupportCanvas() {
		Canvas tmp = Canvas.createIfSupported();
		if (tmp != null) {
			return true;
		}
		return false;
	}
	/**
	 * Any of WebSocket, MozWebSocket or WebKitWebSocket counts, or Worker together with SockJS.
	 * These are own-property checks on window.
	 */
	public static native boolean SupportWebsocket() /*-{
		var ws = $wnd.hasOwnProperty("WebSocket");
		if (!ws) {
			ws = $wnd.hasOwnProperty("MozWebSocket");
			if (!ws)
				ws = $wnd.hasOwnProperty("WebKitWebSocket");
			if (!ws)
				ws = ($wnd.hasOwnProperty("Worker") && $wnd.hasOwnProperty("SockJS"));
		}
		return ws;
	}-*/;
	
	/**
	 * XHR counts only if it accepts responseType 'arraybuffer'. The probe request is opened but
	 * never sent.
	 */
	public static native boolean SupportArrayBuffer() /*-{
		var uint8 = $wnd.hasOwnProperty("Uint8Array");
		var array = $wnd.hasOwnProperty("ArrayBuffer");
		var xhr = $wnd.hasOwnProperty("XMLHttpRequest");
		if (xhr && array) {
			try { 		
				var r = new XMLHttpRequest();
				r.open('GET', "null", true);
				r.responseType = 'arraybuffer';
			} catch (err) {
				xhr = false;
			}
		}
		return uint8 && array && xhr;
	}-*/;
	/**
	 * If devicePixelRatio is set and not 1, this returns 160 / ratio, e.g. 2 gives 80. Otherwise
	 * it measures the pixel height of a 1in div, which needs a body element.
	 */
	public static native float GetPPI() /*-{
		//First check for standard device pixel ratio (retina iOS devices) and return that
		var stdRatio = $wnd.devicePixelRatio;
		if (stdRatio != undefined && stdRatio != 1.0)
			return 160.0 / stdRatio;

		// otherwise measure the height of a 1in element
		var dpi = 96.0;
		var body = $doc.getElementsByTagName("body")[0];
		var measurediv=$doc.createElement('div');
		measurediv.style.cssText = "height:1in;";
		body.insertBefore(measurediv,body.firstChild);
		dpi = measurediv.offsetHeight;
		body.removeChild(measurediv);
		return dpi;
	}-*/;
	
	/**
	 * A reply of "Hello" or "Hello Hello" is accepted; any other reply raises an alert.
	 */
	private static native boolean TestStreamingSocket(String wsUrl) /*-{
		try {
		    var ws = new $wnd.WebSocket(wsUrl);
		    ws.onopen = function() {
		    };
		    ws.onclose = function(e) {
		    	alert("Test connection failed.");
		    };		    
		    ws.onmessage = function(e) {
			    if ((e.data == "Hello") || (e.data == "Hello Hello")) {		    	
			    	ws = null;		    
			    	return true;
			    }
			    
		    	alert("Test connection failed. Unexpected response: " + e.data);
		    };
		    ws.onerror = function(e) {		    	
		    	alert("Test connection failed :" + e.data);
		    }
		    ws.send("hello");
		} catch (e) {
		    alert("Failed to connect to server: ", e);
		}
		return false;
	}-*/;	
	private static native int getJettyPort() /*-{	
		return parseInt($wnd.jspVars["JETTY PORT"]);
	}-*/;
	public static boolean TestStreamingWS() {
		String wsurl = "";
		if ( Window.Location.getProtocol().contains("s") )
			wsurl += "wss://";
		else
			wsurl += "ws://";
		
		int port = getJettyPort();
		
		wsurl += Window.Location.getHostName() + ":" + port + "/";
		return TestStreamingSocket(wsurl);
	}
	

	
	
	/**
	 * A missing canvas always fails. Missing ArrayBuffer support fails only when the non-GL
	 * setting is "false". Missing WebSockets only adds a warning.
	 */
	public static boolean TestCaps() {
		// Verify support for canvas (fatal failure)
		if ( SupportCanvas() == false ) {
			// Compatibility View reports "msie 7" alongside Trident 5 or 6.
			String ua = Window.Navigator.getUserAgent().toLowerCase();
			// IE9/10 in Compatibility View reports itself as MSIE 7 with a newer Trident
			if ( ua != null && ua.contains("msie 7")  && (ua.contains("trident/5") || ua.contains("trident/6")) ) {				
				Window.alert("You appear to be using IE9/10 with Compatibilty View enabled.\n" +
						"Lumora Viewer is not compatible with IE Compatibilty View.\n\n" +
						"Please disable Compatibilty View and reload this page.\n");
			} else
				Window.alert( "Sorry, your browser doesn't support the HTML5 Canvas element.\n" +
						"Lumora Viewer requires HTML5/Canvas support, and will now exit.\n ");
			return false;
		}
		
		// Verify support for ArrayBuffer (fatal failure)
		if ( SupportArrayBuffer() == false) {
			String nonglAllowed = EPVWeb.getEnableNonGl();
			// matches() tests the whole string, so only exactly "false" (in any case) makes this
			// fatal.
			if (nonglAllowed.toLowerCase().matches("false")) {
				String msg = "Your browser does support ArrayBuffers.\n" + 
						"Lumora Viewer requires HTML5 ArrayBuffer and WebGL support\n" +
						"\n" +
						"Using Internet Explorer 9?\n" +
						"\n" + 
						"Consider installing Google Chrome Frame,\nor switching to Chrome or Firefox.\n"; 
						Window.alert(msg);
						return false;
			}
		}

		
		// Verify support for WebSockets (non-fatal)
		if ( ERHostCaps.SupportWebsocket() == false )	{
			EPVWeb.AddWarning("Websockets not supported.");

			if ( ERHostCaps.SupportArrayBuffer() == false)
				EPVWeb.AddWarning("Arraybuffers not supported.\n\nUsing Internet Explorer 9?\n" +
						"Consider installing Google Chrome Frame,\nor switching to Chrome or Firefox.\n");
		} else if ( ERHostCaps.SupportArrayBuffer() == false)
			EPVWeb.AddWarning("Arraybuffers not supported.");
		
		return true;
	}


}
