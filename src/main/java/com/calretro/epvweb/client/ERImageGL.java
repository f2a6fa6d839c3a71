/*
 * Holds one WebGL-backed image: the constructor fills four three-slot direction-letter arrays for
 * the image's top, left, bottom and right edges, and CreateTextureForBlock turns a block's
 * downloaded bytes into a GL texture. The ERImage base supplies the block descriptors, texture
 * handles and download bookkeeping used here. factory builds instances with both codes unknown, so
 * when the frame reference is not negative the constructor derives the letters from the
 * orientation matrix. Block data that arrives as base64 text is decoded once, in place, before
 * upload. BlockDownloaded advances the counter that GetCompletionCurrent reports and triggers
 * DownloadComplete when nothing remains.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

public class ERImageGL extends ERImage {
	public ERImageGL(  int n, String sUID, String sFN, int w,int h,float ri,float rs,Vector3f res,int nBytes, int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics,String[] patientOrientation)
  {
		super(EPVWeb.tm,n,  sUID, sFN, w,h,ri,rs,res,nBytes,iFrameRef, pos,  orient,  win,  lev,  bNoMetrics);
		
		// Up to three letters of the first supplied code fill the right-edge array, and each
		// left-edge letter is its opposite; for example "LP" gives R={'L','P','\0'} and
		// L={'R','A','\0'}. Slots past the supplied string keep their initial values.
		for (int i=0; i<Math.min(3, patientOrientation[0].length()); i++) {
			patientOrientR[i]= patientOrientation[0].charAt(i);
			patientOrientL[i]= InvPatientOrientationCode(patientOrientR[i]);
		}
		for (int i=0; i<Math.min(3, patientOrientation[1].length()); i++) {
			patientOrientB[i]= patientOrientation[1].charAt(i);
			patientOrientT[i]= InvPatientOrientationCode(patientOrientB[i]);
		}
		// A top letter of '?' means no usable code was supplied, since a '?' bottom letter inverts
		// to '?'. In that case, when the frame reference is not negative, the letters are computed
		// from orient.r1() and orient.r2() instead.
		if (GetFrameRef()>=0 && patientOrientT[0]=='?') {
			GetPatientOrientationCode(orient.r1(),patientOrientR);
			GetPatientOrientationCode(orient.r2(),patientOrientB);
			// Inverting all three slots leaves a terminator in place, because
			// InvPatientOrientationCode maps '\0' to '\0'.
			for (int i=0;i<3; i++) {
				patientOrientT[i]= InvPatientOrientationCode(patientOrientB[i]);
				patientOrientL[i]= InvPatientOrientationCode(patientOrientR[i]);
			}
		}
  }

	@Override
	public ERImage factory(int n, String sUID, String sFN, int w,int h,float ri,float rs,Vector3f res,int nBytes, int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics)
	{
		// Setting both codes to "?" leaves the top letter as '?', which makes the constructor
		// derive orientation from the matrix.
		String[] orientDUD={"?","?"};
		return(new ERImageGL(  n,sUID, sFN, w,h,ri,rs,res,nBytes,iFrameRef,pos,orient,win,lev,bNoMetrics,orientDUD));
	}

	/**
	 * Views the buffer as 16-bit values; the buffer's byte length must be even or the JavaScript
	 * constructor throws.
	 */
	private static native Uint16Array createUint16ArrayImpl(ArrayBuffer buf) /*-{
		return new Uint16Array(buf);
	}-*/;


	/**
	 * atob yields one character per decoded byte, so each char code (0-255) is stored into a byte
	 * array whose underlying buffer is returned.
	 */
	private static native ArrayBuffer decodeBase64Impl(String base64) /*-{
		var s = $wnd.atob(base64);
		var a = new Uint8Array(s.length);
		for (var i = 0; i < s.length; i++)
			a[i] = s.charCodeAt(i);
		return a.buffer;
	}-*/;

	private static native Uint8Array createUint8ArrayImpl(ArrayBuffer buf) /*-{
		return new Uint8Array(buf);
	}-*/;

	/**
	 * Builds a byte array as long as the buffer in which bytes 2k and 2k+1 both take 16-bit value
	 * k, cut to its low byte by the Uint8Array store; for example u[0]=0x0305 gives
	 * x[0]=x[1]=0x05.
	 */
	private static native Uint8Array createIE11Array16Impl(ArrayBuffer buf) /*-{
	  var u = new Uint16Array(buf);
	  var x = new Uint8Array( buf.byteLength); 
	  x.forEach(function(val,idx) {
		x[idx]=u[idx>>>1];
	  });
    return x;
  	}-*/;


	/**
	 * Performs the same expansion as createIE11Array16Impl: each 16-bit value, cut to its low
	 * byte, fills two consecutive output bytes.
	 */
	private static native Uint8Array createIE11Array8Impl(ArrayBuffer buf) /*-{
	  var u = new Uint16Array(buf);
	  var x = new Uint8Array( buf.byteLength); 
	  x.forEach(function(val,idx) {
		x[idx]=u[idx>>>1];
	  });
    return x;
  	}-*/;


	@Override
	public void CreateTextureForBlock(int cBlock)
  {
  	// If there is no GL context or the block has no data, no texture is created and
  	// m_pTextureHandle keeps whatever it already held.
  	if (EPVWeb.glContext == null) return;
  	if (m_pBlockDescriptor[cBlock].pData == null) return;
  	if (m_pBlockDescriptor[cBlock].pData2 == 1) { // streamed blocks arrive as base64
  		// Decoding replaces the string with an ArrayBuffer and clears the flag, so a repeat call
  		// uploads that buffer rather than decoding it again.
  		m_pBlockDescriptor[cBlock].pData = decodeBase64Impl((String) m_pBlockDescriptor[cBlock].pData);
  		m_pBlockDescriptor[cBlock].pData2 = 0;
  	}
	// The lock and unlock calls bracket all GL work on this texture; both are empty here.
	GLMutexLock();
    int t_width=(int) m_pBlockDescriptor[cBlock].texture_size.x;
    int t_height=(int) m_pBlockDescriptor[cBlock].texture_size.y;
  	
    // The new texture is bound on unit 0, so the texParameteri and texImage2D calls that follow
    // apply to it.
    m_pTextureHandle[cBlock] = EPVWeb.glContext.createTexture();
    EPVWeb.glContext.activeTexture(WebGLRenderingContext.TEXTURE0);
    EPVWeb.glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, (WebGLTexture) m_pTextureHandle[cBlock]);


    // wrapping direction for s,t
    EPVWeb.glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_S,
            WebGLRenderingContext.MIRRORED_REPEAT);
    EPVWeb.glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_WRAP_T,
            WebGLRenderingContext.MIRRORED_REPEAT);

    // filtering for minify and magnify conditions
    EPVWeb.glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER,
            WebGLRenderingContext.LINEAR);
    EPVWeb.glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER,
            WebGLRenderingContext.LINEAR);

    // One byte per voxel is uploaded as a single-channel ALPHA texture of t_width x t_height
    // bytes.
    if (m_nBytesPerVoxel==1) {
      	if (EPVWeb.isIE11()) {
        }
      	EPVWeb.glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D,0, 
      			                WebGLRenderingContext.ALPHA, t_width, t_height,0,
			                WebGLRenderingContext.ALPHA, WebGLRenderingContext.UNSIGNED_BYTE,
			                createUint8ArrayImpl((ArrayBuffer) m_pBlockDescriptor[cBlock].pData));
    }
    
    // Two bytes per voxel are uploaded as one RGBA 4-4-4-4 texel per 16-bit value, so the buffer
    // must hold t_width*t_height 16-bit values.
    if (m_nBytesPerVoxel==2) {
    	if (EPVWeb.isIE11()) {
    	}
    	EPVWeb.glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, 
    				WebGLRenderingContext.RGBA, t_width, t_height,0,
    				WebGLRenderingContext.RGBA, WebGLRenderingContext.UNSIGNED_SHORT_4_4_4_4 , 
    				createUint16ArrayImpl((ArrayBuffer) m_pBlockDescriptor[cBlock].pData));
    }

    // Three bytes per voxel are uploaded as RGB bytes. With any other m_nBytesPerVoxel the texture
    // is created and configured but gets no image.
    if (m_nBytesPerVoxel==3) {
            EPVWeb.glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, 
	                WebGLRenderingContext.RGB, t_width, t_height,0,
	                WebGLRenderingContext.RGB, WebGLRenderingContext.UNSIGNED_BYTE, 
	                createUint8ArrayImpl((ArrayBuffer) m_pBlockDescriptor[cBlock].pData));
    }
	GLMutexUnlock();
  }
  
  @Override
  public void DiscardTextureForBlock(int i)
  {
  // Only the GL object is released; the handle is still stored in m_pTextureHandle.
  EPVWeb.glContext.deleteTexture((WebGLTexture) m_pTextureHandle[i]);
  }
  
  private void GLMutexUnlock() {
	// nothing to do here for GWTGL
}

