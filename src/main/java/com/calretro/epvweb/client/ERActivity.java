/*
 * Sends a keep-alive GET to the server's activitysign.jsp once a minute and reports whether the
 * user did anything since the last tick. Tickle marks activity. The timer sends the sign and then
 * clears the flag, so a quiet minute produces a request carrying r_no_refresh=true. A 200 reply
 * with a non-empty IMAuthentication or IMAuthenticationInfo header starts an ERLogin for the same
 * server.
 */
package com.calretro.epvweb.client;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;

public class ERActivity {
	Timer signTimer = new Timer() {
		@Override
		public void run() {
			SendSign();
			// The flag is cleared only after SendSign has built its URL, so the request just sent
			// still reports activity seen during this minute.
			bActivity = false;
		}
	};
	ERLogin login = null;
	
	boolean bActivity = true;
	String serverName;
	public void Tickle() {
		bActivity = true;
	}
	public ERActivity(String _serverName) {
		serverName = _serverName;
		
		signTimer.scheduleRepeating(60 * 1000);
	}
	
	public void SendSign() {
		String url = serverName + "/cases/activitysign.jsp";
		if (bActivity == false) {
			url += "?r_no_refresh=true";
		}
		try {
			RequestBuilder builder = new RequestBuilder(RequestBuilder.GET, URL.encode(url));
			@SuppressWarnings("unused")
			Request sign_request = builder.sendRequest(null, new RequestCallback() {
				@Override
				public void onError(Request req, Throwable exception) {
					Window.alert("Failed to send Activity Sign to server.");
				}

				@Override
				public void onResponseReceived(Request req, Response response) {
					if (200 == response.getStatusCode()) {
						if (
							( response.getHeader("IMAuthentication") != null && !response.getHeader("IMAuthentication").isEmpty() )
							|| ( response.getHeader("IMAuthenticationInfo") != null && !response.getHeader("IMAuthenticationInfo").isEmpty() )
						) {
							// A new login is created only when none exists or the previous one
							// reports done, so repeated signs during one login do not start a
							// second one.
							if ( login == null || (login != null && login.IsDone()) )
								login = new ERLogin(serverName);
						}
					} else {
						Window.alert("Unexpected reply received from server\nin response to send Activity Sign to server.");
					}

				}
			});
		} catch (RequestException e) {
			Window.alert("Failed to send Activity Sign to server.");
		}
	}
}
