/*
 * Drives an image-series viewer's on-screen state and drawing. It holds the current document,
 * study and image, one main ERViewport, and a set of animated transition values. Each frame,
 * UpdateView maps a status code to a display mode, calls AnimateParameters to ease those values
 * toward targets, and then draws one of: a welcome or error screen, a loading effect, a single
 * slice, a series selector grid or a localizer selector. Input handlers such as selection,
 * scrolling, pan/zoom, window/level and ruler calls only change targets, speeds or the viewport,
 * and the next frame animates from there. InitGL or Init2d must run before UpdateDeviceParams or
 * UpdateView, because both use renderer.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.ERTimeStamp;
import com.calretro.epvweb.shared.JMathUtils;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.user.client.Timer;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

public class ERViewMobile {
	/**
	 * Stays null until InitGL or Init2d picks the WebGL or 2D canvas back end; UpdateDeviceParams,
	 * UpdateView and every Render method dereference it.
	 */
	public ERRenderer renderer = null;
	
	float m_fGlobalAlpha;				// update from Render every frame
	/**
	 * Alpha for overlay text, kept apart from m_fGlobalAlpha so text can fade on its own curve;
	 * for example RenderPIPSelector fades text to 0 while the image keeps at least 0.2.
	 */
	float m_fTextAlpha;

	/**
	 * Chooses the drawing path in UpdateView; set there from the status code, and also by
	 * ToSeriesSelector, ToPIPSelector and by AnimateParameters when a selector-to-slice transition
	 * ends.
	 */
	public enum EDisplayMode {
		DMEmpty,
		DMStudyLoad,
		DMError,
		DMSeriesSelect,
		DMLocalizerSelect,
		DMSlice
	}

	/**
	 * Corner for the small localizer inset; CoordsInPIP maps a tap to one of these, and PIP_NONE
	 * also tells RenderSelector to draw thumbnail headers, text and frames.
	 */
	enum EPIPPosition {
		PIP_BOTTOMLEFT,
		PIP_NONE,
		PIP_BOTTOMRIGHT
	}

	EPIPPosition m_PIPPos = EPIPPosition.PIP_BOTTOMLEFT;

	/**
	 * Only resets state; renderer stays null until InitGL or Init2d is called.
	 */
	public ERViewMobile(){
		Initialize();
	}
	
	/**
	 * Builds the WebGL renderer and hands it the shared coords and texcoords scratch buffers,
	 * which the draw methods below later fill before each call.
	 */
	public void InitGL(WebGLRenderingContext gl) {
		renderer = new ERViewGL();
		((ERViewGL) renderer).InitGL(gl, coords, texcoords); // expensive shader set up
	}
	
	/**
	 * Throws ClassCastException if the 2D canvas renderer was chosen with Init2d.
	 */
	public ERViewGL GLRenderer() {
		return (ERViewGL) renderer;
	}
	
	public void Init2d(Context2d ctx) {
		renderer = new ERViewCanvas();
		((ERViewCanvas) renderer).Init2d(ctx);		
	}
	
	//View controller
	public void SetUI(ERViewController _ui) {
		ui = _ui;
	}
	
	/**
	 * Drops the viewport and document and sets the orientation to the identity rotation. It marks
	 * the selector as fully shown with no transition running and restarts the global clock that
	 * drives time-based effects. m_pStudy and m_pImage are not touched here.
	 */
	public void Initialize(){
		m_pERViewport = null;
		m_pDoc = null;

		m_nFBWidth = 1;
		m_nFBHeight = 1;
		m_fPPI = fDefaultWebPPI;
		m_fTextSizeScaler = 1.0f; // increase for large screens, for consistent text size measurement
		m_fOrientationAngle = 0;
		m_OrientationTransform = Matrix4x4f.createRotationMatrix(0,0,m_fOrientationAngle);
		m_InvOrientationTransform = m_OrientationTransform.inverse(true);

		m_fStartRow = 0;
		// 1 means the selector layout is fully shown and 0 the slice view; a speed of zero means
		// no transition is running.
		m_fSliceToSelectorTransition = 1.0f;
		m_fSliceToSelectorSpeed = 0.0f;
		m_fSliceToSliceTransition = 0.0f;
		m_fSliceToSliceSpeed = 0.0f;
		m_DisplayMode = EDisplayMode.DMEmpty;

		m_GlobalTimeStamp.Update();
		m_fTimeSinceLastUpdate = 0;
	}

	EDisplayMode m_DisplayMode;
	
	ERViewController ui;

	ERViewport m_pERViewport;
	/**
	 * Index into pfOrientationAngle (0 to 3); when m_nNewOrientation differs, AnimateParameters
	 * turns the view toward it and commits it when the turn time runs out.
	 */
	int m_nOrientation;
	int m_nNewOrientation;
	public void ContexLost() {
		EPVWeb.tm.ContextLost();
	}

	public boolean ValidViewport() { return (m_pERViewport != null); }

	int m_nFBWidth;
	int m_nFBHeight;
	/**
	 * Refits only when an image is loaded; SetFit gets -1 and 0 as new orientation and blend, so
	 * no orientation blend is applied.
	 */
	public void ChangeCanvasSize(int w, int h) {
		if (m_pERViewport != null) m_pERViewport.ChangeCanvasSize(w, h, -1);
		if (m_pERViewport != null && m_pImage != null) { // fit to the new size
			m_pERViewport.CalculateFit(m_pImage);
			m_pERViewport.SetFit(m_nOrientation, false, -1, 0.0f);
		}
	}

	/**
	 * Worked example at 100 PPI on a 1000x600 frame: the diagonal is 11.66 inches, so the text
	 * scaler becomes 1.73 and the thumbnail 2.20 inches, or 219.7 px. That gives 4 columns and 2
	 * rows. Stretching then gives 600/(250-1)=2 rows and 1000/(300-1)=3 columns, and the maxima
	 * keep 4 by 2.
	 */
	public void UpdateDeviceParams(int nFBWidth, int nFBHeight, EDeviceType eDT, float fPPI)
	{
		m_nFBWidth = nFBWidth;
		m_nFBHeight = nFBHeight;
		m_DeviceType = eDT;
		renderer.SetDim(nFBWidth, nFBHeight);
		// Other device types keep the current m_fPPI, which Initialize set to fDefaultWebPPI.
		if (eDT == EDeviceType.DT_DROID || eDT == EDeviceType.DT_WEB)
			m_fPPI = fPPI;

		// check screen size in inches - constrain selector from exploding on massive screens:
		float fScreenDiagonalSize = new Vector3f(nFBWidth, nFBHeight,0).len()/m_fPPI;
		float fThumbSize = 0.85f; // rough inches per thumbnail
		if (fScreenDiagonalSize > 3.5f) { // hard coded threshold
			m_fTextSizeScaler = 1.0f + (fScreenDiagonalSize-3.5f)*0.09f; // boost to compensate for less than proportional increase in resolution (in relation to physical size)
			fThumbSize = 0.85f + (fScreenDiagonalSize-3.5f)*0.165f;
		}
		// update selector size - first guess
		int nWantCols = (int) (nFBWidth/(fThumbSize*m_fPPI));
		int nWantRows = (int) (nFBHeight/(fThumbSize*m_fPPI));
		int nCols = Math.max(1,nWantCols);
		int nRows = Math.max(1,nWantRows);
		// stretch the last screen dimension:
		int nRowsForCols = nFBHeight / (nFBWidth/nCols - 1);
		int nColsForRows = nFBWidth / (nFBHeight/nRows - 1);
		m_nSelectorRows = Math.max(nRowsForCols, nRows);
		m_nSelectorCols = Math.max(nColsForRows, nCols);

		// The viewport is created once, on the first call with a positive width; later calls only
		// resize and refit it through ChangeCanvasSize.
		if (m_pERViewport == null) {
			if (m_nFBWidth > 0) {
				Matrix4x4f mOrient = new Matrix4x4f();		
				mOrient.r1(1.f,0.f,0.f);mOrient.r2(0.f,1.f,0.f);mOrient.r3(0.f,0.f,1.f);
				Vector3f pos = new Vector3f(0,0,-100);
				// Identity orientation, camera at z -100, aspect height over width; later code
				// treats the screen as spanning -1 to 1 in projection units.
				m_pERViewport = new ERViewport(0, 0, m_nFBWidth, m_nFBHeight, pos, mOrient, false, (float)m_nFBHeight/ m_nFBWidth, 512);//keep at optimum viewport dimension: mobile GLES
				if (m_pImage != null) {
					// An image loaded before the viewport existed gets aligned here, together with
					// a fresh ruler.
					m_pERViewport.ResetToSlice(m_pImage,m_nOrientation, 15, false);
					ResetRuler();
				}
			}
		}
		else {
			ChangeCanvasSize(m_nFBWidth, m_nFBHeight);
		}		
	}	
	
	///
	/// internal arrays re-used for rendering, to save memory
	///
	WebGLTexture[] textures = new WebGLTexture[6]; // sprite textures, 3..5 used by the download effect
	
	///
	/// text rendering
	float[] coords = new float[GEOMETRY_BUFFER_SIZE];
	float[] texcoords = new float[GEOMETRY_BUFFER_SIZE];
	float[] coords2 = new float[GEOMETRY_BUFFER_SIZE];
	float[] texcoords2 = new float[GEOMETRY_BUFFER_SIZE];
	static int GEOMETRY_BUFFER_SIZE = 512;
	static float fDefaultWebPPI 	= 100; 		// perceived pixels per inch
	static float fDefaultDroidPPI 	= 150; 		// perceived pixels per inch
	static float []pApplePPI = {163, 326, 132};	// iPhone, iPhone Retina, iPad
	/**
	 * 64 characters: each character quad takes 4 vertices of 2 floats, or 8 floats of the 512.
	 */
	static int MAXCHARS = GEOMETRY_BUFFER_SIZE / 8;
	static float CHARSIZE_SMALL = 0.063f;
	static float FONTSIZE_PX = 11F;
	/**
	 * Scales a drag delta into window/level units: a horizontal drag of 0.01 changes the window by
	 * 20.
	 */
	static float fWLFactor = 2000.f;
	static float fRulerBlinkTime = 500.f;	// ms

	///
	/// image selector parameters
	///
	int m_nSelectorRows;
	int m_nSelectorCols;
	
	///
	/// Orientation stuff
	///

	static float M_PI 		= (float) Math.PI;
	/**
	 * Indexed by orientation number, as m_nOrientation and m_nNewOrientation use it.
	 */
	static float[] pfOrientationAngle = new float[]{0.0f, 1.5f * M_PI, M_PI, 0.5f * M_PI}; // 0/270/180/90 deg.
	/**
	 * Used to convert zoom factors to and from base-10 logarithms in the zoom correction.
	 */
	static float LOG10 		= (float) Math.log(10);
	
	ERTimeStamp m_GlobalTimeStamp = new ERTimeStamp(); // to get real time for animations
	ERTimeStamp m_AnimTimeStamp = new ERTimeStamp(); // to get animation time steps
	/**
	 * Orientation rotation: the current angle, and the milliseconds left before m_nNewOrientation
	 * is committed.
	 */
	float m_fTimeSinceLastUpdate;			// time since last animation step, in ms
	float m_fTimeSinceAnimationStart;
	float m_fOrientationAngle;
	float m_fTimeToNewOrientation;
	Matrix4x4f m_OrientationTransform;
	Matrix4x4f m_InvOrientationTransform;
	/**
	 * First visible selector row; fractional while scrolling or snapping, and AnimateParameters
	 * eases it back to a whole row.
	 */
	float m_fStartRow;
	float m_fSliceToSelectorTransition;
	float m_fSliceToSelectorSpeed;
	/**
	 * Ranges from -1 to 1; its sign tells which neighbouring series is sliding in, and reaching
	 * either end switches series.
	 */
	float m_fSliceToSliceTransition;
	float m_fSliceToSliceSpeed;
	/**
	 * Ruler line alpha, recomputed each frame and made to blink in ruler mode.
	 */
	float m_fRulerAlpha;

	// animation correction speeds
	float sfStartRowSpeed = 0.0f;
	float sfZoomCorrectionSpeed = 0.0f;
	float sfPanCorrectionSpeed = 0.0f;
	float sfWLCorrectionSpeed = 0.0f;
	/**
	 * Window and level deltas captured when a window/level correction starts; the current delta
	 * divided by these gives the acceleration stress.
	 */
	float dws;
	float dls;
	/**
	 * Pi/1000 radians per ms is 180 degrees per second of viewport rotation.
	 */
	float fRotationSpeed = M_PI / 1000.0f;
	/**
	 * Flip factors move 0.004 per ms, so a change of 2.0 takes 500 ms.
	 */
	float fMirrorSpeed = 0.004f;
	float fViewportRotationTime;

	/**
	 * m_pSeries is set only in InitERData; navigation afterwards changes only m_pImage, and the
	 * current series is read through m_pImage.GetParentSeries().
	 */
	ERDoc m_pDoc;
	ERStudy m_pStudy;
	ERSeries m_pSeries;
	ERImage m_pImage;

	enum EDeviceType{
		DT_IPHONE,
		DT_IPHONE_RETINA,
		DT_IPAD,
		DT_DROID,
		DT_WEB,
		DT_UNKNOWN

	};
	/**
	 * Pixels per inch used to turn physical sizes (thumbnail inches, character inches) into
	 * pixels.
	 */
	float m_fPPI;
	float m_fTextSizeScaler;
	EDeviceType m_DeviceType;	
	
