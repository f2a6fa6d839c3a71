/*
 * Tests session expiry. The server is restarted with a 30-second timeout, the login dialog must
 * appear with its user name filled in and read-only, a wrong password must turn the button into
 * Retry, and the right password must close the dialog. Afterwards, a plain HTTP request to the
 * activity sign must answer 200 without the IMAuthentication header.
 */
package com.calretro.epvweb.browser;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

public class SessionIT extends BrowserTestBase
{
	@Test
	public void anExpiredSessionAsksForTheLoginOnTheMinutesSign() throws Exception
	{
		// StartPacs stops the class-wide server that BeforeClass started with 1800 seconds and
		// starts a new one, since both use the same ports.
		Viewer.StartPacs(30);                                 // expired by the page's first sign, at one minute
		viewer = new Viewer("cStudy=" + Viewer.STUDY, true);
		// WaitFor gives up after 30 s, and the dialog can only come after the first sign at one
		// minute, so this wait is longer.
		WebElement dialog = new WebDriverWait(viewer.driver, Duration.ofSeconds(90))
				.until(d -> d.findElement(By.className("gwt-DialogBox")));
		viewer.WaitFor(d -> dialog.getText().contains("You're session has expired."));
		WebElement user = dialog.findElement(By.className("gwt-TextBox"));
		assertEquals("dud", user.getAttribute("value"));
		assertNotNull(user.getAttribute("readonly"));

		WebElement password = dialog.findElement(By.className("gwt-PasswordTextBox"));
		password.sendKeys("wrong");
		viewer.driver.findElement(By.id("loginButton")).click();
		viewer.WaitFor(d -> dialog.getText().contains("Login failed!") && d.findElement(By.id("loginButton")).getText().equals("Retry"));

		password.clear();
		password.sendKeys(Viewer.PASSWORD);
		viewer.driver.findElement(By.id("loginButton")).click();
		// findElements returns an empty list instead of throwing, so the dialog counts as closed
		// when none is left.
		viewer.WaitFor(d -> d.findElements(By.className("gwt-DialogBox")).isEmpty()); // closed
		// the page's next sign, without activity
		HttpResponse<String> sign = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://localhost:8080/cases/activitysign.jsp?r_no_refresh=true")).build(), HttpResponse.BodyHandlers.ofString());
		// A fresh HttpClient carries none of the browser's cookies.
		assertEquals(200, sign.statusCode());
		assertFalse(sign.headers().firstValue("IMAuthentication").isPresent());
	}
}
