package com.calretro.epvweb.browser;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;
import org.openqa.selenium.interactions.PointerInput.MouseButton;

// The CT at 1000x700 fills the canvas' height (1000x645): voxel (x,y) at (87+3.2246x, 322+3.2246(y-100));
// its marker at (313,193), the spine at (500,483), the lungs' left edge on row 306 moves left from slice to slice.
public class InteractionIT extends BrowserTestBase
{
	/**
	 * The series' UID without its last number; Open appends 1 to 3.
	 */
	static final String SERIES = "&cSeries=1.2.840.99999.1.1.";

	/**
	 * nSeries counts from 0; the page counts from 1.
	 */
	void Open(int nSeries, boolean bWebGL) throws Exception
	{
		viewer = new Viewer("cStudy=" + Viewer.STUDY + SERIES + (nSeries+1) + "&cImageNumber=0", bWebGL);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series " + (nSeries+1) + "/3"));
		// Only the CT has known pixels to wait for.
		if (nSeries == 0)
			viewer.Until(() -> viewer.Gray(500, 483) > 240 && viewer.Gray(313, 193) > 240);
	}

	// the CT image shown, from its lungs
	int Slice() throws Exception
	{
		// Starts right of the body's edge at 177, so the black beside the body isn't taken for
		// lung.
		int x = 200;
		while (x < 400 && viewer.Gray(x, 306) > 15)
			x++;
		// Lung column back to a voxel and a slice: x = 300 gives (300-87)/3.2246 = 66,
		// (90-66-18)/6 = 1; no lung before 400 gives -4, which matches no slice.
		return Math.round((90 - (x - 87)/3.2246f - 18)/6);
	}

	void UntilSlice(int n)
	{
		// A failing Gray counts as not yet, since Until catches it.
		viewer.Until(() -> Slice() == n);
	}

	/**
	 * The right button alone drags window and level.
	 */
	static final MouseButton[] RIGHT = {MouseButton.RIGHT};

	@Test
	public void wheelMiddleDragAndLeftEdgeDragStepThroughTheSeries() throws Exception
	{
		Open(0, true);
		// A wheel of 100 steps one slice forward.
		viewer.Wheel(500, 322, 100);
		UntilSlice(1);
		viewer.Wheel(500, 322, -100);
		viewer.Wheel(500, 322, -100);
		UntilSlice(0);                                        // stays at the first
		viewer.Drag(new MouseButton[]{MouseButton.MIDDLE}, 500, 200, 500, 400);
		UntilSlice(4);                                        // stops at the last
		viewer.Wheel(500, 322, 100);
		// A wheel past the last slice: a fixed wait, then the slice must not have changed.
		Thread.sleep(300);
		assertEquals(4, Slice());
		viewer.Drag(30, 400, 30, 355);                        // along the left edge, upwards: two steps back
		UntilSlice(2);
	}

	@Test
	public void rightDragChangesWindowLevelAndRightDoubleClickInverts() throws Exception
	{
		Open(0, true);
		viewer.Drag(RIGHT, 500, 200, 500, 300);               // level up by 200: soft tissue goes black
		// Level 240 and window 400 map 40..440 HU to gray, so 40 HU tissue is black.
		viewer.Until(() -> viewer.Gray(500, 322) < 15 && viewer.Gray(500, 483) > 240);
		// Window 800 at level 240 covers -160..640, putting 40 HU at a quarter of full gray, about
		// 64.
		viewer.Drag(RIGHT, 500, 300, 600, 300);               // window 400 wider: soft tissue lighter again
		viewer.Until(() -> viewer.Gray(500, 322) > 40);
		// The page takes two context clicks in a row as a right double click.
		viewer.RightDoubleClick(500, 250);
		viewer.Until(() -> viewer.Gray(500, 483) < 15 && viewer.Gray(377, 306) > 240); // spine black, lung white
	}

