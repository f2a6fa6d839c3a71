/*
 * Shows a centred dialog asking the current user to enter the password again, with the user name
 * filled in and locked. Clicking Login or releasing Enter in the password box posts the
 * credentials to the server's login page. A 200 reply without an IMAuthentication header closes
 * the dialog and sets the flag that IsDone reports. A 200 reply carrying that header keeps the
 * dialog open for another try.
 */
package com.calretro.epvweb.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;

public class ERLogin {
	final TextBox usernameBox;
	final PasswordTextBox passwordBox;
	final DialogBox dialogBox = new DialogBox();
	final Button loginButton = new Button("Login");
	String serverName;
	/**
	 * Set only after a successful login reply; it stays false after a rejection, a send error or
	 * an unexpected status.
	 */
	boolean bDone=false;
	
	boolean IsDone() { return bDone;}
	
	public ERLogin(String _serverName) {
		usernameBox = new TextBox();
		passwordBox = new PasswordTextBox();
		serverName = _serverName;
		
		usernameBox.setText(EPVWeb.getUserName());
		// The user name comes from EPVWeb and cannot be edited, so only the password is
		// re-entered.
		usernameBox.setReadOnly(true);
		dialogBox.setText("You're session has expired.");
		dialogBox.setAnimationEnabled(true);

		loginButton.getElement().setId("loginButton");
		VerticalPanel loginDialog = new VerticalPanel();
		loginDialog.add(new HTML("<b>User:</b>"));
		loginDialog.add(usernameBox);
		loginDialog.add(new HTML("<b>Password:</b>"));
		loginDialog.add(passwordBox);
		loginDialog.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		loginDialog.add(loginButton);
		// Add the contents to the DialogBox
		dialogBox.setWidget(loginDialog);
		// Center the dialog box on the screen
		dialogBox.center();
		// Focus is given to the password box after the dialog has been built and centred.
		passwordBox.setFocus(true);

		// Create handler for button
		loginButton.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				SendLogin(usernameBox.getText(),passwordBox.getText());
			}
			});
		passwordBox.addKeyUpHandler(new KeyUpHandler()
		{
			public void onKeyUp(KeyUpEvent event) {
				// Enter in the password box sends the same request as the button; each press or
				// click starts a separate request.
				if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
					SendLogin(usernameBox.getText(),passwordBox.getText());
				}
			}
			});
	}

    
    public void SendLogin(String user,String pass)
    {
    	// Each value is form-encoded so that characters such as & or = in a password cannot split
    	// the body; for example "a&b" becomes "a%26b".
    	String userEnc=URL.encodeQueryString(user);
    	String passEnc=URL.encodeQueryString(pass);
		String postData= "reg_user=" + userEnc+"&reg_passwd="+passEnc;
		String url=serverName+"/main/login.jsp";
		RequestBuilder builder1 = new RequestBuilder(RequestBuilder.POST, URL.encode(url));
		builder1.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
		   // The request is asynchronous: SendLogin returns at once, and the outcome arrives later
		   // in these callbacks.
		   builder1.sendRequest(postData, new RequestCallback() {
		     public void onError(Request request, Throwable exception) {
		       Window.alert("Failed to send Login Request to server.");
		     }

		     public void onResponseReceived(Request request, Response response) {
		    	 if (200 == response.getStatusCode()) {   
		                // On a 200 status, the presence of the IMAuthentication header, not its
		                // value, marks a rejected login. The button then reads Retry and the
		                // dialog stays open.
		                if (response.getHeader("IMAuthentication")!=null)
		                {
		      		       dialogBox.setText("Login failed!");
		      		       loginButton.setText("Retry");
		                }
		                else
		                {
		                	dialogBox.hide();
		                	bDone=true;
		                }
		           } else {
		        	   	Window.alert("Unexpected reply received from server\nin response to Login Request.");
		                }
		     }
		   });
		} catch (RequestException ex) {
   	       // Couldn't connect to server (could be timeout, SOP violation, etc.)
		   Window.alert("Failed to send Login Request to server.");
	    }

    }

}