/**
 * Runs once per frame from UpdateView. The frame time is the time since m_AnimTimeStamp was last
 * updated. This method updates it at the end, and methods that start a transition also update it,
 * so idle time before a gesture is not counted. Steps run in a fixed order: orientation, viewport
 * rotation, mirroring, slice/selector, row snapping, series slide, zoom, pan, window/level, ruler
 * blink.
 */
void AnimateParameters()
{
	float passed_ms = m_AnimTimeStamp.Elapsed();
	m_fTimeSinceLastUpdate = passed_ms;
	if (m_pERViewport == null) return;
	
	// update orientation rotation:
	if (m_nNewOrientation != m_nOrientation) {
		m_fTimeToNewOrientation -= passed_ms;
		// Committing the turn keeps the first visible series: with 4 virtual columns and start row
		// 2 the first item is 8, and with 2 columns in the new layout the start row becomes 4.
		if (m_fTimeToNewOrientation <= 0) {
			// update orientation numbers:
			LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
			int nStart = (int)Math.floor(m_fStartRow)*lp.nVirtCols;
			lp = LayoutParamsForOrientation(m_nNewOrientation);
			m_fStartRow = (float)Math.floor(nStart/(float)lp.nVirtCols);
			m_nOrientation = m_nNewOrientation;
			m_fTimeToNewOrientation = 0;
			// Snaps to the exact table angle so no rounding from the incremental turn is left.
			m_OrientationTransform = Matrix4x4f.createRotationMatrix(0,0, pfOrientationAngle[m_nOrientation]);
			m_InvOrientationTransform = m_OrientationTransform.inverse(true);
		}
		else {
			// Turns the share of the remaining angle that this frame's time is of the remaining
			// time, already reduced above: 90 degrees left, 200 ms remaining and 100 ms passed
			// gives a 45-degree step.
			float fToTurn = JMathUtils.AngleDiff(pfOrientationAngle[m_nNewOrientation], m_fOrientationAngle);
			m_fOrientationAngle += fToTurn/m_fTimeToNewOrientation*Math.min(passed_ms, m_fTimeToNewOrientation);
			m_OrientationTransform = Matrix4x4f.createRotationMatrix(0,0, m_fOrientationAngle);
			m_InvOrientationTransform = m_OrientationTransform.inverse(true);
		}
	}

	// perform viewport rotation transition:
	if (m_pERViewport.m_fRotateAngle!=m_pERViewport.m_fWantRotateAngle && !ui.IsActive()) {
		if (m_pERViewport.m_fWantRotateAngle < 0) m_pERViewport.SnapRotation();		// snap angle setup
		float toTurn = m_pERViewport.NeedToTurn();
	  // Within 0.05 radians it snaps; otherwise it turns at most fRotationSpeed per ms, about 0.05
	  // radians in a 16 ms frame, in the sign of the remaining turn.
	  if (Math.abs(toTurn) <= 0.05f) m_pERViewport.SetRotation(m_pERViewport.m_fWantRotateAngle, true);		// close enough, just snap to that number
	  else {
		float rotation = m_pERViewport.m_fRotateAngle;
		float rotationAbs = Math.min(fRotationSpeed*passed_ms, Math.abs(toTurn));
			rotation += toTurn < 0 ? -rotationAbs : rotationAbs;
			m_pERViewport.SetRotation(rotation, false);
		}
	}
	// Each flip axis moves on its own with the same 0.05 snapping tolerance, and the viewport
	// transform is refreshed once after both.
	if (m_pERViewport.NeedMirrorChange() && !ui.IsActive()) {
		float dx = m_pERViewport.m_fWantXFlip - m_pERViewport.m_fXFlip;
		float dy = m_pERViewport.m_fWantYFlip - m_pERViewport.m_fYFlip;
		if (Math.abs(dx) <= 0.05f) m_pERViewport.m_fXFlip = m_pERViewport.m_fWantXFlip;
		else {
			float change = Math.min(fMirrorSpeed*passed_ms, Math.abs(dx));
			if (dx < 0) change *= -1;
			m_pERViewport.m_fXFlip += change;
		}
		if (Math.abs(dy) <= 0.05f) m_pERViewport.m_fYFlip = m_pERViewport.m_fWantYFlip;
		else {
			float change = Math.min(fMirrorSpeed*passed_ms, Math.abs(dy));
			if (dy < 0) change *= -1;
			m_pERViewport.m_fYFlip += change;
		}
		m_pERViewport.RefreshTransform();
	}
	
	// selector/slice transition, may be interrupted; move towards target according to timer
	if (Math.abs(m_fSliceToSelectorSpeed) > 0.00001f) { // want to transition now
		float factor = 0.0001f;
		if (m_fSliceToSelectorSpeed < 0) {
			float stress = 1 - m_fSliceToSelectorTransition;
			m_fSliceToSelectorSpeed -= stress*factor*passed_ms;
		}
		else {
			float stress = m_fSliceToSelectorTransition;
			m_fSliceToSelectorSpeed += stress*factor*passed_ms;
		}
		m_fSliceToSelectorTransition += m_fSliceToSelectorSpeed*passed_ms;
		// Only the arrival at the slice changes the mode and refreshes the header panel; arrival
		// at the selector keeps the mode set by ToSeriesSelector or ToPIPSelector.
		if (m_fSliceToSelectorSpeed<0 && m_fSliceToSelectorTransition <= 0) {
			m_fSliceToSelectorTransition = 0;
			m_fSliceToSelectorSpeed = 0;
			m_DisplayMode = EDisplayMode.DMSlice;
			EPVWeb.headerPanel.SetImageViewData(m_pImage.GetParentSeries().GetSeriesModality(), m_pImage.GetParentSeries().GetSeriesDescription(), m_pImage.GetParentSeries().nOrdinal, m_pImage.GetParentSeries().NumImages());
		}
		if (m_fSliceToSelectorSpeed>0 && m_fSliceToSelectorTransition >= 1) {
			m_fSliceToSelectorTransition = 1;
			m_fSliceToSelectorSpeed = 0;
		}
	}

		// Eases a fractional start row to the nearest whole row, with a speed that peaks for a
		// half-row fraction. A fraction of 0.25 gives stress 0.5 and, with 16 ms, 0.04 rows per
		// frame downward, clamped at the floor. A scroll overshoot of -0.4 has fraction 0.6 and so
		// climbs back to 0. The speed is set only from zero, so it stays constant for one
		// approach.
		if (!ui.IsActive()) {
			// round up and down
			float fracRow = m_fStartRow - (float)Math.floor(m_fStartRow);
			if (fracRow > 0.01f) {
				float factor = 0.005f;
				float stress = (0.5f-Math.abs(fracRow - 0.5f))/0.5f;
				if (Math.abs(sfStartRowSpeed)<0.0001f) sfStartRowSpeed += factor*stress*passed_ms; // building up if necessary, from zero only
				if (fracRow < 0.5f) {
					float fNewStartRow = m_fStartRow - sfStartRowSpeed;
					m_fStartRow = Math.max( (float)Math.floor(m_fStartRow), fNewStartRow);
				}
				else {
					float fNewStartRow = m_fStartRow + sfStartRowSpeed;
					m_fStartRow = Math.min( 1+(float)Math.floor(m_fStartRow), fNewStartRow);
				}
			}
			else sfStartRowSpeed=0; // reset
		}
	
	// Slides to a neighbouring series: the transition starts at 0, so speed starts at 0.001 per ms
	// and accelerates. Reaching -1 or 1 resets both values and jumps with SetSeries; NextSeries
	// and PrevSeries start this only when that neighbour exists.
	if (Math.abs(m_fSliceToSliceSpeed) > 0.00001f) { // want to transition now
		// transition to neighbouring series
		float factor = 0.0001f;
		if (m_fSliceToSliceSpeed < 0) {
			float stress = Math.abs(m_fSliceToSliceTransition);
			m_fSliceToSliceSpeed -= stress*factor*passed_ms;
		}
		else {
			float stress = m_fSliceToSliceTransition;
			m_fSliceToSliceSpeed += stress*factor*passed_ms;
		}
		m_fSliceToSliceTransition += m_fSliceToSliceSpeed*passed_ms;
		if (m_fSliceToSliceSpeed<0 && m_fSliceToSliceTransition <= -1) {
			m_fSliceToSliceTransition = 0;
			m_fSliceToSliceSpeed = 0;
			SetSeries( m_pImage.GetParentSeries().nOrdinal-1);
		}
		if (m_fSliceToSliceSpeed>0 && m_fSliceToSliceTransition >= 1) {
			m_fSliceToSliceTransition = 0;
			m_fSliceToSliceSpeed = 0;
			SetSeries( m_pImage.GetParentSeries().nOrdinal+1);
		}
	}

		// Zoom correction works in log10 steps limited by an accumulating speed. A needed factor
		// of 2 gives e=0.301 and full stress; after 16 ms the speed is 0.008, so this frame zooms
		// by 10^0.008, about 1.019.
		if (!ui.IsActive()) {
		// see if zoom needs correction
		float zoom = m_pERViewport.GetSizeChangeNeeded();
		if (Math.abs(zoom - 1.0f) > 1e-6f) {
			float factor = 0.0005f;
			float e = (float)Math.log(zoom)/ LOG10;
			float stress = Math.min(10.f, Math.abs(e)/0.01f)/10.f;
			sfZoomCorrectionSpeed += factor*stress*passed_ms;
			if (e<0) e = Math.max(e, -sfZoomCorrectionSpeed);
			else e = Math.min(e, sfZoomCorrectionSpeed);
			zoom = (float)Math.exp(e * LOG10);
			m_pERViewport.ChangeZoom(zoom, true);
		}
		else sfZoomCorrectionSpeed=0; // reset
	}
	
		if (!ui.IsActive()) {
		// position correction
		Vector3f delta = m_pERViewport.GetPosChangeNeeded();
		float l = delta.len();
		if (l>0.00001f) {
			if (m_pImage != null) {
				// acceleration
				JVolume pVol = m_pImage;
				if (pVol != null) {
					Vector3f volDim = pVol.GetDimension();
					float stress = Math.min(1, l / volDim.len());
					float factor = 0.005f;
					sfPanCorrectionSpeed += factor * stress * passed_ms;
					delta.scl(Math.min(1, sfPanCorrectionSpeed));
					m_pERViewport.ChangePosition(delta, m_pImage, true);
				}
			}
		}
		else sfPanCorrectionSpeed=0; // reset
	}
	
		if (!ui.IsActive() && m_pImage != null) {
		// window level correction
		float dw = m_pERViewport.GetWantWLWindowChange();
		float dl = m_pERViewport.GetWantWLLevelChange();
		if (Math.abs(dw) > 0.0001f || Math.abs(dl) > 0.0001f) {
			// reset accel memory when re-targetting:
			if (sfWLCorrectionSpeed == 0) {
				dws = dw;
				dls = dl;
			}
			float factor = 0.0005f;
			float stressl = 0;if (Math.abs(dls)>0.0001f) stressl = dl/dls;
			float stressw = 0;if (Math.abs(dws)>0.0001f) stressw = dw/dws;
			float stress = Math.max(0.01f, Math.max(stressw, stressl));
			sfWLCorrectionSpeed += factor*stress*passed_ms;
			dw *= Math.min(1,sfWLCorrectionSpeed); dl *= Math.min(1, sfWLCorrectionSpeed);
			m_pERViewport.ChangeWindowLevel(dw, dl);
		}
		else sfWLCorrectionSpeed=0; // reset
	}
	// blinking pattern, if measure mode on
	m_fRulerAlpha = 1.0f;
	if (ui.bRulerMode) {
		float period = m_GlobalTimeStamp.Elapsed() / fRulerBlinkTime *2*M_PI;
		m_fRulerAlpha = 0.7f + 0.3f*(float)Math.sin(period);
	}
	// Updated last, so the next frame measures only the time since this point.
	m_AnimTimeStamp.Update();
}

