/*
 * Represents one image frame as a volume with a download state, a priority and a lazily built
 * thumbnail copy. Thumbify makes a smaller image that keeps the aspect ratio and physical extent.
 * ModifyPriority turns distance from the focused image into a priority and hands it, negated, to
 * the download task. FindNextToDownload picks texture blocks in square rings around a center that
 * CameraLookingFrom sets from the camera position. GetNextBlockToDownload caps the number of picks
 * at GetNumBlocks.
 */
package com.calretro.epvweb.shared;

public class ERImage extends JVolume
{
	public enum EImgStatus
	{
		READY,
	 	THUMB_READY,
	 	DOWNLOADING,
		THUMB_DOWNLOADING,
		DECOMPRESSING,
		THUMB_DECOMPRESSING,
		FAILED_DOWNLOAD,
		FAILED_DECOMPRESSION,
		STOPPED;
	}

	/**
	 * A full image starts as DOWNLOADING and a thumbnail is switched to THUMB_DOWNLOADING; IsThumb
	 * and AssembleFrameRequest depend on this difference.
	 */
	EImgStatus m_DownloadStatus;

	int m_iFrameNum;
	ERSeries m_pParentSeries;
	String m_strObjUID;
	String m_strObjFileName;
	public boolean m_bIsLocalizer = false;
	int m_nNeedBytes; // needed for display of completion percentage
	protected int m_nPriority;
	int m_nProcessed; // number of bytes completed and downloaded
	float m_fDownloadRate; // bytes/sec
	float m_fDefaultWindow;
	float m_fDefaultLevel;
	public int nOrdinal;
	ERImage m_spThumbnail = null;
	int m_iFrameRef;
	public boolean m_bNoMetrics;
	public ERImage(
    		JTextureManager _tm, int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res, int nBytes, int iFrameRef,
			Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics)
	{
		// The maximum value is 65535 for 2 bytes per voxel and 255 for anything else.
		super(_tm, nBytes, w, h, 1, 1, res, orient, pos, 0, (nBytes==2) ? 65535 : 255, ri, rs, 0, 0, true);
		m_iFrameNum = n;
	    m_strObjUID = sUID;
	    m_strObjFileName = sFN;
	    m_iFrameRef = iFrameRef;
	    m_bNoMetrics = bNoMetrics;
	    m_fDefaultWindow = win;
	    m_fDefaultLevel = lev;
	    m_pParentSeries = null;
	    m_DownloadStatus = EImgStatus.DOWNLOADING;
	    m_nProcessed = 0;
	    m_nPriority = ER_PRI_IMG_DOWN_BASE;
	    m_fDownloadRate = 0.0f;
	    // For example, 512x512 at 2 bytes per voxel needs 524288 bytes.
	    m_nNeedBytes = w * h * nBytes;
	}

	boolean NeedHighResThumb()
	{
		return ((nOrdinal == 0) || m_bIsLocalizer);
	}

	public void InitThumb()
	{
	   // The image's ordinal is used as the distance, so the thumbnail of image 0 gets visible
	   // priority (500+500) and the thumbnail of image 1 gets 500+170.
	   m_spThumbnail = Thumbify();
	   m_spThumbnail.ModifyPriority(nOrdinal);
	   m_spThumbnail.ScheduleDownload();
	}

	public ERImage factory(int n, String sUID, String sFN, int w, int h, float ri, float rs, Vector3f res,
						   int nBytes, int iFrameRef, Vector3f pos, Matrix4x4f orient, float win, float lev, boolean bNoMetrics)
	{
		return new ERImage(TM, n, sUID, sFN, w, h, ri, rs, res, nBytes, iFrameRef, pos, orient, win, lev, bNoMetrics);
	}

	public ERImage GetThumbnail()  { return m_spThumbnail; }
	public int GetFrameRef()  { return m_iFrameRef; }

	public int GetPriority() { return m_nPriority; }

