/*
 * Test harness shared by the browser tests. StartPacs restarts one static PacsStandIn server on
 * ports 8080 and 8081 with the given session timeout. Each Viewer starts a headless browser at a
 * 1000x700 viewport, with or without WebGL. A script in every new document records WebSocket sends
 * and 2D-canvas fillText calls on the top window before the viewer page loads. Tests read state
 * back through element texts, these records and screenshots. Input helpers turn canvas pixel
 * coordinates into Selenium offsets or viewport positions.
 */
package com.calretro.epvweb.browser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.PointerInput;
import org.openqa.selenium.interactions.Sequence;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.support.ui.WebDriverWait;

import com.calretro.pacs.PacsStandIn;

// The PACS stand-in with the built web app over the sample store, and Debian's Chromium opening the viewer
public class Viewer
{
	public static final String STUDY = "1.2.840.99999.1.1";
	public static final String PASSWORD = "epvweb";
	/**
	 * One server for the whole JVM, shared by all test classes.
	 */
	static Server pacs;

	public static synchronized void StartPacs(long sessionTimeoutSeconds) throws Exception
	{
		// The previous server is stopped first so its ports are free for the new one.
		if (pacs != null)
			pacs.stop();
		pacs = new PacsStandIn(Paths.get("stubs/pacs/store"), Paths.get("target/EPVWeb"), sessionTimeoutSeconds, PASSWORD)
				.Start(8080, 8081);
	}

	public final ChromeDriver driver;