/**
 * Acts only when the document changes. It takes the first study, its first series and that series'
 * first image; the chain stops at the first null. The viewport and ruler are reset only if both an
 * image and a viewport exist.
 */
void InitERData(ERDoc pDoc)
{
	if (m_pDoc != pDoc) {
		m_pDoc = pDoc;
		m_pStudy = null; m_pSeries = null; m_pImage = null;
		if (m_pDoc != null) m_pStudy = m_pDoc.GetStudy(0);
		if (m_pStudy != null) m_pSeries = m_pStudy.GetSeries(0);
		if (m_pSeries != null) m_pImage = m_pSeries.GetImage(0);
		if (m_pImage != null && m_pERViewport != null) {
			m_pERViewport.ResetToSlice(m_pImage,m_nOrientation, 15, false);
			ResetRuler();
		}
		SelectorViewPriorities();
	}
}

// Selecting -------------------------------------------------
// if mouse down in selector, find matching series
	void SelectSeriesAt(Vector3f click)	{
		if (Math.abs(m_fStartRow - Math.floor(m_fStartRow)) > 0.01f) return; // transition in progress, quit
		// find all distances, choose minimum
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		int nSelection = -1, nToDisplay = lp.nVirtCols*lp.nVirtRows;
		float mindist = 2;
		int nStart = (int)Math.floor(m_fStartRow)*lp.nVirtCols;
		for (int nSeries = nStart, nEnd = Math.min(nStart+nToDisplay, m_pStudy.NumSeries()); nSeries < nEnd; nSeries++) {
			int i = (nSeries-nStart)/lp.nVirtCols;
			int j = (nSeries-nStart)%lp.nVirtCols;
			Vector3f offset = lp.topleft.add(lp.down.mul(i)).add(lp.right.mul(j));
			if (click.sub(offset).len() < mindist) {
				mindist = click.sub(offset).len();
				nSelection = nSeries;
			}
		}
		if (mindist < lp.right.add(lp.down).len()/2 && nSelection >= 0)
			SelectSeries(nSelection);
	}
	
	// Select localizer series, preserving current image/series
	void SelectLocalizerAt(Vector3f click) {
		if (Math.abs(m_fStartRow - Math.floor(m_fStartRow)) > 0.01f) return; // transition in progress, quit
		// find all distances, choose minimum
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		int nSelection = -1, nToDisplay = lp.nVirtCols*lp.nVirtRows;
		float mindist = 2;
		int nStart = (int)Math.floor(m_fStartRow)*lp.nVirtCols;
		for (int nSeries = nStart, nEnd = Math.min(nStart+nToDisplay, m_pImage.GetParentSeries().m_PIPs.length); nSeries < nEnd; nSeries++) {
			int i = (nSeries-nStart)/lp.nVirtCols;
			int j = (nSeries-nStart)%lp.nVirtCols;
			Vector3f offset = lp.topleft.add(lp.down.mul(i)).add(lp.right.mul(j));
			if (click.sub(offset).len() < mindist) {
				mindist = click.sub(offset).len();
				nSelection = nSeries;
			}
		}
		if (mindist < lp.right.add(lp.down).len()/2 && nSelection >= 0)
			SelectLocalizer(nSelection);
	}

	/**
	 * Stores the chosen localizer index on the current series and starts the move back to the
	 * slice view; the mode becomes DMSlice when that transition ends.
	 */
	public void SelectLocalizer(int nSelection) {
		m_pImage.GetParentSeries().m_nPIP = nSelection;
		ImageViewPriorities(); // load early!
		m_fSliceToSelectorSpeed = -0.001f;
		
		m_AnimTimeStamp.Update();
	}
	
	/// update target image, switch to image view
	public void SelectSeries(int nSelection) {
		if (m_pStudy.GetSeries( nSelection) != m_pImage.GetParentSeries() ) {
			m_pImage =  m_pStudy.GetSeries( nSelection).GetImage( 0);
			if (m_pERViewport != null) {
				m_pERViewport.ResetToSlice(m_pImage,m_nOrientation, 15, false);
				ResetRuler();
			}
		}
		ImageViewPriorities(); // load early!
		m_fSliceToSelectorSpeed = -0.001f;

		EPVWeb.ToImageView(nSelection);
		
		m_AnimTimeStamp.Update();
	}
	
	//quickly switch between series without animations
	public void SetSeries(int nSelection)
	{
		m_pImage = m_pStudy.GetSeries(nSelection).GetImage(0);
		if (m_pERViewport != null) {
			m_pERViewport.ResetToSlice(m_pImage,m_nOrientation, 15, false);
			ResetRuler();
		}
		EPVWeb.headerPanel.SetImageViewData(m_pImage.GetParentSeries().GetSeriesModality(), m_pImage.GetParentSeries().GetSeriesDescription(), m_pImage.GetParentSeries().nOrdinal, m_pImage.GetParentSeries().NumImages());
		ImageViewPriorities(); // load early!
	}
	
	/**
	 * On the last series it leaves to the study view instead of sliding; otherwise it starts a
	 * positive slide, which AnimateParameters finishes.
	 */
	public void NextSeries()
	{
		// past the last series, go back to the study view
		if (m_pImage.GetParentSeries().nOrdinal == m_pImage.GetParentSeries().GetParentStudy().NumSeries()-1 )
		{
			EPVWeb.ToStudyView();
			return;
		}

		m_fSliceToSliceSpeed = 0.001f;
		m_AnimTimeStamp.Update();
	}

	public void PrevSeries()
	{
		if (m_pImage.GetParentSeries().nOrdinal == 0) {
			EPVWeb.ToStudyView();
			return;
		}

		m_fSliceToSliceSpeed = -0.001f;
		m_AnimTimeStamp.Update();
	}

	/**
	 * nImageNum indexes the current series; a null result, or no current image, leaves everything
	 * unchanged.
	 */
	public void ToImage(int nImageNum) {
		if (m_pImage == null) return;
		if (nImageNum != m_pImage.nOrdinal)
		{
			ERImage pImg = m_pImage.GetParentSeries().GetImage(nImageNum);
			if (pImg == null) return;
			m_pImage = pImg;
			if (m_pERViewport != null) {
				m_pERViewport.ResetToSlice(m_pImage, m_nOrientation, 15, false);
				ResetRuler();
			}
			ImageViewPriorities();
		}
	}
	
	///
	/// Selector
	///
	public void ToSeriesSelector() {
		m_DisplayMode = EDisplayMode.DMSeriesSelect;
		
		SelectorViewPriorities();
		m_fSliceToSelectorSpeed = 0.001f;
		m_AnimTimeStamp.Update();
	}
	
	// can switch to PIP on a series that supports it:
	public boolean ValidPIP() {
		return (m_pImage.GetParentSeries().m_nPIP >= 0);
	}
	public boolean ToPIPSelector() {
		if (!ValidPIP()) return false;		
		m_DisplayMode = EDisplayMode.DMLocalizerSelect;
		m_fSliceToSelectorSpeed = 0.001f;
		m_AnimTimeStamp.Update();
		return true;
	}
		
	/**
	 * Converts a drag to rows by projecting it on the unit down direction and dividing by the row
	 * step. The limits allow 0.4 rows of overshoot, which row snapping removes. With 10 series, 4
	 * virtual columns and 2 rows, total_rows is 3 and the start row stays in [-0.4, 1.4].
	 */
	void ScrollSelector(Vector3f delta){
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		float fDown = lp.down.len();
		lp.down.nrm();
		float fDelta = delta.dot(lp.down);
		float fRowDelta = -fDelta/fDown;
		int total_rows = 1, max_series = m_pStudy.NumSeries(); // min 1
		if (m_DisplayMode == EDisplayMode.DMLocalizerSelect) max_series = m_pImage.GetParentSeries().m_PIPs.length;
		while (total_rows*lp.nVirtCols < max_series) total_rows++;
		float maxrows = Math.max(0f, total_rows - lp.nVirtRows);
		m_fStartRow = Math.max(-0.4f, Math.min(m_fStartRow + fRowDelta, maxrows+0.4f));
		SelectorViewPriorities();
	}
		
	/**
	 * Steps within the current series, clamped to its first and last image. A spatially related
	 * neighbour keeps the current framing through LookAtSliceFixOrientation; otherwise the
	 * viewport resets with 3 instead of the 15 used elsewhere.
	 */
	void StepSeries(int nSteps) {
		if (m_pImage == null) return;
		int newimage = m_pImage.nOrdinal+nSteps;
		newimage = Math.max(0, Math.min(newimage, m_pImage.GetParentSeries().NumImages()-1));
		if (m_pImage != m_pImage.GetParentSeries().GetImage(newimage))
		{
			ERImage pNew = m_pImage.GetParentSeries().GetImage(newimage);
			boolean bNeedRealign = !m_pImage.IsSpatiallyCorelated(pNew);
			if (bNeedRealign) {
				m_pERViewport.ResetToSlice(pNew,m_nOrientation, 3, false);
				ResetRuler();
			}
			else m_pERViewport.LookAtSliceFixOrientation(m_pImage,pNew, false);
			m_pImage = pNew;
			ImageViewPriorities();
		}		
	}
	
	/**
	 * A delta of (0.01, 0.02) raises the window by 20 and lowers the level by 40; the window
	 * direction flips for images reported as probably MONOCHROME1.
	 */
	void ChangeWindowLevel(Vector3f delta) {
		if (m_pImage == null || m_pERViewport == null || m_pImage.NothingYet()) return;
		float fWindow = m_pERViewport.GetWLWindow();
		float fLevel = m_pERViewport.GetWLLevel();
		fWindow += delta.x*fWLFactor * (m_pImage.IsProbablyMonochrome1()?-1:1);
		fLevel -= delta.y*fWLFactor;
		m_pERViewport.SetWindowLevel(fWindow, fLevel, false);
	}
	
	///
	/// event handlers
	///
	
	/// pan and zoom
	void PanAndZoom(Vector3f delta, Vector3f fixpoint, float factor){
		if (m_pImage==null || m_pERViewport == null || m_pImage.NothingYet()) return;
		m_pERViewport.Move2DProj(m_InvOrientationTransform, delta, m_pImage);
		if (Math.abs(factor-1) > 0.001f) {
			m_pERViewport.Zoom2DFactor(m_InvOrientationTransform, fixpoint, factor, m_pImage);
		}
	}
	
	// rotate the slice relative to viewer
	void ChangeViewportRotation(Vector3f from, Vector3f to){
		if (m_pImage==null || m_pERViewport==null || m_pImage.NothingYet()) return;
		m_pERViewport.ChangeRotation(m_InvOrientationTransform, from, to);
	}

	/**
	 * Passes true where other reset calls pass false; the ruler is kept when at least one endpoint
	 * still lies on the image.
	 */
	void ResetImageView() {
		if (m_pERViewport != null) {
			if (m_pImage != null) m_pERViewport.ResetToSlice(m_pImage,m_nOrientation, 15, true);
		}
		// reset the ruler only if both its points are off the image
		if (m_pImage != null && !m_pImage.inboundsWorld2D(m_pRuler.p1World) && !m_pImage.inboundsWorld2D(m_pRuler.p2World)) ResetRuler();
	}
	public void InvertWindowLevel() {			
		if (m_pERViewport != null && m_pImage != null)
			m_pERViewport.InvertWindowLevel(true);
	}	
	void FlipX()	{
		if (m_pERViewport != null && m_pImage != null) {
			m_pERViewport.FlipX();
		} 
	}
	void FlipY() {
		if (m_pERViewport != null && m_pImage != null) {
			m_pERViewport.FlipY();
		}
	}	
	
	/**
	 * Debug message plus a timer that clears it after dbg_timeout ms; the null check keeps at most
	 * one such timer pending.
	 */
	public static String dbg=null;	
	public static Timer dbg_timer=null;
	public static int dbg_timeout=3000; //ms
	
	/**
	 * Draws three rotating textured quads with textures 3 to 5. With an image, the first spins at
	 * pi radians per second and the second turns the other way, adding a term from the completion
	 * rate. The third angle shows progress, so 30 of 120 parts gives pi/2. The quads pulse in size
	 * only while the image is decompressing.
	 */
	void RenderDownloadEffectForImage(ERImage pImg, ERViewport pView)
	{
		final Vector3f verts[] = {
				new Vector3f(-1.f,-1.f,0.f),
				new Vector3f(1.f,-1.f,0.f),
				new Vector3f(1.f,1.f,0.f),
				new Vector3f(-1.f,1.f,0.f)
		};
		final Vector3f texverts[] = {
			new Vector3f(0.01f,0.99f,0.f),
			new Vector3f(0.99f,0.99f,0.f),
			new Vector3f(0.99f,0.01f,0.f),
			new Vector3f(0.01f,0.01f,0.f)
		};		  
		float fZoomWave1, fZoomWave2, fZoomWave3;
		float passed_global = m_GlobalTimeStamp.Elapsed(); // real time shift
		// phase is shared with DrawWelcomeOverlayText; here it is set from elapsed real time
		// rather than advanced.
		phase = 1+passed_global*0.8f*M_PI/20000.f; // slow morph
		float a1 = 0,a2 = 0,a3 = 0;	// rotation angle
		fZoomWave3 = fZoomWave2 = fZoomWave1 = 1.f;

		if (pImg != null) {
			// see what that image is doing:
			if (pImg.IsDecompressing()) {
				fZoomWave1 = 1.25f + 0.25f*(float) Math.sin(phase);
				fZoomWave2 = 0.9f * fZoomWave1;
				fZoomWave3 = 0.8f * fZoomWave1;
			}

			int current = pImg.GetCompletionCurrent();
			int total = pImg.GetCompletionTotal();
			float rate = pImg.GetCompletionRate();
			a1 = passed_global * 1.f*M_PI / 1000.f;
			a2 = -(passed_global * 1.f*M_PI / 1000.f + 1.f*M_PI*rate/128000.f);
			a3 = 2*M_PI*current / total;
		}
		else {
			a1 = passed_global * 1.f*M_PI/1000.f;
			a2 = -(passed_global * 1.7f*M_PI/1000.f + 1.f);
			a3 = 0.4f*passed_global*M_PI/1000.f + 2.4f;
		}
		Matrix4x4f rot;
		Vector3f tmp;
		// render 3 circles:
		rot = Matrix4x4f.createRotationMatrix(0,0, a1);
		tmp = rot.r1();rot.r1(tmp.x*fZoomWave1,tmp.y,tmp.z);tmp = rot.r2();rot.r2(tmp.x,tmp.y*fZoomWave1,tmp.z);// zoom in 2D
		for (int i=0; i<4; i++) {
			tmp = rot.tra(verts[i]);
			// Shifts the rotated -1..1 quad into a 0..2 by 0..-2 box, the layout of the 2 by 2
			// size passed to PositionAndScale below.
			coords[i*2 + 0] = tmp.x+1;coords[i*2 + 1] =-(tmp.y+1);
			tmp = texverts[i];
			texcoords[i*2 + 0] = tmp.x;texcoords[i*2 + 1] = tmp.y;
		}
		pView.PositionAndScale(ERViewport.Anchor.MC, 0,0,1,-2.f, coords, 4, 2, 2, m_OrientationTransform);
        renderer.RenderSprite(textures[3], coords, texcoords, m_fGlobalAlpha);
		// second circle:
		rot = Matrix4x4f.createRotationMatrix(0,0, a2);
		tmp = rot.r1();rot.r1(tmp.x*fZoomWave2,tmp.y,tmp.z);tmp = rot.r2();rot.r2(tmp.x,tmp.y*fZoomWave2,tmp.z);// zoom in 2D
		for (int i=0; i<4; i++) {
			tmp = rot.tra(verts[i]);
			coords[i*2 + 0] = tmp.x+1;coords[i*2 + 1] = -(tmp.y+1);
			tmp = texverts[i];
			texcoords[i*2 + 0] = tmp.x;texcoords[i*2 + 1] = tmp.y;
		}

		pView.PositionAndScale(ERViewport.Anchor.MC, 0,0,1,-2.f, coords, 4, 2, 2, m_OrientationTransform);
        renderer.RenderSprite(textures[4], coords, texcoords, m_fGlobalAlpha);
		// third circle:
		rot = Matrix4x4f.createRotationMatrix(0,0, a3);
		tmp = rot.r1();rot.r1(tmp.x*fZoomWave3,tmp.y,tmp.z);tmp = rot.r2();rot.r2(tmp.x,tmp.y*fZoomWave3,tmp.z);// zoom in 2D
		for (int i=0; i<4; i++) {
			tmp = rot.tra(verts[i]);
			coords[i*2 + 0] = tmp.x+1;coords[i*2 + 1] =-(tmp.y+1);
			tmp = texverts[i];
			texcoords[i*2 + 0] = tmp.x;texcoords[i*2 + 1] = tmp.y;
		}
		pView.PositionAndScale(ERViewport.Anchor.MC, 0,0,1,-2.f, coords, 4, 2, 2, m_OrientationTransform);
        renderer.RenderSprite(textures[5], coords, texcoords, m_fGlobalAlpha);
	}

	void RenderLocalizerLine(ERImage pImg, ERViewport pView, ERImage pToReference) {
		if (pImg == null || pToReference == null) return;

		JVolume host = pImg;
		JVolume toRef = pToReference;
		Vector3f []point_and_dir = new Vector3f[2];
		if (!JMathUtils.IntersectPlanesFaster(point_and_dir,  host.GetTransformedBasis().inverse(true), host.GetPosition(),
				toRef.GetTransformedBasis().inverse(true), toRef.GetPosition())) return;

		// render line in each, in world coord for now.
		Vector3f w1 = point_and_dir[0].add(point_and_dir[1].mul(20000)); 
		Vector3f w2 = w1.sub(point_and_dir[1].mul(40000));

		Matrix4x4f mToCam = pView.mWorldToLocal;
		Matrix4x4f mInCam1 = pView.m_mTransform;
		Matrix4x4f mInCam2 = m_OrientationTransform;
		Matrix4x4f mProj = pView.mLocalToProj;
		// combine those matrices to world->proj matrix
		Matrix4x4f mW2P = mProj.multiply(mInCam2.multiply(mInCam1.multiply(mToCam)));
		Vector3f p1 = mW2P.tra_h(w1);// not necessarily within view
		Vector3f p2 = mW2P.tra_h(w2);

		coords[0] = p1.x;coords[1] = p1.y; // normalized
		coords[2] = p2.x;coords[3] = p2.y;
		JMathUtils.ClipLine2D(coords, -1.f,-1.f, 1.f,1.f); // clip line
        renderer.RenderLine(coords, 1,new Vector3f(0,1.f,.85f),.99f);
	}

    /**
     * Ruler endpoints are set and moved in projection coordinates through the inverse orientation
     * transform, and kept as world points that ResetImageView checks against the image.
     */
    ERRuler m_pRuler = new ERRuler();
    void DragRuler(int whichPoint, Vector3f deltaProj){
        m_pRuler.MoveProj(whichPoint, deltaProj, m_pERViewport, m_InvOrientationTransform);
    }
    void SetRuler(Vector3f p1proj, Vector3f p2proj){
        m_pRuler.SetProj(p1proj, p2proj, m_pERViewport, m_InvOrientationTransform);
    }
    /**
     * The length is truncated to whole units, labelled px when the image has no metric data and mm
     * otherwise, and placed at the bottom centre.
     */
    void DrawRuler(boolean bNoMetrics) {
		float measure = m_pRuler.GetLength(m_pERViewport,m_OrientationTransform, m_InvOrientationTransform);
		m_pRuler.GetLines(coords);
        renderer.RenderLine(coords, 3, new Vector3f(0,1.f,.85f), m_fRulerAlpha);
		// write out measure, with units

		String sText = Integer.toString((int)measure);
		if (bNoMetrics) sText += " px";
		else sText += " mm";
		float fCharSize = GetGLCharSizeInches(m_pERViewport, CHARSIZE_SMALL, true);
        renderer.RenderText(sText, ERViewport.Anchor.BC, fCharSize, -2.f, new Vector3f(0,-(0.9f-fCharSize/2),0), m_pERViewport, m_OrientationTransform, new Vector3f(0,0.95f,.8f),.99f*m_fTextAlpha);
	}
	void ResetRuler() {
		if (m_pERViewport != null) {
			m_pRuler.ResetToDefault(m_pERViewport,m_InvOrientationTransform);
		}
	}	
	
	/**
	 * The bottom-left box is centred at (-0.75,-0.75) with half-size 0.25, so x and y must lie
	 * strictly between -1 and -0.5; the right box mirrors x to between 0.5 and 1.
	 */
	EPIPPosition CoordsInPIP(Vector3f coordsProj)
	{
		Vector3f pipScale = PIPScaler;
		Vector3f pipTranslate = PIPOrigin.cpy();
		float xmin = -1*pipScale.x + pipTranslate.x;
		float xmax = 1*pipScale.x + pipTranslate.x;
		float ymin = -1*pipScale.y + pipTranslate.y;
		float ymax = 1*pipScale.y + pipTranslate.y;
		if (coordsProj.x > xmin && coordsProj.x < xmax && coordsProj.y > ymin && coordsProj.y < ymax)
			return EPIPPosition.PIP_BOTTOMLEFT;

		pipTranslate.x *= -1;
		xmin = -1*pipScale.x + pipTranslate.x;
		xmax = 1*pipScale.x + pipTranslate.x;
		if (coordsProj.x > xmin && coordsProj.x < xmax && coordsProj.y > ymin && coordsProj.y < ymax)
			return EPIPPosition.PIP_BOTTOMRIGHT;

		return EPIPPosition.PIP_NONE;
	}
