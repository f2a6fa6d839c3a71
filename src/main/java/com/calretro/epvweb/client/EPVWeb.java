package com.calretro.epvweb.client;

import com.calretro.epvweb.client.ERViewMobile.EDeviceType;
import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.dom.client.TouchCancelEvent;
import com.google.gwt.event.dom.client.TouchCancelHandler;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchEndHandler;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchMoveHandler;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.event.dom.client.TouchStartHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLShader;

public class EPVWeb implements EntryPoint, MouseMoveHandler, MouseDownHandler, MouseUpHandler,
		ContextMenuHandler, MouseWheelHandler, TouchStartHandler,TouchMoveHandler, TouchEndHandler, TouchCancelHandler {

//	Core graphics stuff
	public static JTextureManager tm;		// texture manager implementation
	public static ERSchedulerST sch;		// Scheduler implementation
	public static WebGLRenderingContext glContext;		// OpenGL interface
	public static Context2d context2d;		// 2d interface
	static ERViewMobile m_ERView;			// ViewerMobile core
	static ERViewController m_UI;			// Mouse controller

	// Host system query
	private static native String getUserAgent() /*-{ return navigator.userAgent.toLowerCase(); }-*/;
	// true if this is IE11
	public static native boolean isIE11() /*-{ return navigator.userAgent.toLowerCase().indexOf('trident') != -1; }-*/;
	public static native void jsConsoleLog(String s) /*-{ console.log("consolelog: "+s); }-*/;
	// True for iPad and iPhone
	public static boolean isIDevice() {
		String s = getUserAgent();
		return s.contains("ipad") || s.contains("iphone") ;
	}

	ERDoc erdoc = null;
	int width = 0;			// width of GL viewport
	int height = 0;			// height of GL viewport
	int status = 0;			// 0=ready, 1=loading study, 2=successfully loaded study, 3=failed to load study

	public static final EPVWebServiceAsync commsService = (EPVWebServiceAsync) GWT
			.create(EPVWebService.class);


//	Shader creation and initialisation
	// Load a single shader and compile it. Returns a WebGLShader object.
	private WebGLShader getShader(int type, String source) {
		WebGLShader shader = glContext.createShader(type);
		glContext.shaderSource(shader, source);
		glContext.compileShader(shader);
		// A compile failure throws with the driver's log, so initShaders stops at the first bad
		// shader.
		if (!glContext.getShaderParameterb(shader, WebGLRenderingContext.COMPILE_STATUS)) {
	    	throw new RuntimeException(glContext.getShaderInfoLog(shader)) ;
		}
		return shader;
	}
	private String getShaderSource(int i) {
		String ret = null;
		switch (i) {
		case 0: ret = Resources.INSTANCE.fragmentShaderM8().getText(); break;
		case 1: ret = Resources.INSTANCE.fragmentShaderM16().getText(); break;
		case 2: ret = Resources.INSTANCE.fragmentShaderC24().getText(); break;
		case 3: ret = Resources.INSTANCE.fragmentShaderA8().getText(); break;
		case 4: ret = Resources.INSTANCE.fragmentShaderRGBA().getText(); break;
		case 5: ret = Resources.INSTANCE.fragmentShaderFlat().getText(); break;
		}
		return ret;
	}
	// Loads the OpenGL shaders, and sets uniform handles.
	private void initShaders() {
		WebGLShader imageVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER, Resources.INSTANCE.imageVertexShader().getText()) ;
		WebGLShader flatVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER, Resources.INSTANCE.flatVertexShader().getText()) ;
		int i ;
		for ( i=0; i<6; ++i ) {
			WebGLShader fragmentShader = getShader(WebGLRenderingContext.FRAGMENT_SHADER, getShaderSource(i)) ;	// Get the source and compile
			m_ERView.GLRenderer().m_shaders[i].m_shaderProgram = glContext.createProgram();
			// Shaders 0-2 pair with the image vertex shader, 3-5 with the flat vertex shader.
			if ( i < 3 )
				glContext.attachShader(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, imageVertexShader);
			else
				glContext.attachShader(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, flatVertexShader);
			glContext.attachShader(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, fragmentShader);
			glContext.linkProgram(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram);
			if (!glContext.getProgramParameterb(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, WebGLRenderingContext.LINK_STATUS)) {
				throw new RuntimeException("Could not initialise shaders");
			} 
			m_ERView.GLRenderer().m_shaders[i].m_a_positionHandle = glContext.getAttribLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "a_position");
			m_ERView.GLRenderer().m_shaders[i].m_u_alphaHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "globalAlpha");

			// Shaders 0-4 sample a texture; 0-2 also take window/level and transform matrices, the others a pen colour and transform.
			if ( i<5 ) {
				m_ERView.GLRenderer().m_shaders[i].m_a_texcoordHandle = glContext.getAttribLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "a_texcoord");
				m_ERView.GLRenderer().m_shaders[i].m_u_samplerHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "myTexture");
			}

			if ( i<3 ) {
				m_ERView.GLRenderer().m_shaders[i].m_u_wlHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "cWL");
				m_ERView.GLRenderer().m_shaders[i].m_u_mU2W = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mUnitsToWorld");
				m_ERView.GLRenderer().m_shaders[i].m_u_mU2T = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mUnitsToTex");
				m_ERView.GLRenderer().m_shaders[i].m_u_mW2P = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mWorldToProjected");
				}
			else {
				m_ERView.GLRenderer().m_shaders[i].m_u_penColorHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "penCol");
				m_ERView.GLRenderer().m_shaders[i].m_u_mTransformHandle = glContext.getUniformLocation(m_ERView.GLRenderer().m_shaders[i].m_shaderProgram, "mTransform");
			}
		}
	}