private void GLMutexLock() {
	// nothing to do here for GWTGL
}


	/**
	 * A download operation has been scheduled. This does nothing in the single threaded client.
	 */
	@Override
	public void ScheduleDownload() {
	  	// do nothing
	}
	
	/**
	 * Schedule a download operation, rather than allowing it to occur immediately.
	 *  
	 * @param sch the scheduler
	 */
	public void ScheduleDownload(ERSchedulerST sch)
	{
		// The task is built with the negated m_nPriority and kept in m_pDownloadTask before it is
		// queued on the given scheduler.
		m_pDownloadTask = new ERImageDownloadTask(this, -m_nPriority);
		sch.AddTask(m_pDownloadTask);
	}


	/**
	 * Number of blocks that have been downloaded so far.
	 * @return the number of downloaded blocks
	 */
	@Override
	public int GetCompletionCurrent()
	{
		// Each BlockDownloaded call increments this count, so a block reported twice is counted
		// twice.
		return nScheduledBlock;
	}

	/**
	 * Number of blocks in this object.
	 * @return the total number of blocks
	 */
	@Override
	public int GetCompletionTotal()
	{
		return nBlocks;
	}

  public void BlockDownloaded(int nBlock)
  {
    // The block's byte size is added to the processed total and its status is set to 2 before the
    // count rises. DownloadComplete then runs from the call that finds MoreToDownload false.
    IncProcessed(m_pBlockDescriptor[nBlock].GetDataSizeInBytes());
    m_pBlockDescriptor[nBlock].status=2;
    nScheduledBlock++;
    if (!MoreToDownload())
      DownloadComplete();
  }
  
  /**
   * A vector component whose magnitude does not exceed this value adds no letter to a derived
   * orientation code.
   */
  static float ANNOT_ORIENT_THRESHOLD=0.087F;
  
	/**
	 * Holds the direction letters for the top, left, bottom and right edges, up to three each and
	 * '\0'-terminated when shorter. A '?' in the first slot means the direction is unknown.
	 */
	char patientOrientT[]={'?','\0','\0'};
	char patientOrientL[]={'?','\0','\0'};
	char patientOrientB[]={'?','\0','\0'};
	char patientOrientR[]={'?','\0','\0'};

	/**
	 * Writes one letter per component in descending order of magnitude, skipping any component not
	 * above ANNOT_ORIENT_THRESHOLD: x gives L or R, y gives P or A, and z gives H or F, chosen by
	 * sign. For (0.9, -0.3, 0.05), x leads with 'L', y adds 'A', z is skipped, and a '\0' follows,
	 * giving "LA". When magnitudes tie, x wins over y and y over z. If no component passes the
	 * threshold, the result is "?".
	 */
	void GetPatientOrientationCode(Vector3f dImageOrientation, char[] pPatientOrientation)
	{
	      float dAbs0=Math.abs(dImageOrientation.x);
	      float dAbs1=Math.abs(dImageOrientation.y);
	      float dAbs2=Math.abs(dImageOrientation.z);
	
	      int i = 0;
	
	      if ((dAbs0 > ANNOT_ORIENT_THRESHOLD) && (dAbs0 >= dAbs1) && (dAbs0 >= dAbs2)) {
	
	            pPatientOrientation[i++] = (dImageOrientation.x > 0) ? 'L' : 'R';
	            if (dAbs1 >= dAbs2) {
	                  if (dAbs1 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.y > 0) ? 'P' : 'A';
	                  if (dAbs2 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.z > 0) ? 'H' : 'F';
	            } else {
	                  if (dAbs2 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.z > 0) ? 'H' : 'F';
	                  if (dAbs1 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.y > 0) ? 'P' : 'A';
	            }
	      } else if ((dAbs1 > ANNOT_ORIENT_THRESHOLD) && (dAbs1 >= dAbs0) && (dAbs1 >= dAbs2)) {
	            pPatientOrientation[i++] = (dImageOrientation.y > 0) ? 'P' : 'A';
	            if (dAbs0 >= dAbs2) {
	                  if (dAbs0 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.x > 0) ? 'L' : 'R';
	                  if (dAbs2 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.z > 0) ? 'H' : 'F';
	            } else {
	                  if (dAbs2 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.z > 0) ? 'H' : 'F';
	                  if (dAbs0 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.x > 0) ? 'L' : 'R';
	            }
	      } else if ((dAbs2 > ANNOT_ORIENT_THRESHOLD) && (dAbs2 >= dAbs0) && (dAbs2 >= dAbs1)) {
	            pPatientOrientation[i++] = (dImageOrientation.z > 0) ? 'H' : 'F';
	            if (dAbs0 >= dAbs1) {
	                  if (dAbs0 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.x > 0) ? 'L' : 'R';
	                  if (dAbs1 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.y > 0) ? 'P' : 'A';
	            } else {
	                  if (dAbs1 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.y > 0) ? 'P' : 'A';
	                  if (dAbs0 > ANNOT_ORIENT_THRESHOLD) pPatientOrientation[i++] = (dImageOrientation.x > 0) ? 'L' : 'R';
	            }
	      } else {
	            pPatientOrientation[i++] = '?';
	      }
	
	      // an oblique orientation may already fill the whole array
	      if (i < pPatientOrientation.length) pPatientOrientation[i++] = '\0';
	}

	/**
	 * Returns the opposite direction letter. '?' maps to itself, and any other character,
	 * including '\0', maps to '\0'.
	 */
	char InvPatientOrientationCode(char orientationCode)
	{
	  
	  switch (orientationCode) {
	     case 'L': return 'R';
	     case 'R': return 'L';
	     case 'P': return 'A';
	     case 'A': return 'P';
	     case 'H': return 'F';
	     case 'F': return 'H';
	     case '?': return '?';
	  }
	  return '\0';
	}


}
