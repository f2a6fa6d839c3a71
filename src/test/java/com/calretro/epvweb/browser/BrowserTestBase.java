package com.calretro.epvweb.browser;

import org.junit.After;
import org.junit.BeforeClass;

// The PACS stand-in for a class of browser tests, and the viewer each test opens
public abstract class BrowserTestBase
{
	Viewer viewer;

	@BeforeClass
	public static void StartPacs() throws Exception
	{
		// One PACS with 1800 s sessions serves every test of the class; StartPacs replaces any
		// running one.
		Viewer.StartPacs(1800);
	}

	@After
	public void Quit()
	{
		// A test that fails before it opens a viewer leaves this null.
		if (viewer != null)
			viewer.Quit();
	}
}
