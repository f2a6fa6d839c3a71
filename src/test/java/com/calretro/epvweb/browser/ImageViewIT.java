package com.calretro.epvweb.browser;

import static org.junit.Assert.*;

import org.junit.Test;
import org.openqa.selenium.By;

// The sample study at 1000x700: the selector has 2 rows of 4 cells of 250 px; the CT fills the image view's height
public class ImageViewIT extends BrowserTestBase
{
	/**
	 * One point in each of the first three cells of the selector's first row: the CT (0-250), the
	 * localizer (250-500) and the photo (500-750).
	 */
	void ThumbnailsAreDrawn() throws Exception
	{
		viewer.Until(() -> viewer.Gray(76, 144) > 200       // the CT's marker
				&& viewer.Gray(294, 133) > 200                 // the localizer's marker
				&& viewer.Rgb(530, 145)[0] > 150 && viewer.Rgb(530, 145)[1] < 50); // the photo's red bar
		assertTrue(viewer.Gray(125, 280) < 30);              // below the CT's body
	}

	void CTIsShown() throws Exception
	{
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 1/3 (5 Images)"));
		assertTrue(viewer.Text("ProcedureInfo").contains("CT Axial chest"));
		// default window 400/40: soft tissue of 40 HU mid gray, spine white, lung black; fitted to the height
		viewer.Until(() -> Math.abs(viewer.Gray(500, 322) - 128) < 12 && viewer.Gray(500, 483) > 240
				&& viewer.Gray(377, 306) < 15 && viewer.Gray(313, 193) > 240);
		assertTrue(viewer.Gray(160, 322) < 15);              // left of the body
		assertTrue(viewer.Gray(200, 322) > 40);              // its left edge, at 177
	}

	void OpenCTFromTheSelector() throws Exception
	{
		viewer = new Viewer("cStudy=" + Viewer.STUDY, true);
		ThumbnailsAreDrawn();
		// (125,200) is inside the CT's cell, the first of the selector.
		viewer.Click(125, 200);
		CTIsShown();
	}

	@Test
	public void selectorShowsTheThumbnailsUnderWebGL() throws Exception
	{
		viewer = new Viewer("cStudy=" + Viewer.STUDY, true);
		ThumbnailsAreDrawn();
		assertFalse(viewer.driver.findElement(By.id("btnWarn")).isDisplayed());
	}

	@Test
	public void selectorShowsTheThumbnailsUnderTheCanvas() throws Exception
	{
		viewer = new Viewer("cStudy=" + Viewer.STUDY, false);
		ThumbnailsAreDrawn();
		assertTrue(viewer.driver.findElement(By.id("btnWarn")).isDisplayed());
	}

	@Test
	public void aClickOnAThumbnailOpensTheSeriesAndBackReturns() throws Exception
	{
		OpenCTFromTheSelector();
		// The message names series 0, image 0; with cImageNumber=2 it reads i0,2.
		assertTrue(viewer.SentMessages().contains("i0,0"));

		// Back must return to the selector, so opening a series has to add a history entry.
		viewer.driver.navigate().back();
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("3 Series"));
		ThumbnailsAreDrawn();

		viewer.Click(125, 200);
		CTIsShown();
		viewer.Click(10, 10);                               // the top left corner
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("3 Series"));
		ThumbnailsAreDrawn();
	}

	@Test
	public void aLinkOpensTheSeriesAtItsImage() throws Exception
	{
		viewer = new Viewer("cStudy=" + Viewer.STUDY + "&cSeries=1.2.840.99999.1.1.1&cImageNumber=2", false);
		CTIsShown();
		viewer.Until(() -> viewer.Gray(300, 306) < 15);      // the lung of the third image is wider
		assertTrue(viewer.SentMessages().contains("i0,2"));
	}

	@Test
	public void resizingKeepsTheImageFitted() throws Exception
	{
		OpenCTFromTheSelector();
		// The header takes 55 px, as 700 gives a 645 px canvas, so 555 leaves a canvas of 500.
		viewer.Resize(800, 555);
		// Polled because the canvas follows the resize only after a while.
		viewer.WaitFor(d -> viewer.Canvas().getSize().width == 800);
		assertEquals("800", viewer.Canvas().getAttribute("width"));
		// now 800x500: the image is 640 px wide from 80; the spine at (400,375), the body's edge at 150
		viewer.Until(() -> viewer.Gray(400, 375) > 240 && viewer.Gray(140, 250) < 15 && viewer.Gray(165, 250) > 40);
	}
}