static Vector3f PIPOrigin = new Vector3f(-0.75f,-0.75f,0);
static Vector3f PIPScaler = new Vector3f(0.25f,0.25f,1.f);
	/**
	 * Skips localizers nearly parallel to the slice (absolute normal dot product over 0.95). It
	 * saves the post-projection, moves it to the corner, and draws the localizer thumbnail in a
	 * fresh full-frame viewport with the cut line. The saved transform must be restored last or
	 * every later draw would stay shrunk in the corner.
	 */
	void RenderPIPForImage(ERImage pImg, ERViewport pView, EPIPPosition PIPPos) {
		if (PIPPos == EPIPPosition.PIP_NONE) return;
		if (pImg.GetParentSeries().m_nPIP < 0) return; // no available pip yet
		ERImage pip = pImg.GetParentSeries().m_PIPs[pImg.GetParentSeries().m_nPIP];
		if (pip == null) return;
		
		// if image is collinear with pip, quit
		if (Math.abs( pImg.GetUntransformedNormal().dot( pip.GetUntransformedNormal() ) ) > 0.95f ) return;

		// store viewport correction matrix, add small picture
		Matrix4x4f transformOrig = new Matrix4x4f(renderer.PostProj());

		// choose location based on PIP position
		Vector3f targetTranslate = PIPOrigin.cpy();
		if (PIPPos == EPIPPosition.PIP_BOTTOMRIGHT) 
			targetTranslate.x *= -1;
		renderer.PostProj().SetLinTranslate(targetTranslate);
		renderer.PostProj().SetLinScaler(PIPScaler);

		// update the view for each PIP		
		Matrix4x4f mOrient = new Matrix4x4f();		
		mOrient.r1(1.f,0.f,0.f);mOrient.r2(0.f,1.f,0.f);mOrient.r3(0.f,0.f,1.f);
		Vector3f pos = new Vector3f(0,0,-100);
		ERViewport vp = new ERViewport(0, 0, m_nFBWidth, m_nFBHeight, pos, mOrient, false, (float)m_nFBHeight/m_nFBWidth, 512);//keep at optimum viewport dimension: mobile GLES

		vp.LookAtSlice(pip,false);
		vp.SetWindowLevelForImage(pip, false);
		vp.SetFit(m_nOrientation,false, -1, 0);

		renderer.RenderImage(pip.GetThumbnail(), vp, m_OrientationTransform, m_fGlobalAlpha);
		// line for user: where the main slice cuts the PIP
		RenderLocalizerLine(pip, vp, pImg);
		renderer.SetPostProj(transformOrig);
	}