	public ERImage Thumbify() // will extract a ready to download thumbnail
	{
		int w = 128;
		int h = 128;
		// The longer side becomes 128 and the shorter side is scaled by integer division; for
		// example, 512x256 gives 128x64, or 256x128 when NeedHighResThumb holds.
		if (sizeX > sizeY)
	        h = 128*sizeY/sizeX;
		else if (sizeY > sizeX)
			w = 128*sizeX/sizeY;
		if (NeedHighResThumb())
		{
			w *= 2;
			h *= 2;
		}
		// Spacing grows by the shrink factor so the physical size is unchanged; for example, 0.5
		// spacing over 512 pixels at width 128 gives 2.0.
		float sx = resolution.x*sizeX/w;
		float sy = resolution.y*sizeY/h;

		ERImage pThumb = factory(m_iFrameNum, m_strObjUID, m_strObjFileName, w, h, rescaleIntercept, rescaleSlope,
	          new Vector3f(sx, sy, 1.0f), m_nBytesPerVoxel, m_iFrameRef, position, orientation, m_fDefaultWindow, m_fDefaultLevel,
	          m_bNoMetrics);
		pThumb.SetParentSeries(GetParentSeries());
		pThumb.m_nPriority = ER_PRI_THN_DOWN_BASE;
		pThumb.m_DownloadStatus = EImgStatus.THUMB_DOWNLOADING;
		pThumb.nOrdinal = nOrdinal;
		pThumb.m_bIsLocalizer = m_bIsLocalizer;
		return pThumb;
	}
	String GetObjectUID()                  { return m_strObjUID; }
	public void SetParentSeries(ERSeries pSer)    { m_pParentSeries = pSer; }

	public ERSeries GetParentSeries() { return m_pParentSeries; }
	public ERImage GetNextImage()
	{
		if (m_pParentSeries != null && nOrdinal < m_pParentSeries.NumImages()-1)
			return m_pParentSeries.GetImage(nOrdinal+1);
		return null;
	}
	public ERImage GetPrevImage()
	{
		if (m_pParentSeries != null && nOrdinal > 0)
			return m_pParentSeries.GetImage(nOrdinal-1);
		return null;
	}

	public boolean IsSpatiallyCorelated(ERImage pImg)  // true if same resolution, slices are parallel
	{
		// A dot product of at least 0.95 between normals means about 18 degrees or less.
		// Opposite-facing normals give a negative dot and fail.
		if ((sizeX != pImg.sizeX) || (sizeY != pImg.sizeY) ||
			(resolution.x != pImg.resolution.x) ||
			(resolution.y != pImg.resolution.y) ||
			(m_iFrameRef != pImg.m_iFrameRef) ||
			(GetUntransformedNormal().dot(pImg.GetUntransformedNormal()) < 0.95f))
			return false;
		return true;
	}

	public boolean IsProbablyMonochrome1()
	{
		return (m_fDefaultWindow < 0) && rescaleSlope < 0;
	}

	public float GetDefaultWLWindow() { return  m_fDefaultWindow; }
	public float GetDefaultWLLevel() { return  m_fDefaultLevel; }

	public boolean IsDownloaded()    { return (m_DownloadStatus == EImgStatus.READY || m_DownloadStatus == EImgStatus.THUMB_READY); }

	public boolean IsDecompressing()
	{
		return (m_DownloadStatus == EImgStatus.DECOMPRESSING ||
				m_DownloadStatus == EImgStatus.THUMB_DECOMPRESSING);
	}

	public boolean IsThumb()
	{
		return (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING ||
				m_DownloadStatus == EImgStatus.THUMB_READY ||
				m_DownloadStatus == EImgStatus.THUMB_DECOMPRESSING);
	}

	public boolean NothingYet()
	{
		return !IsDownloaded() && !m_spThumbnail.IsDownloaded();
	}

	int IsFailed() { return (m_DownloadStatus == EImgStatus.FAILED_DECOMPRESSION) ? 2 :
							(m_DownloadStatus == EImgStatus.FAILED_DOWNLOAD) ? 1 : 0; }

