/*
 * Checks that opening the sample study fills the patient and procedure headers, and that an
 * unknown study UID ends in an alert.
 */
package com.calretro.epvweb.browser;

import static org.junit.Assert.*;

import org.junit.Test;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class StudyPageIT extends BrowserTestBase
{
	@Test
	public void openingTheStudyFillsTheHeader()
	{
		viewer = new Viewer("cStudy=" + Viewer.STUDY, true);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("3 Series"));
		assertEquals("Doe^Jane\n1981-03-14 (45 years old) Female\nACC0001", viewer.Text("PatientInfo"));
		assertEquals("CT Chest with localizer\n2026-08-01\n3 Series", viewer.Text("ProcedureInfo"));
	}

	@Test
	public void anUnknownStudyAlerts()
	{
		viewer = new Viewer("cStudy=1.2.3.unknown", true);
		// WaitFor returns the Alert that alertIsPresent yields, and its whole text is compared.
		assertEquals("Failed to download Study Info", viewer.WaitFor(ExpectedConditions.alertIsPresent()).getText());
	}
}