static float fShrinkThumb = 0.9f; // slight spacing between thumbnails
	/**
	 * Lays out a grid of images in the current orientation, blending cell positions with the new
	 * orientation during a turn. It draws every item except nCurrent as a thumbnail, then draws
	 * nCurrent on top. That item is interpolated by m_fSliceToSelectorTransition between its cell
	 * and the full or PIP view. It finishes by resetting the post-projection and drawing the study
	 * header.
	 */
	void RenderSelector(ERImage [] pImages, int nCurrent, float fStartRow, EPIPPosition PIPPos) {
		int nCols = m_nSelectorCols;
		int nRows = m_nSelectorRows;
		int nVirtCols = 1, nVirtRows = 1;
		float fRowFraction = fStartRow - (float)Math.floor(fStartRow);
		float fOrientationTransition = 0.0f;
		
		///
		/// get layout
		///
		LayoutParams lp = LayoutParamsForOrientation(m_nOrientation);
		// Shifting by the fractional row moves the grid smoothly during scrolling instead of
		// jumping a row at a time.
		Vector3f topleft = lp.topleft.sub(lp.down.mul(fRowFraction));
		Vector3f right = lp.right.cpy();
		Vector3f down = lp.down.cpy();

		nVirtCols = lp.nVirtCols;
		nVirtRows = lp.nVirtRows;
		int nVirtCols_new = nVirtCols;
		// During a turn, a second layout for the target orientation is fetched and each cell is
		// blended by the share of the angle already turned.
		if (m_nNewOrientation != m_nOrientation) {
			lp = LayoutParamsForOrientation(m_nNewOrientation);
			fOrientationTransition = OrientationTransitionFromAngle(m_nOrientation, m_nNewOrientation, m_fOrientationAngle);
		}
		Vector3f topleft_new = lp.topleft.cpy();
		Vector3f right_new = lp.right.cpy();
		Vector3f down_new = lp.down.cpy();
		nVirtCols_new = lp.nVirtCols;

		///
		/// header area:
		///
		float fHeaderHeight = 0;
		Vector3f tmp = down.cpy();tmp.nrm();
		topleft.inc( tmp.mul(fHeaderHeight) );
		tmp = down_new.cpy();tmp.nrm();
		topleft_new.inc( tmp.mul(fHeaderHeight) );

		///
		/// draw image view and overview
		///
		Matrix4x4f mOrient = new Matrix4x4f();		
		mOrient.r1(1.f,0.f,0.f);mOrient.r2(0.f,1.f,0.f);mOrient.r3(0.f,0.f,1.f);
		Vector3f pos = new Vector3f(0,0,-100);
		// vp is one cell big and frames thumbnails; vp2 covers the full frame and serves as the
		// size reference for the zoom-fit ratio below.
		ERViewport vp = new ERViewport(0, 0, m_nFBWidth/nCols, m_nFBHeight/nRows, pos, mOrient, false, 
				(float)(m_nFBHeight/nRows)/(m_nFBWidth/nCols), 512);//keep at optimum viewport dimension: mobile GLES
		ERViewport vp2 = new ERViewport(0, 0, m_nFBWidth, m_nFBHeight, pos, mOrient, false, 
				(float)m_nFBHeight/m_nFBWidth, 512);//keep at optimum viewport dimension: mobile GLES

		// Twice the visible rows are covered so rows scrolling in are already drawn.
		int nToDisplay = nVirtCols*(nVirtRows*2);				
		int nStart;
		// A start row below -1 jumps to the page holding nCurrent: with nCurrent 9 and 8 per page,
		// nStart is 8 and, with 4 columns, the start row is 2.
		if (fStartRow < -1) {
			nStart = nCurrent/nToDisplay*nToDisplay;
			fStartRow = nStart/nVirtCols;
		}
		else nStart = (int)Math.floor(fStartRow)*nVirtCols;
		// One extra row above the first visible row is drawn so a partly scrolled-in top row
		// shows; the -1 in the row index puts that row above topleft.
		nStart -= nVirtCols; // offset for extra row at top only!
		float fStartNew = (float)Math.floor( nStart / nVirtCols_new );
		int nStart_new = (int)(fStartNew*nVirtCols_new);
		// The loop starts at the lower start index of the two layouts so cells needed by either
		// one are drawn.
		int nStartGlobal = Math.min(nStart, nStart_new);
		int nEnd = Math.min(nStart+nToDisplay, pImages.length);
		// Load priorities are updated only while no selector/slice transition runs, and the
		// two-argument overload forwards only when the range changes.
		if (m_fSliceToSelectorSpeed == 0.0f)
			SelectorViewPriorities(nStart, nEnd);
		// Thumbnails grow as the selector appears: at transition 1 the scale is 0.9*0.95 per cell,
		// at 0 it is 0.9*0.45 per cell.
		renderer.PostProj().SetLinScaler(fShrinkThumb*(0.95f - (1-m_fSliceToSelectorTransition)*0.5f)/nCols,
				fShrinkThumb*(0.95f - (1-m_fSliceToSelectorTransition)*0.5f)/nRows, 1);
		m_fGlobalAlpha = m_fTextAlpha = m_fSliceToSelectorTransition;
		for (int nSeries = nStartGlobal; nSeries < nEnd; nSeries++) {
			if (nSeries < 0) continue;
			// The current item is skipped here and drawn last so it sits above the others while it
			// moves.
			if (nSeries == nCurrent) continue;
			int i = (nSeries-nStart)/nVirtCols - 1;
			int j = (nSeries-nStart)%nVirtCols;
			Vector3f offset_fix = topleft.add(down.mul(i)).add(right.mul(j)); // current layout
			i = (nSeries-nStart_new)/nVirtCols_new - 1;
			j = (nSeries-nStart_new)%nVirtCols_new;
			Vector3f offset_new = topleft_new.add(down_new.mul(i)).add(right_new.mul(j)); // layout for the new orientation
			if (fOrientationTransition > 0.001f) {
				renderer.PostProj().SetLinTranslate(offset_fix.x*(1-fOrientationTransition) + offset_new.x*fOrientationTransition, offset_fix.y*(1-fOrientationTransition) + offset_new.y*fOrientationTransition, 0);
			}
			else
				renderer.PostProj().SetLinTranslate(offset_fix.x, offset_fix.y, 0);
			ERImage pImg = pImages[nSeries].GetThumbnail();
			if (pImg != null) {
				vp.LookAtSlice(pImg,false);
				vp.SetWindowLevelForImage(pImg, false);
				vp.SetFit(m_nOrientation,false, m_nNewOrientation,fOrientationTransition);
			}
			renderer.RenderImage(pImg, vp, m_OrientationTransform, m_fGlobalAlpha);
			// Headers, series text and frames are drawn only in the series selector, not over
			// localizer thumbnails.
			if (PIPPos == EPIPPosition.PIP_NONE) {
				DrawThumbnailHeader(vp,new Vector3f(0.3f,0.3f,0.3f),0.75f);
				DrawSeriesOverlayTextForImage(pImg,vp);
				DrawFrameForViewport(vp,new Vector3f(0.5f,0.5f,0.5f),.99f);
			}
		}
		
		// The current image stays fully opaque while its text fades with the transition.
		m_fGlobalAlpha = 1;
		m_fTextAlpha = m_fSliceToSelectorTransition;

		// draw current image, moving between its cell and the full view
		int nSeries = nCurrent;
		int i = (nSeries-nStart)/nVirtCols - 1;
		int j = (nSeries-nStart)%nVirtCols;
		Vector3f offset = topleft.add(down.mul(i)).add(right.mul(j)); // current layout
		i = (nSeries-nStart_new)/nVirtCols_new - 1;
		j = (nSeries-nStart_new)%nVirtCols_new;
		Vector3f offset_new = topleft_new.add(down_new.mul(i)).add(right_new.mul(j)); // layout for the new orientation
		Vector3f translate;
		if (fOrientationTransition > 0.001f) {
			translate = new Vector3f(offset.x*(1-fOrientationTransition)+offset_new.x*fOrientationTransition, offset.y*(1-fOrientationTransition)+offset_new.y*fOrientationTransition, 0);
		} else translate = new Vector3f(offset.x, offset.y, 0);

		// choose location based on PIP position
		Vector3f targetTranslate;
		if (PIPPos == EPIPPosition.PIP_BOTTOMLEFT)
			targetTranslate = PIPOrigin.cpy();
		else if (PIPPos == EPIPPosition.PIP_BOTTOMRIGHT) {
			targetTranslate = PIPOrigin.cpy();
			targetTranslate.x *= -1;
		}
		else 
			targetTranslate = new Vector3f(0,0,0);
		// At transition 1 the image sits in its cell; at 0 it reaches the screen centre, or the
		// PIP corner in localizer mode.
		renderer.PostProj().SetLinTranslate(translate.mul(m_fSliceToSelectorTransition).add(targetTranslate.mul(1-m_fSliceToSelectorTransition)));
		ERImage pImg = pImages[nCurrent];
		// Until the current image has data or while it is decompressing, the series thumbnail
		// stands in for it.
		if (pImg.NothingYet() || pImg.IsDecompressing()) pImg = pImg.GetParentSeries().GetThumbnail();
		if (PIPPos != EPIPPosition.PIP_NONE) {
			pImg = pImg.GetThumbnail();
		}
		if (pImg != null) {
			vp.LookAtSlice(pImg,false);
			// Window/level is blended from the main viewport's setting at transition 0 to the
			// image's defaults at 1, so the tile matches the slice view when it lands.
			float fWindowFrom = m_pERViewport.GetWLWindow();
			float fLevelFrom = m_pERViewport.GetWLLevel();
			float fWindowTo = pImg.GetDefaultWLWindow();
			float fLevelTo = pImg.GetDefaultWLLevel();
			vp.SetWindowLevelForImage(pImg, false);
 			vp.SetWindowLevel(fWindowTo*m_fSliceToSelectorTransition + fWindowFrom*(1-m_fSliceToSelectorTransition), fLevelTo*m_fSliceToSelectorTransition + fLevelFrom*(1-m_fSliceToSelectorTransition), false);
			vp.SetFit(m_nOrientation,false, m_nNewOrientation,fOrientationTransition);
			vp2.LookAtSlice(pImg,false);
			vp2.SetFit(m_nOrientation,false, m_nNewOrientation,fOrientationTransition);
		}
		//  get size without scaling, in order to recover active size for scaling
		float fZoomFit = Math.min(nRows, nCols)*vp.GetSize()/vp2.GetSize();
		Vector3f scaler = new Vector3f(fShrinkThumb*0.95f/nCols, fShrinkThumb*0.95f/nRows, 1);
		Vector3f targetScaler;
		if (PIPPos != EPIPPosition.PIP_NONE) {
			targetScaler = PIPScaler;
		} 
		else targetScaler = new Vector3f(1.0f/nCols*fZoomFit, 1.0f/nRows*fZoomFit, 1);
		renderer.PostProj().SetLinScaler(scaler.mul(m_fSliceToSelectorTransition).add(targetScaler.mul(1-m_fSliceToSelectorTransition)));
        renderer.RenderImage(pImg, vp, m_OrientationTransform, m_fGlobalAlpha);
		if (PIPPos == EPIPPosition.PIP_NONE) {
			DrawThumbnailHeader(vp,new Vector3f(0.3f,0.3f,0.3f),0.75f);
			DrawSeriesOverlayTextForImage(pImg,vp);
			DrawFrameForViewport(vp,new Vector3f(0.5f,0.5f,0.5f),.99f);
		}

		// Resets the post-projection to identity so the header and any later drawing are not
		// scaled into a cell.
		m_fGlobalAlpha = m_fTextAlpha = m_fSliceToSelectorTransition;
		renderer.PostProj().SetLinScaler(1, 1, 1);
		renderer.PostProj().SetLinTranslate(0, 0, 0);

		DrawStudyOverlayText(fHeaderHeight); // header overdraw
	}

	/**
	 * Shows the first image of each series, but swaps in the current image for its own series so
	 * the moving tile matches the slice being viewed.
	 */
	void RenderSeriesSelector(ERImage pCurrentImg, float fStartRow)	{			
		int nSeries = pCurrentImg.GetParentSeries().GetParentStudy().NumSeries();
		ERImage [] pImages = new ERImage[nSeries];
		// first image of every series
		for(int i=0; i<nSeries; i++) {
			pImages[i]=pCurrentImg.GetParentSeries().GetParentStudy().GetSeries(i).GetImage(0);		
		}
		pImages[pCurrentImg.GetParentSeries().nOrdinal] = pCurrentImg; // use given one instead of series front

		RenderSelector(pImages, pCurrentImg.GetParentSeries().nOrdinal, fStartRow, EPIPPosition.PIP_NONE);
	} 						