//	Texture loading code
	// Returns one of the built-in images
	private ImageResource getImageSource(int i) {
		ImageResource ret = null;
		switch (i) {
		case 0: ret = Resources.INSTANCE.fonttexture(); break;
		case 1: ret = Resources.INSTANCE.eradlogo(); break;
		case 2: ret = Resources.INSTANCE.grad(); break;
		case 3: ret = Resources.INSTANCE.erring1(); break;
		case 4: ret = Resources.INSTANCE.erring2(); break;
		case 5: ret = Resources.INSTANCE.erring3(); break;
		}
		return ret;
	}
	// Loads Image map for the specified index
	private Image getImage( int i ) {
		ImageResource imgr = getImageSource(i);
		final Image img = new Image();
		img.setVisible(false);
		// Attach the hidden image to the page so that onload fires
		RootPanel.get().add(img) ;
		img.setUrl(imgr.getSafeUri()) ;
		return img ;
	}

	class MyLoadHandler implements LoadHandler {
		final  Image img;
		final int textureIndex;
		public MyLoadHandler(Image _img, int _textureIndex) {
			img = _img;
			textureIndex = _textureIndex;
		}
		public void onLoad(LoadEvent event) {
			// The hidden image is detached once its pixels are available.
			RootPanel.get().remove(img) ;
			glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, m_ERView.textures[textureIndex]);
			glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, 
					WebGLRenderingContext.RGBA, WebGLRenderingContext.UNSIGNED_BYTE, img.getElement());
			glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER, WebGLRenderingContext.LINEAR);
			glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER, WebGLRenderingContext.LINEAR);
			// WebGL 1 generates mipmaps only for power-of-two images, so the built-in images must
			// have such sizes.
			glContext.generateMipmap(WebGLRenderingContext.TEXTURE_2D);
			glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
			// Index 0 is the font image, so the font texture is published only after its pixels
			// are uploaded.
			if( textureIndex == 0)
				JGLFont.fontTexture = m_ERView.textures[0];
		}
	};
	// Loads textures into OpenGL
	private void initTextures() {
		int i;
		final int numSamplers = 6;
		// Loads are asynchronous. Each texture object exists at once but stays empty until its
		// onLoad runs, in no fixed order.
		for ( i=0; i<numSamplers; ++i ) {
			m_ERView.textures[i] = glContext.createTexture();
			// load image
			Image img = getImage(i);
			img.addLoadHandler(new MyLoadHandler(img,i));
		}
	}

