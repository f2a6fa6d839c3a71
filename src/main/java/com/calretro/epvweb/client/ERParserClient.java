/*
 * Turns an XML listing of studies into study, series and image objects and hands the finished
 * studies to the document given to the constructor. Parsing goes down four levels: study, series,
 * object, frame. Each level keeps its current item in a field. Before each next sibling, and once
 * at the end, the AddOrDiscard methods attach that item to its parent only when it is non-empty: a
 * series needs an image and a study needs a series. parseObjects stores per-object attributes in
 * fields that parseFrames reads for every frame of that object. parse clears the document
 * reference when it finishes, so later calls on the same instance add no studies.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSeries;
import com.calretro.epvweb.shared.ERStudy;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.http.client.URL;
import com.google.gwt.xml.client.DOMException;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

public class ERParserClient 
{
	ERDocClient m_pCurrentDoc;
	ERStudy     m_pCurrentStudy;
	ERSeries    m_pCurrentSeries;
	ERImage     m_pCurrentImage;
	String      m_strServerID;
	
	/**
	 * Set by parseObjects for the current image object and copied into every image built from its
	 * frames.
	 */
	private String strObjUID;
	private String strObjFileName;
	
	private int    iWidth;
	private int    iHeight;
	private float  fRescaleIntercept; 
	private float  fRescaleSlope;
	private float  fSpacingX;
	private float  fSpacingY;

	private float  fWindow;
	private float  fLevel;
	private int    iFrameRef;
	
	public ERParserClient(ERDocClient pERDoc, final String strServerID)
	{
		m_pCurrentDoc = pERDoc;
		m_pCurrentStudy = null;
		m_pCurrentSeries = null;
		m_pCurrentImage = null;
	
		m_strServerID = strServerID;
	}

	/**
	 * Flushes the current image first, so NumImages counts it. The series joins the open study
	 * only if it holds at least one image; otherwise it is dropped. m_pCurrentSeries is cleared in
	 * both cases.
	 */
	private void AddOrDiscardCurrentSeries()
	{
		if (m_pCurrentSeries != null)
		{
			AddOrDiscardCurrentImage();
			
			if (m_pCurrentStudy != null && m_pCurrentSeries.NumImages() > 0)
			{
				m_pCurrentSeries.SetParentStudy(m_pCurrentStudy);
				m_pCurrentStudy.AddSeries(m_pCurrentSeries);
			}
		}
		
		m_pCurrentSeries = null;
	}

	/**
	 * Attaches the image only while a series is open; the field is cleared either way.
	 */
	private void AddOrDiscardCurrentImage()
	{
		if (m_pCurrentImage != null && m_pCurrentSeries != null)
		{
			m_pCurrentImage.SetParentSeries(m_pCurrentSeries);
			m_pCurrentSeries.AddImage(m_pCurrentImage);
		}
	
		m_pCurrentImage = null;
	}

	/**
	 * Flushes the open series first, so NumSeries includes it. The study reaches the document only
	 * if a document is still set and the study has at least one series.
	 */
	private void AddOrDiscardCurrentStudy()
	{
		if (m_pCurrentStudy != null)
		{
			AddOrDiscardCurrentSeries();
		
			if (m_pCurrentDoc != null && m_pCurrentStudy.NumSeries() > 0)
			{
				m_pCurrentDoc.AddStudy(m_pCurrentStudy);
			}
		}
		
		m_pCurrentStudy = null;
	}

	/**
	 * Scratch buffers overwritten for each frame; pos and orient are read only when iFrameRef is
	 * still non-negative, which means both parsed in full.
	 */
	private final float[] pos = new float[3];
	private final float[] orient = new float[6];
	private final String[] patientOrient = { "?", "?" };
	
	private void parseFrames(NodeList frames) 
	{
		for (int cFrame = 0; cFrame < frames.getLength(); cFrame++) 
		{
			// Flushes the previous frame's image; a frame skipped below leaves no image behind.
			AddOrDiscardCurrentImage();

			int iNum = -1;
			
			Node frame = frames.item(cFrame);
			int iBits = -1;

		  String sType = ((Element)frame).getAttribute ("imageType");

		  // A frame without a parsable bitDepth or frameNum is skipped entirely.
		  try{	iBits = Integer.parseInt ( ((Element)frame).getAttribute ("bitDepth") );}
		  catch( NumberFormatException nx ){continue;} 

		  try{	iNum = Integer.parseInt ( ((Element)frame).getAttribute ("frameNum") );}
		  catch( NumberFormatException nx ){continue;}
		  
		  // A reference that does not parse marks the frame as unlocated (-1).
		  try{	iFrameRef = Integer.parseInt ( ((Element)frame).getAttribute ("reference") ); }
		  catch( NumberFormatException nx ){iFrameRef = -1;}

		  {
        // Position needs exactly three semicolon-separated floats, such as "10.5;-3;22".
        // Orientation needs six: the first three become orientX and the last three orientY. Any
        // failure resets iFrameRef to -1, and the frame then gets the identity placement.
        if( iFrameRef >= 0 )
        {        
          try
          {
            String strPos = ((Element)frame).getAttribute ("position");
            if( strPos == null )
              throw new Exception();            
            
            final String[] coords = strPos.split(";");
            if (coords.length != 3)
               throw new Exception();
            for( int i = 0; i < 3; i++ )
              pos[i] = Float.parseFloat( coords[i] );                
          }
          catch( Throwable th )
          {
            iFrameRef = -1;
          }          
        
          try
          {
            String strOrient = ((Element)frame).getAttribute("orientation");
            if( strOrient == null )
              throw new Exception();
            
            final String[] coords = strOrient.split(";");
            if (coords.length != 6)
              throw new Exception();              
            
            for( int i = 0; i < 6; i++ )
              orient[i] = Float.parseFloat( coords[i] );
          }
          catch( Throwable th )
          {
            iFrameRef = -1;         
          }                
        }

        // Patient orientation needs exactly two non-empty parts: "A;B" gives {"A","B"}, while "A;"
        // or a missing attribute gives {"?","?"}.
        try
        {
          String strPatientOrient = ((Element)frame).getAttribute("patientOrientation");
          if( strPatientOrient == null )
            throw new Exception();        
          
          final String[] coords = strPatientOrient.split(";");
          if (coords.length != 2)
            throw new Exception();
              
          for( int i = 0; i < 2; i++ )
          {
            if( coords[i].isEmpty() )
              throw new Exception();
            else            
              patientOrient[i] = coords[i];
          }          
        }
        catch( Throwable th )
        {
          patientOrient[0] = "?";
          patientOrient[1] = "?";
        }

        Vector3f position, orientX, orientY;
        
        // Unlocated frames get an identity placement
        if( iFrameRef < 0 )
        {
          position = new Vector3f(0,0,0);
          orientX = new Vector3f(1,0,0);
          orientY = new Vector3f(0,1,0);                                                            
        }
        else
        {
          position = new Vector3f(pos[0], pos[1], pos[2]);
          orientX  = new Vector3f(orient[0], orient[1], orient[2]);
          orientY  = new Vector3f(orient[3], orient[4], orient[5]);                      
        }
        
        // A spacing of zero or less becomes 1.0 and flags the image as having no metrics; a
        // missing Y spacing falls back to X.
        boolean bNoMetrics = false;
        if (fSpacingX <= 0)
        {
          fSpacingX = 1.0f;
          bNoMetrics = true;
        }
        if (fSpacingY <= 0)
          fSpacingY = fSpacingX;
        
			 
			 // A frame becomes an image only if its object's width parsed and imageType is
			 // non-empty.
			 if (iWidth >= 0 && !sType.isEmpty())
			 {
				 // Non-mono images carry three channels
				 if (!sType .equals("mono"))
					iBits *= 3;
				 // Only 8, 16 or 24 total bits are accepted. Mono 16 gives 2 bytes per pixel, and
				 // an 8-bit non-mono frame becomes 24, which gives 3 bytes. A 16-bit non-mono
				 // frame becomes 48 and is dropped.
				 if ( iBits == 8 || iBits == 16 || iBits == 24 )
          {
					// Rows one and two are orientX and orientY; row three is orientX.crs(orientY).
					Matrix4x4f o = new Matrix4x4f();
          o.r1( orientX );
          o.r2( orientY );
          o.r3( orientX.crs( orientY ) );
         
          m_pCurrentImage = new ERImageGL(iNum, strObjUID , strObjFileName , 
					iWidth, iHeight, fRescaleIntercept, fRescaleSlope, 
					new Vector3f( fSpacingX, fSpacingY, 1 ), iBits / 8,
					iFrameRef, position, o , fWindow, fLevel, bNoMetrics, patientOrient );
}
			}
      }
		}
	}
	
	/**
	 * Only objects whose objectType is "image" are read. If width or height fails to parse, iWidth
	 * is set to -1 and the object's frames are skipped. Other attributes fall back to slope 1,
	 * intercept 0, spacing 1 (Y takes X), window 256 and level 128.
	 */
	private void parseObjects(NodeList objects) 
	{
		for (int cObject = 0; cObject < objects.getLength(); cObject++) 
		{
			// Flushes any image left from the previous object before reading the next one.
			AddOrDiscardCurrentImage();

			Node object = objects.item(cObject);

			if (((Element)object).getAttribute("objectType").equals("image"))
			{
				strObjUID = ((Element)object).getAttribute ("objectUID");
				strObjFileName = ((Element)object).getAttribute ("fileName");

			  try{	iWidth = Integer.parseInt ( ((Element)object).getAttribute ("imageWidth") );
					iHeight = Integer.parseInt ( ((Element)object).getAttribute ("imageHeight") ); }
			  catch( NumberFormatException nx ){iWidth = -1;continue;} 

			  try{	fRescaleSlope = Float.parseFloat ( ((Element)object).getAttribute ("rescaleSlope") ); }
			  catch( NumberFormatException nx ){fRescaleSlope = 1.0f;} 
			  try{	fRescaleIntercept = Float.parseFloat ( ((Element)object).getAttribute ("rescaleIntercept") ); }
			  catch( NumberFormatException nx ){fRescaleIntercept = 0.0f;} 
			
				try{	fSpacingX = Float.parseFloat ( ((Element)object).getAttribute ("spacingX") ); }
				catch( NumberFormatException nx ){ fSpacingX = 1f; } //1mm spacing
				
				try{	fSpacingY = Float.parseFloat ( ((Element)object).getAttribute ("spacingY") ); }
				catch( NumberFormatException nx ){ fSpacingY = fSpacingX; }
				
				try{	fWindow = Float.parseFloat ( ((Element)object).getAttribute ("windowWidth") ); }
				catch( NumberFormatException nx ){ fWindow = 256f; }
				
				try{	fLevel = Float.parseFloat ( ((Element)object).getAttribute ("windowCenter") ); }
				catch( NumberFormatException nx ){ fLevel = 128f; }
        
        NodeList frames = object.getChildNodes();

        parseFrames( frames );
      }
    }
	}
	
	/**
	 * Series with an empty serieUID are skipped along with their objects; the description is
	 * URL-decoded.
	 */
	private void parseSeries(NodeList series) 
	{
		for (int cSeries = 0; cSeries < series.getLength(); cSeries++) 
		{
			// Flushes the previous series, and its last image, into the current study.
			AddOrDiscardCurrentSeries();

			Node serie = series.item(cSeries);

			String strSeriesUID = ((Element)serie).getAttribute ("serieUID");
			String strSeriesDescription = ((Element)serie).getAttribute ("serieDesc");
			String strSeriesModality = ((Element)serie).getAttribute ("serieModality");

			if (strSeriesUID.length() > 0)
			{
				m_pCurrentSeries = new ERSeries(strSeriesUID, URL.decodeQueryString(strSeriesDescription), strSeriesModality);

				NodeList objects = serie.getChildNodes();

				this.parseObjects(objects);
			}
		}
	}
	
	private void parseStudies(NodeList studies) 
	{
		for (int cStudy = 0; cStudy < studies.getLength(); cStudy++) 
		{
			AddOrDiscardCurrentStudy();

			Node study = studies.item(cStudy);

			// Strips whitespace text nodes, so the child lists walked by parseSeries, parseObjects
			// and parseFrames hold only the nested elements.
			XMLParser.removeWhitespace(study);

			String strStudyUID = ((Element)study).getAttribute ("studyUID");
			String strPatientName = ((Element)study).getAttribute ("patientName");
			String strStudyDateTime = ((Element)study).getAttribute ("studyDate");
			String strPatientDOB = ((Element)study).getAttribute ("patientDOB");
			String strPatientAge = ((Element)study).getAttribute ("patientAge");
			String strPatientSex = ((Element)study).getAttribute ("patientSex");
			String strStudyDscr = ((Element)study).getAttribute ("studyDesc");
			String strStudyAccn = ((Element)study).getAttribute ("studyAccn");
			String strLocal = ((Element)study).getAttribute ("isLocal");
			// Only the exact string "true" marks the study as local.
			boolean bLocal = strLocal.equals("true");

			// A study with an empty studyUID is skipped together with everything under it.
			if (strStudyUID.length() > 0)
			{
				m_pCurrentStudy = new ERStudyClient(m_pCurrentDoc, strStudyUID, m_strServerID, URL.decodeQueryString(strStudyDateTime), URL.decodeQueryString(strStudyDscr), bLocal,
											URL.decodeQueryString(strPatientName), URL.decodeQueryString(strPatientDOB), URL.decodeQueryString(strPatientAge), URL.decodeQueryString(strPatientSex), URL.decodeQueryString(strStudyAccn));
				
				NodeList series = study.getChildNodes();

				this.parseSeries(series);
			}
		}
	}
	
	/**
	 * Finds study elements anywhere in the document by tag name. It returns true when parsing
	 * completes and false if a DOMException is thrown, in which case nothing more is flushed.
	 */
	public boolean parse(final String xml) 
	{
		boolean ret = false;

		try 
		{
	 		Document messageDom = XMLParser.parse(xml);
	 		NodeList studies = messageDom.getElementsByTagName("study");		 		
 		
	 		this.parseStudies(studies);

			// Flushes the last study, which no following sibling would otherwise push out.
			AddOrDiscardCurrentStudy();
			
			ret = true;
		} 
		catch (DOMException e) 
		{
		}
 	
		// Cleared on both outcomes, so this parser adds nothing more to the document afterwards.
		m_pCurrentDoc = null;
	
		return ret;
	}
	
}
