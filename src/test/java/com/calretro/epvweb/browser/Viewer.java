package com.calretro.epvweb.browser;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.Function;

import org.eclipse.jetty.server.Server;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.calretro.pacs.PacsStandIn;

// The PACS stand-in with the built web app over the sample store, and Debian's Chromium opening the viewer
public class Viewer
{
	public static final String STUDY = "1.2.840.99999.1.1";
	public static final String PASSWORD = "epvweb";
	static Server pacs;

	public static synchronized void StartPacs(long sessionTimeoutSeconds) throws Exception
	{
		if (pacs != null)
			pacs.stop();
		pacs = new PacsStandIn(Paths.get("stubs/pacs/store"), Paths.get("target/EPVWeb"), sessionTimeoutSeconds, PASSWORD)
				.Start(8080, 8081);
	}

	public final WebDriver driver;

	public Viewer(String query, boolean bWebGL)
	{
		System.setProperty("webdriver.chrome.driver", "/usr/bin/chromedriver");
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--enable-unsafe-swiftshader", "--window-size=1000,700");
		if (!bWebGL)
			options.addArguments("--disable-webgl");
		driver = new ChromeDriver(options);
		driver.get("http://localhost:8080/EPVWeb/EPVWeb.html?" + query);
	}

	public <T> T WaitFor(Function<WebDriver, T> condition)
	{
		return new WebDriverWait(driver, Duration.ofSeconds(30)).until(condition);
	}

	public String Text(String id)
	{
		return driver.findElement(By.id(id)).getText();
	}

	public void Quit()
	{
		driver.quit();
	}
}