//	Main rendering loop code
	void drawScene() {
		// glContext is null in 2D mode, so the renderer keeps whatever it had.
		if ( glContext != null )
			m_ERView.GLRenderer()._GL = glContext;	// Hack. Should be bound to rendering interface generically...
		m_ERView.UpdateView( erdoc, status );	// Updates the viewer state from the current document and load status
		headerPanel.UpdateNotification();	// This updates notifications when warning state has changed
		// The overlay label is created on demand and removed whenever the view has no overlay
		// text.
		if ( m_ERView.overlayTextTopLeft != null ) {
			if ( testLabel == null ) {	// Need to open text window
				testLabel = new Label();
				testLabel.setStyleName("overlay");
				hostPanel.add(testLabel);
				hostPanel.setWidgetLeftWidth(testLabel, 10.0, Unit.PX, 200.0, Unit.PX);
				hostPanel.setWidgetBottomHeight(testLabel, 10.0, Unit.PX, 60.0, Unit.PX);
			}
			testLabel.setText(m_ERView.overlayTextTopLeft);
		} else {	// Need to close text window
			if ( testLabel != null ) {
				hostPanel.remove(testLabel);
				testLabel = null;
			}
		}
	}
	// Kick off the main loop (50ms=20FPS)
	private void start() {
		Timer t = new Timer() {
			@Override
			public void run() {
				drawScene() ;
			}
		};
		// 50 ms period gives 20 frames per second. The timer is never cancelled.
		t.scheduleRepeating(50);		
	}
	


	// The width of the report panel, as a percentage of the main window size
	int reportWidth = 35;

