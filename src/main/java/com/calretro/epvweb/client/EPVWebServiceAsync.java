/*
 * GWT asynchronous pair of EPVWebService; getStudyDescriptor hands its String result to the
 * callback.
 */
package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of <code>EPVWebService</code>.
 */
public interface EPVWebServiceAsync 
{
	void getStudyDescriptor(String study_id, String key, AsyncCallback<String> callback) throws IllegalArgumentException;
	

}