	public Viewer(String query, boolean bWebGL)
	{
		System.setProperty("webdriver.chrome.driver", OnPath("chromedriver"));
		ChromeOptions options = new ChromeOptions();
		options.setBinary(OnPath("chromium"));
		// With the GPU disabled, --enable-unsafe-swiftshader leaves WebGL a software renderer.
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--enable-unsafe-swiftshader", "--window-size=1000,700");
		// Without WebGL the page falls back to its other path, which the tests check through
		// btnWarn.
		if (!bWebGL)
			options.addArguments("--disable-webgl");
		driver = new ChromeDriver(options);
		// keep what the page sends on its WebSockets, in every frame
		driver.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", Map.of("source",
				"var send = WebSocket.prototype.send; WebSocket.prototype.send = function(m) {"
				+ " (top.sentMessages = top.sentMessages || []).push(m); return send.call(this, m); };"
				// and the texts the 2D canvas draws
				+ "var fill = CanvasRenderingContext2D.prototype.fillText;"
				+ "CanvasRenderingContext2D.prototype.fillText = function(t, x, y, w) {"
				+ " (top.drawnTexts = top.drawnTexts || []).push([t, x, y]); return fill.apply(this, arguments); };"));
		// Resize runs before the page loads, so its first layout is already 1000x700.
		// deviceScaleFactor 1 keeps screenshot pixels equal to page pixels.
		Resize(1000, 700);
		driver.get("http://localhost:8080/EPVWeb/EPVWeb.html?" + query);
	}

	// Debian's chromium and chromium-driver, found on the PATH
	static String OnPath(String name)
	{
		// The first PATH folder with an executable of that name wins.
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
			if (new File(dir, name).canExecute())
				return new File(dir, name).getPath();
		throw new IllegalStateException(name + " is not on the PATH");
	}

	public <T> T WaitFor(Function<WebDriver, T> condition)
	{
		// Polls until the condition returns something other than null or false. WebDriverWait
		// ignores NotFoundException while polling and throws TimeoutException after 30 s.
		return new WebDriverWait(driver, Duration.ofSeconds(30)).until(condition);
	}

	public String Text(String id)
	{
		return driver.findElement(By.id(id)).getText();
	}

	// the page's viewport, in pixels
	public void Resize(int width, int height)
	{
		driver.executeCdpCommand("Emulation.setDeviceMetricsOverride",
				Map.of("width", width, "height", height, "deviceScaleFactor", 1, "mobile", false));
	}

	@SuppressWarnings("unchecked")
	public List<String> SentMessages()
	{
		// An empty list stands for no sends yet. Keeping the records on top gathers the sends from
		// every frame in one list.
		return (List<String>)((JavascriptExecutor)driver).executeScript("return top.sentMessages || [];");
	}

	// the texts drawn in the next frames: {text, x, y}
	@SuppressWarnings("unchecked")
	public List<List<Object>> Texts() throws Exception
	{
		((JavascriptExecutor)driver).executeScript("top.drawnTexts = [];");
		// Only texts drawn during these 300 ms are returned. If nothing redraws in that time the
		// list is empty, so callers poll through Until.
		Thread.sleep(300);
		return (List<List<Object>>)((JavascriptExecutor)driver).executeScript("return top.drawnTexts;");
	}

	public boolean Drawn(String text) throws Exception
	{
		// Only exact matches count, so "77 mm" does not match "77 mm (2)".
		return Texts().stream().anyMatch(t -> t.get(0).equals(text));
	}

	public WebElement Canvas()
	{
		return driver.findElement(By.tagName("canvas"));
	}

	// a left click at (x,y) of the canvas
	public void Click(int x, int y)
	{
		WebElement canvas = Canvas();
		// The offset is from the canvas' centre with integer halves. For example, (125,200) on a
		// 1000x645 canvas is (-375, -122).
		new Actions(driver).moveToElement(canvas, x - canvas.getSize().width/2, y - canvas.getSize().height/2).click().perform();
	}

	public void DoubleClick(int x, int y)
	{
		new Actions(driver).moveToElement(Canvas(), x - Canvas().getSize().width/2, y - Canvas().getSize().height/2).doubleClick().perform();
	}

	public void RightDoubleClick(int x, int y)
	{
		// Both context clicks run in one perform, back to back at the same point.
		new Actions(driver).moveToElement(Canvas(), x - Canvas().getSize().width/2, y - Canvas().getSize().height/2)
				.contextClick().contextClick().perform();
	}

	public void Wheel(int x, int y, int dy)
	{
		// A positive dy scrolls down, and the origin is offset from the canvas' centre like the
		// clicks.
		new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(Canvas(), x - Canvas().getSize().width/2,
				y - Canvas().getSize().height/2), 0, dy).perform();
	}

	// a drag with the buttons held through the points {x0,y0, x1,y1, ...} of the canvas, in steps of a few pixels
	public void Drag(PointerInput.MouseButton[] buttons, int... xy)
	{
		PointerInput mouse = new PointerInput(PointerInput.Kind.MOUSE, "mouse");
		// An explicit pointer Sequence lets several buttons be held together during one drag.
		Sequence drag = new Sequence(mouse, 0);
		Point origin = Canvas().getLocation();
		// Positions are absolute in the viewport, so the canvas' location is added to every point.
		drag.addAction(mouse.createPointerMove(Duration.ZERO, PointerInput.Origin.viewport(), origin.x + xy[0], origin.y + xy[1]));
		for (PointerInput.MouseButton b : buttons)
			drag.addAction(mouse.createPointerDown(b.asArg()));
		// Each segment is split into 10 moves of 10 ms with integer division. From (750,612) to
		// (750,500), the first move lands at y = 612 + (-112)/10 = 601.
		for (int i=2; i<xy.length; i+=2)
			for (int k=1; k<=10; k++)
				drag.addAction(mouse.createPointerMove(Duration.ofMillis(10), PointerInput.Origin.viewport(),
						origin.x + xy[i-2] + (xy[i]-xy[i-2])*k/10, origin.y + xy[i-1] + (xy[i+1]-xy[i-1])*k/10));
		// Buttons are released in the reverse order of pressing.
		for (int i=buttons.length-1; i>=0; i--)
			drag.addAction(mouse.createPointerUp(buttons[i].asArg()));
		driver.perform(List.of(drag));
	}

	public void Drag(int... xy)
	{
		Drag(new PointerInput.MouseButton[]{PointerInput.MouseButton.LEFT}, xy);
	}

	// the screen, in page pixels
	public BufferedImage Screen() throws Exception
	{
		// Each call takes a new screenshot of the whole viewport.
		return ImageIO.read(new ByteArrayInputStream(driver.getScreenshotAs(OutputType.BYTES)));
	}

	// {r,g,b} at (x,y) of the canvas
	public int[] Rgb(int x, int y) throws Exception
	{
		WebElement canvas = Canvas();
		// Canvas coordinates are shifted by the canvas' location in the page to find the
		// screenshot pixel.
		int rgb = Screen().getRGB(canvas.getLocation().x + x, canvas.getLocation().y + y);
		return new int[]{(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
	}

	// gray value at (x,y) of the canvas
	public int Gray(int x, int y) throws Exception
	{
		// The green channel stands for gray, which holds as long as red, green and blue are equal.
		return Rgb(x, y)[1];
	}

	// waits until the condition holds, repeating it
	public void Until(Check check)
	{
		// A check that throws counts as false and is retried until WaitFor's 30 s run out.
		WaitFor(d -> { try { return check.Holds(); } catch (Exception e) { return false; } });
	}
	/**
	 * Unlike Function, Check may throw checked exceptions such as those from Screen.
	 */
	public interface Check { boolean Holds() throws Exception; }

	public void Quit()
	{
		driver.quit();
	}
}