	@Test
	public void aNarrowWindowSplitsThePhotosGradientAtItsLevel() throws Exception
	{
		Open(2, false);                                       // the photo has no rescale intercept: it is 0
		viewer.Until(() -> viewer.Gray(770, 100) > 200);      // its white bar
		viewer.Drag(RIGHT, 500, 300, 373, 300);               // window down to 1 at level 128
		viewer.Until(() -> viewer.Drawn("1/128"));
		viewer.Until(() -> viewer.Gray(770, 315) > 240 && viewer.Gray(770, 328) < 30); // rows of 129 and 127
	}

	@Test
	public void leftDragPansBothButtonsZoomAndDoubleClickResets() throws Exception
	{
		Open(0, false);
		// The spine at 483 is 161 px below the centre 322; zoomed by 1.36 it lies 219 px below, at
		// 541.
		viewer.Drag(new MouseButton[]{MouseButton.LEFT, MouseButton.RIGHT}, 500, 322, 500, 312, 500, 302); // 20 px up
		viewer.Until(() -> viewer.Gray(500, 541) > 240 && viewer.Gray(500, 476) < 240); // about the centre, by 1.36
		// Pans by (100,50), taking the zoomed spine from (500,541) to (600,591).
		viewer.Drag(500, 200, 600, 250);
		viewer.Until(() -> viewer.Gray(600, 591) > 240 && viewer.Gray(500, 541) < 240);
		// The double click resets pan, zoom and window, so soft tissue is mid gray again.
		viewer.DoubleClick(500, 250);
		viewer.Until(() -> viewer.Gray(500, 483) > 240 && viewer.Gray(500, 541) < 240 && Math.abs(viewer.Gray(500, 322) - 128) < 12);
	}

	@Test
	public void doubleClicksAtTheEdgesFlipAndDragsAlongTopAndBottomRotate() throws Exception
	{
		Open(0, true);
		viewer.DoubleClick(30, 322);                          // left edge: flip horizontally
		// Mirrored about x = 500: the marker at 313 moves to 687.
		viewer.Until(() -> viewer.Gray(687, 193) > 240 && viewer.Gray(313, 193) < 240);
		viewer.DoubleClick(500, 30);                          // top edge: flip vertically
		// Mirrored about y = 322: the marker at 193 moves to 451.
		viewer.Until(() -> viewer.Gray(687, 451) > 240 && viewer.Gray(687, 193) < 240);
		viewer.DoubleClick(500, 250);                         // reset
		viewer.Until(() -> viewer.Gray(313, 193) > 240);
		viewer.Drag(500, 30, 990, 30, 990, 300);              // along the top edge, turning right by about 80 degrees
		viewer.Until(() -> viewer.Gray(629, 135) > 240 && viewer.Gray(313, 193) < 240); // snapped to a quarter
	}

	// the ruler's colour (that of the localizer's line too) within a few pixels above or below
	boolean RulerAt(int x, int y) throws Exception
	{
		BufferedImage screen = viewer.Screen();
		// Nine rows, so a line off by up to 4 px still counts.
		for (int dy=-4; dy<=4; dy++)
		{
			int rgb = screen.getRGB(x, 55 + y + dy);
			int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
			if (g - r > 60 && b - r > 40)                         // teal, also while it blinks
				return true;
		}
		return false;
	}