///
/// PIP selector mode:
/// - fading image view
/// - selector of the series' localizers
///

	void RenderPIPSelector(ERImage pCurrentImg, float fStartRow, EPIPPosition PIPPos) {
		m_fTextAlpha = 1 - m_fSliceToSelectorTransition;
		m_fGlobalAlpha = 0.8f*(1-m_fSliceToSelectorTransition) + 0.2f;
        renderer.RenderImage(pCurrentImg, m_pERViewport, m_OrientationTransform, m_fGlobalAlpha);
		DrawImageOverlayTextForImage(pCurrentImg,m_pERViewport);
		
		int selectedPIP = pCurrentImg.GetParentSeries().m_nPIP;
		if (selectedPIP < 0) selectedPIP = 0; // default

		RenderSelector(pCurrentImg.GetParentSeries().m_PIPs, selectedPIP, fStartRow, PIPPos); 
	}
	
	/**
	 * The screen is 2 units wide, so at transition 0.25 the main image sits at x -0.5 with alpha
	 * 0.75 and the incoming neighbour at x 1.5 with alpha 0.25. Orientation labels are drawn only
	 * for the main image, which must be an ERImageGL for the cast.
	 */
	void RenderSlice()	{	
        renderer.PostProj().SetLinScaler(1, 1, 1);
        renderer.PostProj().SetLinTranslate(-2*m_fSliceToSliceTransition,0,0);
		m_fGlobalAlpha = m_fTextAlpha = 1-Math.abs(m_fSliceToSliceTransition);
        renderer.RenderImage(m_pImage, m_pERViewport, m_OrientationTransform, m_fGlobalAlpha);
		DrawRuler(m_pImage.m_bNoMetrics);
		RenderPIPForImage(m_pImage, m_pERViewport, m_PIPPos);
		DrawImageOverlayTextForImage(m_pImage,m_pERViewport);
		DrawOrientationInfoForImage((ERImageGL) m_pImage,m_pERViewport);
		
		// With no slide in progress only the main image is drawn.
		if (m_fSliceToSliceSpeed == 0.0f)
			return;
		ERImage otherImage;
		if (m_fSliceToSliceTransition < 0) {
			otherImage = m_pStudy.GetSeries( m_pImage.GetParentSeries().nOrdinal-1 ).GetImage(0);
            renderer.PostProj().SetLinTranslate(-2-2*m_fSliceToSliceTransition, 0, 0);
		}
		else {
			otherImage = m_pStudy.GetSeries( m_pImage.GetParentSeries().nOrdinal+1 ).GetImage(0);
            renderer.PostProj().SetLinTranslate(2.f-2.f*m_fSliceToSliceTransition, 0, 0);
		}

		m_fGlobalAlpha = m_fTextAlpha = Math.abs(m_fSliceToSliceTransition);
        renderer.RenderImage(otherImage, m_pERViewport, m_OrientationTransform, m_fGlobalAlpha);
		DrawRuler(otherImage.m_bNoMetrics);
		RenderPIPForImage(otherImage, m_pERViewport, m_PIPPos);
		DrawImageOverlayTextForImage(otherImage,m_pERViewport);
	}			

	boolean m_bDisplayDebug = true;
	float phase = 0.0f;

	/**
	 * Draws a banner sprite across the top, fHeaderHeight high, then lays out the patient name and
	 * study date in separate buffers. They share the header width by text width: widths 30 and 10
	 * give the name 1.35 units and the date 0.45.
	 */
	void DrawStudyOverlayText(float fHeaderHeight) {
		// banner behind the header
		float []bannercoords={
				0.f,0.f,
				1.f,0.f,
				1.f,-1.f,
				0.f,-1.f};
		float []bannertexcoords={
				0.01f,0.99f,
				0.99f,0.99f,
				0.99f,0.01f,
				0.01f,0.01f};
		m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0, 1-fHeaderHeight/2, 2, fHeaderHeight, bannercoords, 4, 1, 1, m_OrientationTransform);
		// The banner is drawn at 0.7 alpha, and the caller's global alpha is restored afterwards.
		float alpha = m_fGlobalAlpha;
		m_fGlobalAlpha = 0.7f;
        renderer.RenderSprite(textures[2], bannercoords, bannertexcoords, m_fGlobalAlpha);
		m_fGlobalAlpha = alpha;

		float [] fTotalWidth = {0};
		float [] fTotalHeight = {0};
		float [] fTotalWidth2 = {0};
		float [] fTotalHeight2 = {0};
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;
		tp.numQuads = 0;
		tp.color = new Vector3f(0,0.95f,.8f);
		tp.alpha = 0.99f;
		float fCharSize = fHeaderHeight/2;
		String sText = m_pImage.GetParentSeries().GetParentStudy().GetPatientName();
		int namequads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
		sText = m_pImage.GetParentSeries().GetParentStudy().GetStudyDateTime();
		int datequads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords2, texcoords2,fTotalWidth2,fTotalHeight2);
		// split the header width between name (left) and date (right)
		float ratio = fTotalWidth[0]/(fTotalWidth[0] + fTotalWidth2[0]);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.TL, -0.95f, 1-0.5f*fCharSize, -1.8f*ratio, fCharSize, coords, namequads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.TR, 0.95f, 1-0.5f*fCharSize, -1.8f*(1-ratio), fCharSize, coords2, datequads*4, fTotalWidth2[0],fTotalHeight2[0], m_OrientationTransform);
		tp._coords = coords;
		tp._texcoords = texcoords;
		tp.numQuads = namequads;
		tp._coords = coords2;
		tp._texcoords = texcoords2;
		tp.numQuads = datequads;
	}

	/**
	 * Four line segments, eight points, tracing the -1..1 square edge of the viewport.
	 */
	static float[]bordercoords={
			-1.0f,-1.0f,1.0f,-1.0f,
			1.0f,-1.0f,1.0f,1.0f,
			1.0f,1.0f,-1.0f,1.0f,
			-1.0f,1.0f,-1.0f,-1.0f};
	void DrawFrameForViewport(ERViewport pView, Vector3f color,float alpha)
	{
		if (pView == null) return;
		renderer.RenderLine(bordercoords, 4,color,alpha);
	}
	

	static float[]headercoords={
		-1.0f, 1.0f,
		1.0f, 1.0f,
		-1.0f,-1.0f,
		1.0f,-1.0f};
	/**
	 * Moves the lower edge of the shared static strip to 3.5 character heights below the top on
	 * each call, then fills it.
	 */
	void DrawThumbnailHeader(ERViewport pView, Vector3f color, float alpha)	{	
		if (pView == null) return;
		float fHeaderSize = 3.5f*GetGLCharSizePixels(pView, FONTSIZE_PX, false);
		headercoords[5] = headercoords[7] = 1-fHeaderSize;
		renderer.RenderSolidRect(headercoords, color, alpha);
	}	
		
	/**
	 * Sizes come from pixels rather than inches, so the text keeps a fixed pixel size inside each
	 * cell. The modality goes top left, the image count top right and the description one and a
	 * half lines lower.
	 */
	void DrawSeriesOverlayTextForImage(ERImage pImg, ERViewport pView) {
		if (pView == null) return;
		if (pImg == null) return;
		String sText = " ";
		float fCharSize = GetGLCharSizePixels(pView, FONTSIZE_PX, false); // de-coupling screen size from line spacing
		float fLineSpacing = 1.5f*fCharSize;
		float line = 0.5f*fCharSize;
		// top left: modality
		sText = pImg.GetParentSeries().GetSeriesModality();
		renderer.RenderText(sText, ERViewport.Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 1.0f-line, 0), pView, m_OrientationTransform, new Vector3f(1f,1f,1f),m_fTextAlpha);
		
		// top right: image count
		int numimages = pImg.GetParentSeries().NumImages();
		sText = Integer.toString(numimages);
		renderer.RenderText(sText, ERViewport.Anchor.TR, fCharSize, -2.f, new Vector3f(0.95f, 1.0f-line, 0), pView, m_OrientationTransform, new Vector3f(1f,1f,1f),m_fTextAlpha);

		line += fLineSpacing;
		
		// series description:
		sText = pImg.GetParentSeries().GetSeriesDescription();
		renderer.RenderText(sText, ERViewport.Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 1.0f-line, 0), pView, m_OrientationTransform, new Vector3f(1f,1f,1f),m_fTextAlpha);
	}

	/**
	 * Clamps each component into [-limit, limit] in place.
	 */
	static void ClampVector(Vector3f vector, float limit) {
		if (vector.x < -limit) vector.x = -limit;
		if (vector.y < -limit) vector.y = -limit;
		if (vector.z < -limit) vector.z = -limit;
		if (vector.x >  limit) vector.x = limit;
		if (vector.y >  limit) vector.y = limit;
		if (vector.z >  limit) vector.z = limit;
	}
	/**
	 * Places the four orientation labels just outside the midpoints of the image edges, with an
	 * offset of one character size as a share of the image extent. It projects them to the screen
	 * and clamps them so each label stays at least two character sizes inside. String.trim drops
	 * the NUL padding, since it removes all characters up to space.
	 */
	void DrawOrientationInfoForImage(ERImageGL pImg, ERViewport pView){

	    float fCharSize = 1.1f*GetGLCharSizeInches(pView, CHARSIZE_SMALL, true);
		float o = (2.f*fCharSize)/2.f;
		Vector3f s = pImg.GetSize();
		// label positions just outside each image edge, in voxel space
		Vector3f imgTop = pImg.VoxelSpaceToWorldSpace(new Vector3f(s.x/2.f, -o*s.y, 0.f));
		Vector3f imgLeft = pImg.VoxelSpaceToWorldSpace(new Vector3f(-o*s.x, s.y/2.f, 0.f));
		Vector3f imgBottom = pImg.VoxelSpaceToWorldSpace(new Vector3f(s.x/2.f, (1.f+o)*s.y, 0.f));
		Vector3f imgRight = pImg.VoxelSpaceToWorldSpace(new Vector3f((1.f+o)*s.x, s.y/2.f, 0.f));
		//project those points to proj space
		Matrix4x4f tra = pView.GetWorldToProjected(m_OrientationTransform);
		Vector3f point = tra.tra_h(imgTop);
		ClampVector(point, 1-2*fCharSize); // keep label on screen
		String sText = new String(pImg.patientOrientT).trim(); // the codes end in NULs
        renderer.RenderText(sText, ERViewport.Anchor.MC, fCharSize, -2.f, point, pView, m_OrientationTransform, new Vector3f(0,0.95f,.8f),m_fTextAlpha);

		point = tra.tra_h(imgBottom);
		ClampVector(point, 1-2*fCharSize); // keep label on screen
		sText = new String(pImg.patientOrientB).trim();
        renderer.RenderText(sText, ERViewport.Anchor.MC, fCharSize, -2.f, point, pView, m_OrientationTransform, new Vector3f(0,0.95f,.8f),m_fTextAlpha);

		point = tra.tra_h(imgLeft);
		ClampVector(point, 1-2*fCharSize); // keep label on screen
		sText = new String(pImg.patientOrientL).trim();
        renderer.RenderText(sText, ERViewport.Anchor.MC, fCharSize, -2.f, point, pView, m_OrientationTransform, new Vector3f(0,0.95f,.8f),m_fTextAlpha);

		point = tra.tra_h(imgRight);
		ClampVector(point, 1-2*fCharSize); // keep label on screen
		sText = new String(pImg.patientOrientR).trim();
        renderer.RenderText(sText, ERViewport.Anchor.MC, fCharSize, -2.f, point, pView, m_OrientationTransform, new Vector3f(0,0.95f,.8f),m_fTextAlpha);
	}
	/**
	 * The index is shown 1-based. The window sign flips for MONOCHROME1 images, matching
	 * ChangeWindowLevel. The download percent uses integer division, so 37 of 120 shows 30%.
	 */
	void DrawImageOverlayTextForImage(ERImage pImg, ERViewport pView) {
		if (pView == null) return;
		if (pImg == null) return;
		String sText = " ";
		Vector3f color = new Vector3f(0,0.95f,.8f);
		float fCharSize = GetGLCharSizeInches(pView, CHARSIZE_SMALL, true); // de-coupling screen size from line spacing
		float fLineSpacing = 1.5f*fCharSize;
		int line = 0;
		// top left: image index / count
		sText = Integer.toString(pImg.nOrdinal+1)+"/"+Integer.toString(pImg.GetParentSeries().NumImages());
        renderer.RenderText(sText, ERViewport.Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 0.95f - line*fLineSpacing, 0), pView, m_OrientationTransform, color,m_fTextAlpha);
		// top right: ww/wl
		float fWindow = pView.GetWLWindow();
		float fLevel = pView.GetWLLevel();
		if (pImg.IsProbablyMonochrome1())
			fWindow *= -1;
		sText = Integer.toString((int)fWindow)+"/"+Integer.toString((int)fLevel);
        renderer.RenderText(sText, ERViewport.Anchor.TR, fCharSize, -2.f, new Vector3f(0.95f, 0.95f - line*fLineSpacing, 0), pView, m_OrientationTransform,color,m_fTextAlpha);
		if (!pImg.IsDownloaded()) {
			line++;
			// completion text:
			int percent = 100*pImg.GetCompletionCurrent()/pImg.GetCompletionTotal();
			sText = "Downloaded " + percent + "%";
            renderer.RenderText(sText, ERViewport.Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 0.95f - line*fLineSpacing, 0), pView, m_OrientationTransform, color,m_fTextAlpha);
		}
	}

	/**
	 * While a debug message is set, schedules a single timer that clears it after dbg_timeout ms.
	 */
	void DrawDebugOverlayText() {
		String sText = " ";
		if (dbg != null) {
			sText = dbg;
			if (dbg_timer == null) {
				// clear the debug message after a timeout
				dbg_timer = new Timer(){
					@Override
					public void run() {
						dbg = null;
						dbg_timer = null;
					}
				};			
				dbg_timer.schedule(dbg_timeout);
			}	
		}
	}
		
