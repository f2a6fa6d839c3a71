package com.calretro.epvweb.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.calretro.epvweb.client.EPVWebService;
import com.google.gwt.user.server.rpc.jakarta.RemoteServiceServlet;

/**
 * The server side of the RPC service: study descriptors from the study store,
 * the folder that the system property epv.store names, one sub-folder per study UID.
 */
@SuppressWarnings("serial")
public class EPVWebServiceImpl extends RemoteServiceServlet implements EPVWebService
{
	/**
	 * A relative path, the default included, resolves against the working directory when the path
	 * is made absolute.
	 */
	public static Path GetStore()
	{
		return Paths.get(System.getProperty("epv.store", "store"));
	}

	public String getStudyDescriptor(String study_id, String key) throws IllegalArgumentException
	{
		Path store = GetStore().toAbsolutePath().normalize();
		Path study = store.resolve(study_id).normalize();
		// A study_id that normalizes to a path outside the store, as with ".." or an absolute
		// path, gets the same answer as a missing study.
		if (!study.startsWith(store))
			throw new IllegalArgumentException("Unknown study " + study_id);
		try
		{
			return new String(Files.readAllBytes(study.resolve("study.xml")), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			// Any read failure, a missing study.xml included, reads as an unknown study.
			throw new IllegalArgumentException("Unknown study " + study_id);
		}
	}
}