	@Test
	public void rulerMeasuresMovesAndRemeasures() throws Exception
	{
		Open(0, false);
		viewer.Until(() -> RulerAt(500, 612) && viewer.Drawn("77 mm"));  // 500 px of 6.449 px/mm
		viewer.Drag(750, 612, 750, 500);                      // its right end, to 511: a drag's first step only starts it
		// The ends now lie at 612 and 511, so the middle row is 561.
		viewer.Until(() -> RulerAt(500, 561) && viewer.Drawn("79 mm"));
		viewer.Click(500, 561);                               // quick measure mode
		Thread.sleep(700);
		// 400 px across at 6.449 px/mm is 62 mm.
		viewer.Drag(300, 200, 700, 200);
		viewer.Until(() -> RulerAt(500, 200) && viewer.Drawn("62 mm"));
		viewer.DoubleClick(500, 200);                         // back to the default
		viewer.Until(() -> RulerAt(500, 612) && viewer.Drawn("77 mm"));

		// A click at the right edge pages to the next series.
		viewer.Click(980, 322);                               // the next series...
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 2/3"));
		viewer.Click(980, 322);                               // ...and the photo, without metrics
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 3/3"));
		// The photo has no pixel spacing, so the ruler's length is given in px.
		viewer.Until(() -> viewer.Texts().stream().anyMatch(t -> t.get(0).toString().endsWith(" px")));
	}

	@Test
	public void localizerPictureHidesMovesAndSelects() throws Exception
	{
		Open(0, true);
		viewer.Until(() -> viewer.Gray(35, 514) > 200 && RulerAt(125, 584)); // its marker, and the slice's line
		viewer.DoubleClick(100, 560);                         // hide
		viewer.Until(() -> viewer.Gray(35, 514) < 30);
		viewer.DoubleClick(900, 560);                         // show it in the other corner
		viewer.Until(() -> viewer.Gray(785, 514) > 200);
		viewer.Click(900, 560);                               // the localizer selector
		viewer.Until(() -> viewer.Gray(44, 133) > 200 && viewer.Gray(785, 514) < 30);
		viewer.Click(125, 200);
		viewer.Until(() -> viewer.Gray(785, 514) > 200 && viewer.Gray(500, 483) > 240);
	}

	@Test
	public void clicksAtTheSideEdgesPageThroughTheSeriesAndOut() throws Exception
	{
		Open(0, true);
		viewer.Click(980, 322);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 2/3 (1 Image)"));
		viewer.Click(980, 322);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 3/3 (1 Image)"));
		viewer.Click(980, 322);                               // past the last: the selector
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("3 Series"));
		viewer.Click(125, 200);
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 1/3"));
		viewer.Click(20, 322);                                // before the first: the selector
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("3 Series"));
	}

	static List<Object> Find(List<List<Object>> texts, String text)
	{
		// Throws if the text wasn't drawn; only the first entry equal to it counts.
		return texts.stream().filter(t -> t.get(0).equals(text)).findFirst().orElseThrow();
	}
	/**
	 * Entries are {text, x, y}; the page's numbers come back as Long or Double, hence Number.
	 */
	static double X(List<Object> t) { return ((Number)t.get(1)).doubleValue(); }
	static double Y(List<Object> t) { return ((Number)t.get(2)).doubleValue(); }

	@Test
	public void orientationLettersAndImageInfoStandAroundTheImage() throws Exception
	{
		Open(0, false);
		// Waits until the overlay is drawn, then captures one batch of frames for all the checks.
		viewer.Until(() -> viewer.Drawn("1/5"));
		List<List<Object>> texts = viewer.Texts();
		assertTrue(X(Find(texts, "1/5")) < 100 && Y(Find(texts, "1/5")) < 100);
		assertTrue(X(Find(texts, "400/40")) > 900 && Y(Find(texts, "400/40")) < 100);
		// from patientOrientation "L;P"
		assertTrue(Y(Find(texts, "A")) < 100 && Math.abs(X(Find(texts, "A")) - 500) < 20);
		assertTrue(Y(Find(texts, "P")) > 545 && Math.abs(X(Find(texts, "P")) - 500) < 20);
		assertTrue(X(Find(texts, "R")) < 100 && X(Find(texts, "L")) > 900);

		viewer.Click(980, 322);                               // the localizer: worked out from its orientation
		viewer.WaitFor(d -> viewer.Text("ProcedureInfo").contains("Series 2/3"));
		viewer.Until(() -> viewer.Drawn("H") && viewer.Drawn("F") && viewer.Drawn("R") && viewer.Drawn("L"));
	}
}