static Vector3f bgcolor = new Vector3f(0,0,0);

// run through animations and update view appropriately
public void UpdateView(ERDoc pDoc, int g_nStatus) {
	overlayTextTopLeft = null;

	switch(g_nStatus) {
	case -2:
		m_DisplayMode = EDisplayMode.DMSlice;
		break;
	case 1:
		m_DisplayMode = EDisplayMode.DMStudyLoad;
		break;
	case 2:
		if (m_DisplayMode == EDisplayMode.DMError || m_DisplayMode == EDisplayMode.DMStudyLoad || m_DisplayMode == EDisplayMode.DMEmpty) {
			InitERData(pDoc);
			m_DisplayMode = EDisplayMode.DMSeriesSelect;
			m_fSliceToSelectorTransition = 1;
		}
		break;
	case 3:
		m_DisplayMode = EDisplayMode.DMError;
		break;
	default:
		m_DisplayMode = EDisplayMode.DMEmpty;
		break;
	}	

	AnimateParameters();

	// Clears and resets the post-projection before any path draws, because the render methods
	// leave it changed.
	renderer.ClearScreen(bgcolor,1.f);
	renderer.PostProj().SetLinScaler(1, 1, 1);
	renderer.PostProj().SetLinTranslate(0,0,0);
	
	switch (m_DisplayMode) {
	case DMEmpty:
	case DMError:
		m_fTextAlpha=1;m_fGlobalAlpha=1;
		DrawWelcomeOverlayText();
		break;
	case DMStudyLoad:
		// A loading effect of size s sits in the bottom-right corner: s=0.1 centres it at (0.89,
		// -0.89).
		if (m_pERViewport != null) {
			m_fTextAlpha=1;m_fGlobalAlpha=1;
			float size = GetGLCharSizeInches(m_pERViewport, 0.5f, true);
			renderer.PostProj().SetLinScaler(size, size, 1);
			renderer.PostProj().SetLinTranslate(1-size*1.1f, -1+size*1.1f, 0);
			// loading effect
			RenderDownloadEffectForImage(null, m_pERViewport);
			DrawWelcomeOverlayText();
		}
		break;
	case DMSlice:
		RenderSlice();
		break;
	case DMSeriesSelect:
		RenderSeriesSelector(m_pImage, m_fStartRow);
		break;
	case DMLocalizerSelect:
		RenderPIPSelector(m_pImage, m_fStartRow, m_PIPPos);
		break;
	default:
		break;
	}
	if (m_bDisplayDebug) {
		renderer.PostProj().SetLinScaler(1, 1, 1);
		renderer.PostProj().SetLinTranslate(0,0, 0);
		DrawDebugOverlayText();
	}
}

	/**
	 * Returns how far the current angle has turned from the old orientation toward the new one.
	 * Old 0, new pi/2 and current pi/8 give 0.25. Callers use it only while the orientations
	 * differ, since equal angles would make both distances zero.
	 */
	float OrientationTransitionFromAngle(int nOrientation, int nNewOrientation, float fAngle) {
		float d0 = Math.abs(JMathUtils.AngleDiff(fAngle, pfOrientationAngle[nOrientation]));
		float d1 = Math.abs(JMathUtils.AngleDiff(fAngle, pfOrientationAngle[nNewOrientation]));
		return d0/(d1 + d0);
	}