	public String AssembleFrameRequest()
	{
		// Needs both a parent series and a parent study. The result has the form
		// studyUID/fileName_frame, an optional thumbnail suffix, then .raw. The suffix names the
		// 256 or 128 box even when the real thumbnail is narrower.
		String request =  GetParentSeries().GetParentStudy().GetStudyUID()+"/"+m_strObjFileName+"_"+Integer.toString(m_iFrameNum);
		if (IsThumb())
		{
			if (NeedHighResThumb())
				request += ".256x256t";
			else		
				request += ".128x128t";
		}
		request += ".raw";
		return request;
	}

	public void ScheduleDownload()
	{
	}

	public int GetCompletionCurrent() { return m_nProcessed; }
	public int GetCompletionTotal() { return m_nNeedBytes; }
	public float GetCompletionRate() { return m_fDownloadRate; }

	public void ModifyPriority(int nDistance)
	{
		// Finished images keep their priority and do not forward the change to their thumbnail.
		if (IsDownloaded())
			return;
	// when nDistance < 0, that means its invisible but to be downloaded eagerly
		if (m_spThumbnail != null)
			m_spThumbnail.ModifyPriority(nDistance);

		int nPrImageRead = 0, nPriorMod = 0;

		// Distance 0 gives 500. A distance d > 0 gives 50 + round(480/(d+3)), so d=1 gives 170,
		// d=5 gives 110, and large d approaches 50. A negative distance adds nothing.
		if (nDistance == 0)
			nPrImageRead = PRIORMOD_READ_IMG_VISIBLE;
		else if (nDistance > 0)
		{
			nPriorMod = (int)(1.0*PRIORMOD_NEIGHBOUR_FACTOR*PRIORMOD_NEIGHBOUR_LEVEL /(nDistance+PRIORMOD_NEIGHBOUR_FACTOR-1) + 0.5);
			nPrImageRead = PRIORMOD_READ_IMG_OPENED + nPriorMod;
		}
		int nBasePriority = ER_PRI_IMG_DOWN_BASE;
		if (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING)
		{
			nBasePriority = ER_PRI_THN_DOWN_BASE;
			// Uses the d=1 formula, so this thumbnail reaches 500+170 even while out of view.
			if (nDistance < 0 && nOrdinal == 0)
			{// make the first of all selector images eager so it will complete quick, 
			// otherwise we get image names without images
				nPriorMod = (int)(1.0*PRIORMOD_NEIGHBOUR_FACTOR*PRIORMOD_NEIGHBOUR_LEVEL /(1+PRIORMOD_NEIGHBOUR_FACTOR-1) + 0.5);
				nPrImageRead = PRIORMOD_READ_IMG_OPENED + nPriorMod;
			}
		}
		int nPriorityNew = nBasePriority+ nPrImageRead;
		if (m_nPriority != nPriorityNew)
		{
			m_nPriority = nPriorityNew;
			if (m_pDownloadTask != null)
				m_pDownloadTask.SetPriority(-m_nPriority); // we want high priorities to show up first		
		}
	}

	/**
	 * At the same modifier, thumbnails outrank images; a visible image (250+500) still beats a
	 * thumbnail that is out of view (500).
	 */
	static int ER_PRI_IMG_DOWN_BASE  = 250;
	static int ER_PRI_THN_DOWN_BASE = 500;

	static int PRIORMOD_READ_NULL = 0;  

	static int PRIORMOD_READ_THN_DESELECTED = 0;
	static int PRIORMOD_READ_THN_SELECTED   = 10;
	static int PRIORMOD_READ_THN_MAINSEL = 20;

	static int PRIORMOD_READ_OUTOFPANEL = 0;
	static int PRIORMOD_READ_INTHEPANEL = 2;
	static int PRIORMOD_READ_THUMBNAIL = 0;
	static int PRIORMOD_READ_MAINTHUMB = 5; 

// we want eager viewing on neighbouring images of the central one;
// let constant NL be PRIORMOD_NEIGHBOUR_LEVEL, and NC be PRIORMOD_NEIGHBOUR_FACTOR,
//    then for dist>0 the modifier is OPENED + NC*NL/(dist+NC-1), for dist==0 it is VISIBLE, for dist<0 it is CLOSED
	static int PRIORMOD_READ_IMG_CLOSED = 0;     // shift up/down image downloads depending on distance from selected
	static int PRIORMOD_READ_IMG_OPENED = 50; 
	static int PRIORMOD_READ_IMG_VISIBLE = 500;
	static int PRIORMOD_NEIGHBOUR_FACTOR = 4;  // continuous descent for far neighbours to the maxima
	static int PRIORMOD_NEIGHBOUR_LEVEL = 120;

