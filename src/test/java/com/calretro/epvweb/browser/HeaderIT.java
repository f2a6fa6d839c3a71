/*
 * Browser tests of the viewer's header buttons: the report button slides a report frame in and
 * out, the help button dims the view, dynamic help panels follow the hovered hot spots, a hidden
 * page setting turns dynamic help off, and the warn button alerts the warnings it holds. Each test
 * opens its own Viewer, which the base class quits afterwards. WaitFor polls page state, while
 * Until polls screen pixels.
 */
package com.calretro.epvweb.browser;

import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.ExpectedConditions;

public class HeaderIT extends BrowserTestBase
{
	void Open(String more, boolean bWebGL)
	{
		// The study UID always leads the query, and more is appended as it stands, so it must
		// begin with '&'.
		viewer = new Viewer("cStudy=" + Viewer.STUDY + more, bWebGL);
		// Both the selector's "3 Series" and a series' "Series 1/3" contain "Series", so this
		// waits only for the study's info to reach the header.
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series"));
	}

	WebElement Element(String id)
	{
		return viewer.driver.findElement(By.id(id));
	}

	// the element stands inside the page
	boolean Shown(WebElement e)
	{
		// The bounds are those of the 1000x700 window, so a frame slid out to x >= 1000 counts as
		// hidden even though it is still displayed.
		return e.isDisplayed() && e.getRect().x >= 0 && e.getRect().y >= 0 && e.getRect().x < 1000 && e.getRect().y < 700;
	}

	@Test
	public void reportButtonSlidesTheReportInAndOut() throws Exception
	{
		Open("&ParentSession=s42&RefererHost=pacs.example", true);
		// The report frame is found by part of its src, and the assertion then checks that the
		// study UID, ParentSession and RefererHost are passed on in that order.
		WebElement report = viewer.driver.findElement(By.cssSelector("iframe[src*='reportview']"));
		assertTrue(report.getAttribute("src").endsWith("/cases/reportview.jsp?isWebViewer=true&cGr=" + Viewer.STUDY
				+ "&ParentSession=s42&RefererHost=pacs.example"));
		assertFalse(Shown(report));
		Element("btnReport").click();
		// The frame's width is 35% of 1000, which is 350, so when it is fully in, its left edge is
		// at 1000 - 350 = 650.
		viewer.WaitFor(d -> report.getRect().x == 650);       // 35% of the width
		// findElement searches only the current frame, so the test must switch back to
		// defaultContent before it can reach btnReport again.
		viewer.driver.switchTo().frame(report);
		assertTrue(viewer.driver.findElement(By.tagName("body")).getText().contains("Report: CT Chest with localizer"));
		viewer.driver.switchTo().defaultContent();
		Element("btnReport").click();
		viewer.WaitFor(d -> report.getRect().x >= 1000);
	}

	@Test
	public void helpShowsOverTheDimmedViewAndDynamicHelpFollowsHotSpots() throws Exception
	{
		Open("", true);
		// The thumbnail must be drawn first, so that the later reading below 80 shows dimming and
		// not an empty canvas.
		viewer.Until(() -> viewer.Gray(76, 144) > 200);      // the CT's thumbnail
		Element("btnHelp").click();
		viewer.WaitFor(d -> Shown(Element("SeriesHelp")));
		viewer.Until(() -> viewer.Gray(76, 144) < 80);       // dimmed
		viewer.Click(900, 500);                               // any click hides it
		viewer.Until(() -> viewer.Gray(76, 144) > 200 && !Shown(Element("SeriesHelp")));

		// The CT's cell at (125,200) opens the series, and its hot spots then exist to be hovered.
		viewer.Click(125, 200);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 1/3"));
		Hover(500, 611);
		viewer.WaitFor(d -> Shown(Element("RulerContext")));
		Hover(20, 300);
		viewer.WaitFor(d -> Shown(Element("CenterLeftContext")) && !Shown(Element("RulerContext")));
		Hover(20, 20);
		viewer.WaitFor(d -> Shown(Element("TopLeftContext")));
		Hover(100, 560);
		viewer.WaitFor(d -> Shown(Element("LocalizerShownContext")));

		// Each hover passes through (500,300) before the ruler, so the ruler is entered afresh.
		// With dynamic help off, nothing is awaited, so the test sleeps and then asserts.
		new Actions(viewer.driver).doubleClick(Element("btnHelp")).perform(); // dynamic help off
		Hover(500, 300);
		Hover(500, 611);
		Thread.sleep(500);
		assertFalse(Shown(Element("RulerContext")));
		new Actions(viewer.driver).doubleClick(Element("btnHelp")).perform(); // and on
		Hover(500, 300);
		Hover(500, 611);
		viewer.WaitFor(d -> Shown(Element("RulerContext")));
	}

	@Test
	public void thePagesSettingTurnsDynamicHelpOff() throws Exception
	{
		String series = "cStudy=" + Viewer.STUDY + "&cSeries=1.2.840.99999.1.1.1&cImageNumber=0";
		// This first load happens before the script is registered, so the driver.get below loads
		// the page again with the hidden EPVWeb.EnableDynamicHelp input set to no.
		viewer = new Viewer(series, true);
		viewer.driver.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source",
				"document.addEventListener('DOMContentLoaded', function() { var setting = document.createElement('input');"
				+ " setting.type = 'hidden'; setting.id = 'EPVWeb.EnableDynamicHelp'; setting.value = 'no';"
				+ " document.body.appendChild(setting); });"));
		viewer.driver.get("http://localhost:8080/EPVWeb/EPVWeb.html?" + series);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 1/3"));
		Hover(500, 300);
		Hover(500, 611);
		Thread.sleep(500);
		assertFalse(Shown(Element("RulerContext")));
	}

	void Hover(int x, int y)
	{
		WebElement canvas = viewer.Canvas();
		// moveToElement takes offsets from the element's centre, so half the canvas size is
		// subtracted. For example, (500,611) on a 1000x645 canvas becomes (0, 289).
		new Actions(viewer.driver).moveToElement(canvas, x - canvas.getSize().width/2, y - canvas.getSize().height/2).perform();
	}

	@Test
	public void warningsShowOnceAddedAndTheirClickAlertsThem() throws Exception
	{
		// WebGL is disabled here, so the page has a warning to show. The button's background image
		// switches from button_warn_on.png to button_warn_off.png once the alert has been
		// accepted.
		Open("", false);
		WebElement warn = Element("btnWarn");
		assertTrue(warn.isDisplayed());
		assertTrue(warn.getAttribute("style").contains("button_warn_on.png"));
		warn.click();
		assertTrue(viewer.WaitFor(ExpectedConditions.alertIsPresent()).getText().contains("- WebGL not supported."));
		viewer.driver.switchTo().alert().accept();
		viewer.WaitFor(d -> warn.getAttribute("style").contains("button_warn_off.png"));
	}
}