//	Asynchronous call back for DICOM loading
	class DocCallback implements AsyncCallback<String> {
		/**
		 * Status 3 with a null document is what UpdateView sees after a failed load.
		 */
		void Failure(String msg) {
			Window.alert(msg) ;
			status = 3;
			erdoc = null;
		}
		public void onFailure(Throwable caught) {
			Failure( "Failed to download Study Info" );
		}
		public void onSuccess(String result) {
			// Parse and validate the patient data
			ERDoc newdoc = new ERDocClient("dudurl");
			// Status becomes 2 and the document is installed before the images and view data are
			// initialised from it.
			if ( newdoc.InitFromXML(result, "dud") == true ) {
				status = 2;
				erdoc = newdoc;
				erdoc.InitAllImages();
				m_ERView.InitERData(erdoc);	
				SetStudyHeaderInfo();
				// The loading message is removed only on success. On failure it stays.
				if(loadingPanel != null) hostPanel.remove(loadingPanel);
				
				// The image number is applied only when a series UID was passed. ToImage runs even
				// if that UID was not found.
				if(seriesToOpen!=null)
				{
					int seriesIndex = erdoc.GetStudy(0).GetSeriesIndexFromUID(seriesToOpen);
					if(seriesIndex >= 0)
					{
						ToImageView(seriesIndex);
					}
					if(imageToOpen !=null && !imageToOpen.isEmpty())
					{
						int nImg = -1;
						try
						{
							// A non-numeric image number becomes -1 and is skipped.
							nImg = Integer.parseInt(imageToOpen);
						} catch (Exception e)
						{
							nImg = -1;
						}
						if(nImg >= 0)
						{
							m_ERView.ToImage(nImg);
						}
					}
				}
														
				String reportUrl = serverUrl + "/cases/reportview.jsp?isWebViewer=true&cGr=" + docUID + redirectParams;
				// The URL is HTML-escaped because it is placed inside a quoted src attribute.
				reportPanel = new HTML("<iframe style=\"width:100%; height:100%;\" src=\"" + SafeHtmlUtils.htmlEscape(reportUrl) + "\"></iframe>");
				if ( isIDevice() ) {
		    		// the iframe on iDevices can't handle 100% heights.
					reportPanel.setStyleName("reportPanel");
				}

				mainPanel.add(reportPanel);
				// Integer percent of the panel width, e.g. 1200*35/100 = 420 px. Left at 100%
				// parks the report off-screen to the right until ShowReport slides it in.
				int rw = mainPanel.getOffsetWidth()*reportWidth/100;
				mainPanel.setWidgetLeftWidth(reportPanel, 100.0, Unit.PCT, rw, Unit.PX);
		    	// 55 matches headerHeight in onModuleLoad, so the report starts below the header.
		    	mainPanel.setWidgetTopBottom(reportPanel, 55, Unit.PX, 0, Unit.PX);
		    	mainPanel.forceLayout();
			} else {
				Failure( "Failed to parse Study Info" );
				newdoc = null;
			}
		}
	}



	static boolean bShowReport = false;
	static ERHeader headerPanel;
	HTML reportPanel;
	
	EPVWebHelp help;
	LayoutPanel mainPanel;
	LayoutPanel hostPanel;
	// Show the report view, hide the main viewer view
	public void ShowReport() {
		// Width is recomputed on each call, so it follows the current window size.
		int rw = mainPanel.getOffsetWidth()*reportWidth/100;
		mainPanel.setWidgetRightWidth(reportPanel, 0.0, Unit.PX, rw, Unit.PX);
    	mainPanel.setWidgetLeftRight(hostPanel, 0.0, Unit.PX, rw, Unit.PX);
		mainPanel.animate(1000);	//ms
	}
	// Show the main viewer view, hide the report view
	public void HideReport() {
		int rw = mainPanel.getOffsetWidth()*reportWidth/100;
		mainPanel.setWidgetLeftWidth(reportPanel, 100.0, Unit.PCT, rw, Unit.PX);
    	mainPanel.setWidgetLeftRight(hostPanel, 0.0, Unit.PX, 0, Unit.PX);
		mainPanel.animate(1000);	//ms
	}
	// Toggles the view arrangement
	public void ToggleReport() {
	    bShowReport = !bShowReport;
	    if ( bShowReport ) ShowReport();
	    else HideReport();
	}
	
	HTMLPanel loadingPanel = null;	// Message panel shown while loading study data.
	ERWebGLPanel webglPanel;		// Our drawing panel.
	static final String id = "contentholder";	// DOM id of the panel we will draw into.
	Canvas html5Canvas;				// Result from creating HTML5 canvas element.
	Label testLabel;				// Used to display text overlay on top of the main viewer GL panel

	private static int warnstate = 0;
	private static String warnstring = "The web viewer is running in degraded mode\nbecause requisite technology is unavailable:\n";
	// Used to post warnings about functionality
	public static void AddWarning(String msg) {
		// Warnings accumulate for the session and are never cleared. A new warning returns the
		// state to 1 (unacknowledged), even after acknowledgement.
		warnstring += "\n- " + msg;
		warnstate = 1;
		if ( headerPanel != null )
			headerPanel.UpdateWarnIcon() ;
	}
	public static void AcknowledgeWarnings() {
		// State 0 means no warnings, 1 unacknowledged, -1 acknowledged. Only an existing warning
		// can be acknowledged.
		if ( warnstate > 0 )
			warnstate = -1;		// warnings receieved, acknowledged.
	}
	public static String GetWarnings() { return warnstring; }
	public static int WarningState() { return warnstate; }

	// Resizes the canvas, creating it and the GL or 2d context on the first call.
	float ppi;
	void resizeCanvas(int _width, int _height) {
		width = _width;
		height = _height;
		ppi = ERHostCaps.GetPPI();
		// The canvas and its GL or 2D context are created once. Later calls only resize.
		if ( html5Canvas == null )
		{
			html5Canvas = Canvas.createIfSupported();
			if(html5Canvas == null)
			{
				Window.alert("Couldn't create HTML5 Canvas element, exiting.\n ");
				closeViewer();
				return;
			}
			glContext = null;
			context2d = null;
			// WebGL is attempted only when array buffers are supported. Otherwise the code goes
			// straight to the 2D fallback check.
			if ( ERHostCaps.SupportArrayBuffer() ) {
				// Bind the canvas to the GL layer, now this page has a canvas
				glContext = (WebGLRenderingContext) html5Canvas.getContext("experimental-webgl");
				if ( glContext == null ) {
					AddWarning("WebGL not supported.");
				}
			}
			if ( glContext == null ) {
				// Refuse to run without GL on a client unless explicitly requested to run in 2D context mode
				String nonglAllowed = getEnableNonGl ();
				// matches() needs the whole lower-cased string to equal "false". Any other value,
				// including "true" as returned here, falls through to 2D mode.
				if (nonglAllowed.toLowerCase().matches("false"))
				{
					Window.alert("Your browser does not appear to support WebGL.\neRAD WebViewer requires WebGL support, and will now exit.\n ");
					closeViewer();
					return;
				}
				context2d = html5Canvas.getContext2d();
				m_ERView.Init2d(context2d);
				m_ERView.Initialize();
			} else {
				m_ERView.InitGL(glContext);
				m_ERView.Initialize();
				// initShaders and initTextures fill the renderer's shader slots and
				// m_ERView.textures. They run after InitGL and Initialize have set up the view for
				// this context.
				initShaders();
				initTextures();
			}
			webglPanel.clear();
			html5Canvas.setStyleName("mainCanvas");
			webglPanel.add(html5Canvas, id);
		}
		// The style size sets the displayed size, while the coordinate space sets the drawing
		// buffer. Both must be set to the same value, or the image is stretched.
		html5Canvas.setWidth(width + "px" );	// Sets style.width
		html5Canvas.setCoordinateSpaceWidth(width);	// Sets "width" attribute (required for canvas)
		html5Canvas.setHeight(height + "px" );	// Sets style.height
		html5Canvas.setCoordinateSpaceHeight(height);	// Sets "height" attribute (required for canvas)

		// In 2D mode there is no GL viewport to set.
		if ( glContext != null )
			glContext.viewport(0, 0, width, height);
		m_ERView.UpdateDeviceParams(width, height, EDeviceType.DT_WEB, ppi );
		// A zero width means the panel is not laid out yet, so drawing is skipped.
		if (width > 0) drawScene();
	}
	

	/**
	 * Returns 0 here, so the controller's default double-click time is kept.
	 */
	public static native int getDoubleClickSpeed () /*-{ return 0; }-*/;
	public static native String getEnableNonGl () /*-{ return "true"; }-*/;
	/**
	 * Returns 35, which overrides the field default in onModuleLoad.
	 */
	public static native int getReportAreaSize () /*-{ return 35; }-*/;
	public static native int closeFromParent() /*-{ return -1; }-*/;
	static String seriesToOpen = null;
	static String imageToOpen = "0";
	static String redirectParams = "";
	String docUID = null;
	static int main_page = 1;
	
	public static void closeViewer()
	{
		int n = closeFromParent ();
		if(n<0) return;
		// With closeFromParent returning -1, closeViewer returns at once. 0 or 1 navigates to
		// goBack.html; so does 2 while on the study page. Any other value steps back in history.
		if(n<2 || (n==2 && main_page==1))
		{
			Window.Location.assign(serverUrl + "/EPVWeb/goBack.html");
		}
		else
		{
			History.back();
		}
	}

	public static native String  getUserName() /*-{ return "dud"; }-*/;

	ERActivity activity = null;
	static String serverUrl = null;
	
	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		if (!ERHostCaps.TestCaps())
		{
			closeViewer();
			return;
		}
		
		// Origin of the page, e.g. "https:" + "//" + host. All server paths below are built on it.
		serverUrl = Window.Location.getProtocol()+ "//" + Window.Location.getHost();
		m_ERView = new ERViewMobile();
		m_UI = new ERViewController( m_ERView, this );
		int dcs = getDoubleClickSpeed();
		if(dcs>0) ERViewController.fDoubleClickTime = dcs;
		// reportWidth is a percentage of the main panel width, not pixels.
		reportWidth = getReportAreaSize();
		
		
		Window.enableScrolling(false);
		webglPanel = new ERWebGLPanel("<div class=\"content\" id=\"" + id + "\"></div>", this );
		webglPanel.setStyleName("contentHolder");

		mainPanel = new LayoutPanel();
		mainPanel.setStyleName("contentHolder");
    	hostPanel = new LayoutPanel();
    	hostPanel.setStyleName("contentHolder");

	    headerPanel = new ERHeader("Header", this);
		RootLayoutPanel.get().setStyleName("body");

    	hostPanel.add(webglPanel);
    	hostPanel.setWidgetLeftRight(webglPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    	hostPanel.setWidgetTopBottom(webglPanel, 0.0, Unit.PX, 0.0, Unit.PX);

		final int headerHeight = 55;
	    mainPanel.add(headerPanel);
    	mainPanel.setWidgetLeftRight(headerPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    	mainPanel.setWidgetTopHeight(headerPanel, 0.0, Unit.PX, headerHeight, Unit.PX);

	    mainPanel.add(hostPanel);
    	mainPanel.setWidgetLeftRight(hostPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    	mainPanel.setWidgetTopBottom(hostPanel, headerHeight, Unit.PX, 0.0, Unit.PX);

    	RootLayoutPanel.get().add(mainPanel);
    	RootLayoutPanel.get().setWidgetLeftRight(mainPanel, 0.0, Unit.PX, 0.0, Unit.PX);
    	RootLayoutPanel.get().setWidgetTopBottom(mainPanel, 0.0, Unit.PX, 0.0, Unit.PX);

		testLabel = new Label();
    	testLabel.setText("");
		testLabel.setStyleName("overlay");
		hostPanel.add(testLabel);
		hostPanel.setWidgetLeftWidth(testLabel, 10.0, Unit.PX, 200.0, Unit.PX);
		hostPanel.setWidgetBottomHeight(testLabel, 10.0, Unit.PX, 60.0, Unit.PX);

		help = new EPVWebHelp(this);

		headerPanel.UpdateHelpIcon();
		headerPanel.UpdateWarnIcon();

		// Create the message panel display while data is loading
		loadingPanel = new HTMLPanel( "<span class=\"white\"><b>Loading study data...</b></span>");
    	hostPanel.add(loadingPanel);
		hostPanel.setWidgetLeftWidth(loadingPanel, 20.0, Unit.PX, 300.0, Unit.PX);
		hostPanel.setWidgetTopHeight(loadingPanel, 20.0, Unit.PX, 50.0, Unit.PX);

    	hostPanel.forceLayout();
    	mainPanel.forceLayout();

		// Hide static splash screen
		com.google.gwt.user.client.Element loadingElem = DOM.getElementById("Splash");
		loadingElem.getStyle().setDisplay(Style.Display.NONE);

		// The texture manager is used to structure loaded images and pass them into
		// OpenGL.
		tm = new JTextureManager(256*1024*1024);	// 256MB hard coded limit
						
		// The scheduler can handle workloads as assigned by tasks. so that tasks can be sorted by importance
		// (or convenience) and assigned over multiple timeslots.
		sch = new ERSchedulerST(10);	// 10ms per iteration crude scheduler
		
		// Get the study descriptor by starting this asynchronous query
		// (the study UID is passed as a URL parameter)
		docUID = Window.Location.getParameter( "cStudy" );
		
		
		// Without a cStudy parameter no request is made and status stays 0.
		if ( docUID != null )
		{
			status = 1;
			commsService.getStudyDescriptor( docUID, getUserName(), new DocCallback() );
		}
		// These are read after the request starts. The callback runs later on the same event loop,
		// so the values are in place before onSuccess uses them.
		seriesToOpen = Window.Location.getParameter( "cSeries" );
		imageToOpen = Window.Location.getParameter( "cImageNumber" );
		String parentSession = Window.Location.getParameter("ParentSession");
		if(parentSession!=null){
			// Parameters are appended unencoded and passed on in the report URL.
			redirectParams += "&ParentSession=";
			redirectParams += parentSession;
		}
		String refererHost = Window.Location.getParameter("RefererHost");
		if(refererHost!=null){
			redirectParams += "&RefererHost=";
			redirectParams += refererHost;
		}
		activity = new ERActivity(serverUrl);
				
		// Drawing start
		start() ;
		
		// The handlers attach to html5Canvas, which resizeCanvas creates, so it must have run by
		// this point.
		html5Canvas.addMouseMoveHandler(this);
		html5Canvas.addMouseDownHandler(this);
		html5Canvas.addMouseUpHandler(this);
		html5Canvas.addMouseWheelHandler(this);
   		html5Canvas.addTouchCancelHandler(this);
    	html5Canvas.addTouchStartHandler(this);
    	html5Canvas.addTouchEndHandler(this);
    	html5Canvas.addTouchMoveHandler(this);
		html5Canvas.addDomHandler(this, ContextMenuEvent.getType());
		
		// Passing false fires no change event. The current history entry just becomes "studyview",
		// the entry Back returns to.
		History.replaceItem("studyview", false);	// the study view's entry, that Back returns to
		History.addValueChangeHandler(new ValueChangeHandler<String>() {
			public void onValueChange(ValueChangeEvent<String> event)
			{
				String historyToken = event.getValue();
				try
				{
					// Both tokens are 9 characters, so substring(0,9) picks the prefix. A shorter
					// token throws IndexOutOfBoundsException, which is caught and ignored. Only
					// that exception is caught, so a NumberFormatException from parseInt below
					// propagates.
					if ( historyToken.substring(0,9).equals("studyview"))
					{
						m_ERView.ToSeriesSelector();
						SetStudyHeaderInfo();
						main_page = 1;
					}
					if ( historyToken.substring(0,9).equals("imageview"))
					{
						// The series index follows the prefix, e.g. "imageview3" gives "3".
						String seriesToken = historyToken.substring(9);
						int nSeries = Integer.parseInt(seriesToken);
						m_ERView.SelectSeries(nSeries);
						main_page = 0;
					}
				} catch(IndexOutOfBoundsException e) {}
			}
		});
		
		// IE11 gets an extra native 'mousewheel' listener routed to ie_wheel.
		if ( isIE11() ) {
			addIE11MouseWheel(this, html5Canvas.getElement());
		}
	}

//	SetStudyHeaderInfo updates the patient data information in the header bar. This code must be called when the study is opened.
	void SetStudyHeaderInfo() {
		headerPanel.SetStudyViewData(erdoc.GetStudy(0).GetPatientName(), erdoc.GetStudy(0).GetStudyDateTime(), 
									 erdoc.GetStudy(0).NumSeries(), ((ERStudyClient)erdoc.GetStudy(0)).GetDescription(),((ERStudyClient)erdoc.GetStudy(0)).GetPatientDOB(),
									 ((ERStudyClient)erdoc.GetStudy(0)).GetAccn(),((ERStudyClient)erdoc.GetStudy(0)).GetPatientAge(),
									 ((ERStudyClient)erdoc.GetStudy(0)).GetPatientSex() );
	}

	static void ToImageView(int nSelection) {
		// newItem fires the value-change handler in onModuleLoad. That handler selects the series
		// and sets main_page to 0.
		History.newItem("imageview"+nSelection);
	}
	
	static void ToStudyView() {
		// Going back reaches the "studyview" entry, whose handler shows the series selector and
		// sets main_page to 1.
		History.back();
	}

// Mouse event handling. The events map directly onto the ViewController.

	static int dragstate = 0;	// Number of active pointers (touch points, or 1 while a mouse button is down).
	/**
	 * Three slots, one per tracked pointer index 0-2. Slot 0 is also used by the mouse.
	 */
	static int[] prevx = {-1,-1,-1};
	static int[] prevy = {-1,-1,-1};
	
	boolean bLeftMouseDown = false;
	boolean bRightMouseDown = false;
	boolean bMiddleMouseDown = false;
	
	public void MouseUp(int x, int y, int button)
	{
		// Any click dismisses the help overlay.
		if ( help.bShowHelp ) {
			help.ToggleHelp();
			return;
		}

		// A release with dragstate 1 or 3 counts as a click at the release position.
		if ( dragstate == 1 || dragstate == 3 ) {
			m_UI.UpdateTouch( 0, 1, x, y, 0 );
			if ( bLeftMouseDown || bRightMouseDown ) {
				// The right-click flag must be set before SingleClick reads it.
				m_UI.bRightClick = (bRightMouseDown);
				m_UI.SingleClick();
			}
		}
		m_UI.TouchEnd();

		// GWT native button codes: 1 left, 2 right, 4 middle.
		switch(button) {
			case 1: bLeftMouseDown = false; break;
			case 2: bRightMouseDown = false; break;
			case 4: bMiddleMouseDown = false; break;
		}

		// Releasing any button ends the whole drag, even with another button still held.
		dragstate = 0;
	}

	public void onMouseUp(MouseUpEvent ev)
	{
		activity.Tickle();
		ev.preventDefault();
		MouseUp(ev.getX(), ev.getY(), ev.getNativeButton());
	}
		
	/**
	 * Presses are ignored while help is shown. The following release then dismisses it.
	 */
	public void MouseDown(int x, int y, int button) {
		// Ignore touch drag events until help disappears
		if ( help.bShowHelp )
			return;
		
	    switch(button) {
	    case 1:
	    	bLeftMouseDown = true;
	    	break;
	    case 2:
	    	bRightMouseDown = true;
	    	break;
	    case 4: 
	    	bMiddleMouseDown = true;
	    	break;
	    }

		// The mouse always uses pointer index 0.
		int i = 0;	// pointer index used for the mouse
		prevx[ i ] = x ;
		prevy[ i ] = y ;

		m_UI.UpdateTouch( 0, 0, prevx[0], prevy[0], 0 );
		m_UI.TimestampTouch( 0 );
		dragstate = 1;
	}

	public void onMouseDown(MouseDownEvent ev) {
		activity.Tickle();
		ev.preventDefault();
		MouseDown(ev.getX(), ev.getY(), ev.getNativeButton());
	}

	// Change cursor over GLPanel
	void SetGLPanelCursor( String cursor ) {
		DOM.setStyleAttribute(webglPanel.getElement(), "cursor", cursor);
	}

	// Handle mouse motion
	public void MouseMove(int x, int y) {
		// With a mouse, dragstate is 0 or 1, so at most slot 0 is updated.
		int pointerCount = dragstate;
		int curx = x, cury = y;
		
		// Update all active pointers with the current and previous positions.
		for ( int i=0; i<pointerCount; ++i ) {
			// Phase 1 carries the current position, phase 2 the previous one.
			m_UI.UpdateTouch( i, 1, curx, cury, 0 );
			m_UI.UpdateTouch( i, 2, prevx[i], prevy[i], 0 );

			prevx[i] = curx;
			prevy[i] = cury;
		}

		if ( dragstate > 0 ) {
			// Button mask: left 1, right 2, middle 4, e.g. left plus right gives 3.
			int nWhichButtons = 0;
			if(bLeftMouseDown) nWhichButtons++;
			if(bRightMouseDown) nWhichButtons+=2;
			if(bMiddleMouseDown) nWhichButtons+=4;
			if ( pointerCount == 1 )
				m_UI.SingleDrag( nWhichButtons );
			if ( pointerCount == 2 )
				m_UI.DoubleDrag();
		}

		// Hovering handling: check nearby markup.
		int nHotSpot = m_UI.OnHotSpot(curx, cury);
		// Ruler mode forces the pointer cursor and dynamic help even off a hot spot.
		if ( nHotSpot > 0 || m_UI.bRulerMode ) {
			SetGLPanelCursor("pointer");
			help.ShowDynamicHelp( curx, cury, nHotSpot );
		}
		else {	// Revert other stuff
			SetGLPanelCursor("default");
			help.HideDynamicHelp();
		}
	}

	public void onMouseMove(MouseMoveEvent ev) {
		activity.Tickle();
		MouseMove(ev.getX(), ev.getY());
	}

	public void onContextMenu(ContextMenuEvent event)
	{
		// Disable context menu on the canvas
		event.preventDefault();
	}
	public void onDoubleClick(DoubleClickEvent event)
	{
		event.preventDefault();
	}

	// IE11 proxy for onMouseWheel handler.
	public void ie_wheel(int delta, int x, int y) {
		// wheelDelta is 120 per notch, so 120/-40 = -3. The sign is flipped, and integer division
		// drops remainders, e.g. 60 gives -1.
		m_UI.ScrollWheelHandler(x, y, delta/-40);
	}

	private static native void addIE11MouseWheel(EPVWeb viewer, com.google.gwt.dom.client.Element element) /*-{
		element.addEventListener('mousewheel', function(e) {
			viewer.@com.calretro.epvweb.client.EPVWeb::ie_wheel(III)(e.wheelDelta, e.x, e.y); 
		}, false);
	}-*/;
	
	// Main onMouseWheel code
	public void onMouseWheel(MouseWheelEvent event) {
		activity.Tickle();
		event.preventDefault();
		m_UI.ScrollWheelHandler(event.getX(), event.getY(), event.getDeltaY());
	}

	// Touch handlers
    public void onTouchCancel(TouchCancelEvent event) {
    	// A cancelled touch ends the gesture without a click.
    	dragstate = 0;
    	m_UI.bTouching = false;
		event.preventDefault();
    }
    public void onTouchEnd(TouchEndEvent event) {
		// Only a one-finger touch produces a click.
		if ( dragstate == 1 ) {
			// The touch list on touchend excludes the lifted finger, so the last stored position
			// is used.
			m_UI.UpdateTouch( 0, 1, prevx[0], prevy[0], 0 );	// Update from last presumed position.
			m_UI.SingleClick();
		}
		m_UI.TouchEnd();
		dragstate = 0;
    	m_UI.bTouching = false;
		event.preventDefault();
    }
    public void onTouchMove(TouchMoveEvent event) {
    	int nTouches = event.getTouches().length();
    	// Touch i is stored in slot i, matching the order set in onTouchStart.
    	for ( int i=0; i<nTouches; ++i ) {
    		Touch touch = event.getTouches().get(i);
    		int curx = touch.getRelativeX(html5Canvas.getElement());
    		int cury = touch.getRelativeY(html5Canvas.getElement());
    		m_UI.UpdateTouch( i, 1, curx, cury, 0 );
    		m_UI.UpdateTouch( i, 2, prevx[i], prevy[i], 0 );
    		prevx[i] = curx;
    		prevy[i] = cury;
    	}

		switch ( dragstate ) {
			// -1 marks a touch drag rather than a mouse button mask.
			case 1: m_UI.SingleDrag(-1); break;
			case 2: m_UI.DoubleDrag(); break;
			case 3: m_UI.TrippleDrag(); break;
		}

		event.preventDefault();
    }

	public void onTouchStart(TouchStartEvent event) {
    	m_UI.bTouching = true;
    	int nTouches = event.getTouches().length();
    	for ( int i=0; i<nTouches; ++i ) {
    		Touch touch = event.getTouches().get(i);
    		int curx = touch.getRelativeX(html5Canvas.getElement());
    		int cury = touch.getRelativeY(html5Canvas.getElement());
    		m_UI.UpdateTouch( i, 0, curx, cury, 0 );
    		m_UI.TimestampTouch( i );
    		prevx[i] = curx;
    		prevy[i] = cury;
    	}
    	// dragstate becomes the number of fingers currently down, which selects single, double or
    	// triple drag.
    	dragstate = nTouches;
		event.preventDefault();
    }
}