	protected ERSchedulable m_pDownloadTask;
	protected int nScheduledBlock = 0;
	/**
	 * nLayer -1 means no center is set yet; FindNextToDownload then centers on the middle of the
	 * block grid.
	 */
	int nCenterX, nCenterY, nLayer = -1;	 
	public void CameraLookingFrom(Vector3f camPos)
	{
		Vector3f voxPos = WorldSpaceToVoxelSpace(camPos);
		// The cast applies before the division, so the block index is the truncated voxel
		// coordinate divided by BLOCK_SIZE. A new center resets the ring search to layer 0.
		int nNewCenterX = (int)voxPos.x/BLOCK_SIZE;
		int nNewCenterY = (int)voxPos.y/BLOCK_SIZE;
		if (nNewCenterX != nCenterX || nNewCenterY != nCenterY)
		{
			nCenterX = nNewCenterX;
			nCenterY = nNewCenterY;
			nLayer = 0;
		}
	}	
	JTextureBlock FindNextToDownload()
	{
		JTextureBlock tb = null;
		if (nLayer < 0)
		{
			nLayer = 0;
			nCenterX = blockcols/2;
			nCenterY = blockrows/2;
		}
		// Layer 0 checks only the center block. Layer n then scans the ring of side 2n+1: the full
		// top and bottom rows, then the left and right columns without their corners. Blocks
		// outside the grid are skipped by the null check.
		if (nLayer == 0)
		{
			nLayer = 1;
			tb = BlockAt(nCenterX, nCenterY);
			if (tb!=null && tb.IsWaiting())
				return tb;
		}
		int x, y, i;
		int max = Math.max(blockcols, blockrows);
		// nLayer keeps its value between calls, so each search resumes at the ring where the last
		// block was found, up to max(blockcols, blockrows).
		while (nLayer < max)
		{
			x = nCenterX - nLayer;
			y = nCenterY - nLayer;
			for (i=0; i<2*nLayer+1; i++)
			{
				tb = BlockAt(x+i, y);
				if (tb!=null && tb.IsWaiting())
					return tb;
				tb = BlockAt(x+i, y+2*nLayer);
				if (tb!=null && tb.IsWaiting())
					return tb;
			}
			for (i=1; i<2*nLayer; i++)
			{
				tb = BlockAt(x, y+i);
				if (tb!=null && tb.IsWaiting())
					return tb;
				tb = BlockAt(x+2*nLayer, y+i);
				if (tb!=null && tb.IsWaiting())
					return tb;
			}
			nLayer++;
		}
		return null;
	 }	
	public JTextureBlock GetNextBlockToDownload()
    {
	   JTextureBlock ret = null;
	   if (MoreToDownload())
	   {
		   ret = FindNextToDownload();
		   // The count goes up on every call made while blocks remain, so after GetNumBlocks calls
		   // this returns null without searching.
		   nScheduledBlock++;
	   }
	   return ret;
    }
	public boolean MoreToDownload()
    {
	   return nScheduledBlock < GetNumBlocks();
    }

	public void DownloadComplete() 
	{
		// Only the two downloading states change. The first if produces READY, which the second if
		// does not match.
		if (m_DownloadStatus == EImgStatus.DOWNLOADING)
			m_DownloadStatus = EImgStatus.READY;
		if (m_DownloadStatus == EImgStatus.THUMB_DOWNLOADING)
			m_DownloadStatus = EImgStatus.THUMB_READY;
	}

	public void IncProcessed(int nBytes) { m_nProcessed += nBytes; }
	
}