// represent a 'view' into the image selector
public class LayoutParams {
	public Vector3f topleft;
	public Vector3f right;
	public Vector3f down;
	public int nVirtCols;
	public int nVirtRows;

	public LayoutParams(Vector3f tl, Vector3f r, Vector3f d, int rows, int cols) {
		topleft = tl;
		right = r;
		down = d;
		nVirtRows = rows;
		nVirtCols = cols;
	}
}
/**
 * Worked example for orientation 0 with 4 columns and 2 rows: steps are 0.5 and -1 and the first
 * centre is (-0.75, 0.5). The margin moves it to y 0.45 and the row step shrinks to -0.9.
 * Orientations 1 and 3 read the grid turned 90 degrees, so virtual rows and columns swap. Other
 * numbers return null, and each call builds new vectors that callers may change.
 */
LayoutParams LayoutParamsForOrientation(int nOrientation) {
	int nCols =m_nSelectorCols;
	int nRows =m_nSelectorRows;
	float fXStep = 2.f/nCols;
	float fYStep = -2.f/nRows;
	LayoutParams lp;
	Vector3f topleft, right, down;
	int nVirtCols, nVirtRows;
	switch (nOrientation) {
		case 0:
			topleft = new Vector3f(-1 + 2.f/nCols/2.f, 1 - 2.f/nRows/2.f, 0);
			right = new Vector3f(fXStep, 0, 0);
			down = new Vector3f(0, fYStep, 0);
			nVirtCols = nCols;
			nVirtRows = nRows;
			break;
		case 1:
			topleft = new Vector3f(1 - 2.f/nCols/2.f, 1 - 2.f/nRows/2.f, 0);
			right = new Vector3f(0, fYStep, 0);
			down = new Vector3f(-fXStep, 0, 0);
			nVirtCols = nRows;
			nVirtRows = nCols;
			break;
		case 2:
			topleft = new Vector3f(1 - 2.f/nCols/2.f, -1 + 2.f/nRows/2.f, 0);
			right = new Vector3f(-fXStep, 0, 0);
			down = new Vector3f(0, -fYStep, 0);
			nVirtCols = nCols;
			nVirtRows = nRows;
			break;
		case 3:
			topleft = new Vector3f(-1 + 2.f/nCols/2.f, -1 + 2.f/nRows/2.f, 0);
			right = new Vector3f(0, -fYStep, 0);
			down = new Vector3f(fXStep, 0, 0);
			nVirtCols = nRows;
			nVirtRows = nCols;
			break;
		default:
			return null;
	}
	// apply margins in orientation space
	topleft.inc(down.mul(0.05f));
	down.scl(fShrinkThumb);
	lp = new LayoutParams(topleft, right, down, nVirtRows, nVirtCols);

	return lp;
}

// convert inches to gl coords (where screen height is 2.0)
float GetGLCharSizeInches(ERViewport pView, float fInches, boolean bScaleForScreenSize) {
	float fPixels = fInches*m_fPPI;
	return GetGLCharSizePixels(pView, fPixels, bScaleForScreenSize);
}
/**
 * The screen is 2 units high, so 11 px on 600 pixel rows gives 11/300, about 0.037. During a turn
 * the pixel-row count is blended between both orientations. Screen-size scaling then applies
 * m_fTextSizeScaler from UpdateDeviceParams.
 */
float GetGLCharSizePixels(ERViewport pView, float fPixels, boolean bScaleForScreenSize) {
	float fPixelRows;
	if (m_nNewOrientation  == m_nOrientation) {
		fPixelRows = pView.GetPixelRows(m_nOrientation);
	}
	else {
		float fOrientationTransition = OrientationTransitionFromAngle(m_nOrientation, m_nNewOrientation, m_fOrientationAngle);
		fPixelRows = (1-fOrientationTransition)*pView.GetPixelRows(m_nOrientation) + fOrientationTransition*pView.GetPixelRows(m_nNewOrientation);
	}
	float fCharSize = fPixels/(fPixelRows/2);
	if (bScaleForScreenSize)
		fCharSize *= m_fTextSizeScaler;
	return fCharSize;
}
/**
 * Last series range sent for loading priority; -1 means none has been sent yet.
 */
int nLastStart = -1;
int nLastEnd = -1;
/**
 * With no range recorded yet it asks for the whole study; otherwise it resends the last range to
 * the document.
 */
void SelectorViewPriorities() {
	if (nLastStart<0||nLastEnd<0) { // no range yet: whole study
		nLastStart = 0;
		nLastEnd = m_pStudy.NumSeries();
	}
	m_pDoc.SelectorViewPriorities(m_pStudy.nOrdinal, nLastStart, nLastEnd);
}
/**
 * Clamps the range to the study's series and forwards it only when it differs from the last one,
 * so repeated per-frame calls stay cheap.
 */
void SelectorViewPriorities(int nStart, int nEnd) {
	nStart = Math.max(nStart, 0);
	nEnd = Math.min(nEnd, m_pStudy.NumSeries());

	if (nStart != nLastStart || nEnd != nLastEnd) {
		nLastStart = nStart;
		nLastEnd = nEnd;
		SelectorViewPriorities();
	}
}
/**
 * Passes the current study, series and image ordinals to the document so that image is loaded
 * first.
 */
void ImageViewPriorities() {
	if (m_pImage == null) return;
	int nImage = m_pImage.nOrdinal;
	int nSeries = m_pImage.GetParentSeries().nOrdinal;
	m_pDoc.ImageViewPriorities(m_pStudy.nOrdinal, nSeries, nImage);
}

	/**
	 * Cleared at the start of each UpdateView and set only by the loading branch of
	 * DrawWelcomeOverlayText.
	 */
	String overlayTextTopLeft = null;
	
	/**
	 * In loading mode it only sets the top-left message. Otherwise it pulses and moves the logo
	 * and text with phase, which advances by 0.005 per call and wraps back to 0 past 31.41593.
	 * Each string is laid out into coords twice at slightly different offsets while tp's colour
	 * and alpha change.
	 */
	void DrawWelcomeOverlayText() {
		if (m_pERViewport == null) return;
		if (m_DisplayMode == EDisplayMode.DMStudyLoad) {
			overlayTextTopLeft = "Downoading study info...";
			return;
		}

		// animate rotation, scale
		float fZoomWave = -1.f*(float) Math.cos(10*phase);
		float fPosWave = (float) Math.sin(2*phase+0.8f);
		phase += 0.005f;
		if (phase > 31.41593f) phase = 0;
		
		// draw logo
		float []logocoords={
				0.f,0.f,
				1.f,0.f,
				1.f,-0.5f,
				0.f,-0.5f};
		float []logotexcoords={
				0,1,
				1,1,
				1,0,
				0,0};
		if (m_DisplayMode != EDisplayMode.DMStudyLoad) {
			m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0,0, 1.4f+fZoomWave*0.4f, -2.f, logocoords, 4, 1, 0.5f, m_OrientationTransform);
            renderer.RenderSprite(textures[1], logocoords, logotexcoords, m_fGlobalAlpha);
		}
		//
		// generate geometry text
		//
		float [] fTotalWidth = new float[1];
		float [] fTotalHeight = new float[1];
		TextRenderParam tp = new TextRenderParam();
		tp._coords = coords;
		tp._texcoords = texcoords;
		String sText = "PACS Viewer Lite";

		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0.02f,0.63f-fPosWave*0.05f, 1.1f,-2.f,coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.0f,0.0f,0.0f);
		tp.alpha = 0.7f;
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0 ,0.65f-fPosWave*0.05f, 1.1f,-2.f,coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.3f,0.7f,0.9f);
		tp.alpha = 0.99f;

		// Modes other than empty, loading and error stop here, after the logo and title.
		switch (m_DisplayMode) {
		case DMEmpty:			
			sText = "Use your browser to open a study";
			break;
		case DMStudyLoad:
			sText = "Downoading study info..."; //status message
			break;
		case DMError:
			sText = "Error opening study";
			break;
		default: return;
		}
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0.01f,-0.66f+fPosWave*0.05f, 1.41f,-2.f,coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.0f,0.0f,0.0f);
		tp.alpha = 0.7f;
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.MC, 0 ,-0.65f+fPosWave*0.05f, 1.4f,-2.f,coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);

		if (m_DisplayMode != EDisplayMode.DMError) {
			tp.color = new Vector3f(0.7f,0.7f,0.7f);
			tp.alpha = 0.99f;
		}
		else {
			tp.color = new Vector3f(0.99f,0.1f,0.1f);
			tp.alpha = 0.99f;
		}

		float fCharSize = GetGLCharSizeInches(m_pERViewport, CHARSIZE_SMALL, true);
		sText = "Not intended for diagnostic use.";
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
		// Splits the bottom line's 1.8-unit width: about 1.55 units to the disclaimer and about
		// 0.25 to the version text.
		float ratio = 0.8586905f; // share of the bottom line for the disclaimer, the rest for the version
        m_pERViewport.PositionAndScale(ERViewport.Anchor.BL, -0.95f,-0.96f, -1.8f*ratio,fCharSize, coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.0f,0.0f,0.0f);
		tp.alpha = 0.7f;
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.BL, -0.95f,-0.95f, -1.8f*ratio,fCharSize, coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.5f,0.5f,0.5f);
		tp.alpha = 0.99f;

		sText = "v0.96";
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.BR, 0.96f,-0.96f, -1.8f*(1.f-ratio),fCharSize, coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.0f,0.0f,0.0f);
		tp.alpha = 0.7f;
		tp.numQuads = JGLFont.RenderText(0,0, 1.f,sText, MAXCHARS, JGLFont.font_texture_dimension, JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics, coords, texcoords,fTotalWidth,fTotalHeight);
        m_pERViewport.PositionAndScale(ERViewport.Anchor.BR, 0.95f,-0.95f, -1.8f*(1.f-ratio),fCharSize, coords, tp.numQuads*4, fTotalWidth[0],fTotalHeight[0], m_OrientationTransform);
		tp.color = new Vector3f(0.5f,0.5f,0.5f);
		tp.alpha = 0.99f;
	}

}
