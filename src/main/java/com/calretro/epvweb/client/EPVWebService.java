package com.calretro.epvweb.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("epv")
public interface EPVWebService extends RemoteService 
{
	
	/**
	 * The async counterpart must keep these parameters, with an AsyncCallback added.
	 */
	public String getStudyDescriptor(String study_id, String key) throws IllegalArgumentException;
	
}
