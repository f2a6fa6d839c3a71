/*
 * Holds a series' images in order, links back to the parent study, and sends priority distances to
 * images or their thumbnails. FindPIPs uses the frame of reference of the last image. Among all
 * series sharing it, it takes each series' representative image whose plane is far from parallel,
 * marks it as a localizer, and stores the list with the position of this series' own entry.
 */
package com.calretro.epvweb.shared;

import java.util.ArrayList;

public class ERSeries
{
	ERStudy    m_pParentStudy;
	String m_strSeriesUID;
	String     m_strSeriesModality;
	String     m_strSeriesDescription;
	ArrayList<ERImage> m_vImages = new ArrayList<ERImage>();

	public ERImage[] m_PIPs; // localizer images of the series sharing this series' frame of reference
	public int m_nPIP; // index in m_PIPs, which might not be the series index!
	public int nOrdinal;

	public ERSeries(String UID, String desc, String mod)
	{
		m_strSeriesUID = UID;
		m_strSeriesDescription = desc;
		m_strSeriesModality = mod;
	    m_pParentStudy = null;
	}

	public int NumImages() { return m_vImages.size(); }

	public ERImage GetImage(int i)
	{
		if (i < 0 || i >= NumImages())
			return null;
		return m_vImages.get(i);
	}

	/**
	 * Needs at least one image, and InitThumb must have run on it.
	 */
	public ERImage GetThumbnail() { return GetImage(0).GetThumbnail(); } 

	public ERStudy GetParentStudy() { return m_pParentStudy; }
	public void SetParentStudy(ERStudy pStdy) { m_pParentStudy = pStdy; }
	public String GetSeriesUID() { return m_strSeriesUID; }
	public String GetSeriesDescription() { return m_strSeriesDescription; }
	public String GetSeriesModality() { return m_strSeriesModality; }

	public void AddImage(ERImage pImage)
	{
		pImage.nOrdinal = NumImages();
		m_vImages.add(pImage);
	}

	ERSeries GetNextSeries()
	{
		if (m_pParentStudy != null && nOrdinal < m_pParentStudy.NumSeries()-1)
			return m_pParentStudy.GetSeries(nOrdinal+1);
		return null;
	}
	ERSeries GetPrevSeries()
	{
		if (m_pParentStudy != null && nOrdinal > 0)
			return m_pParentStudy.GetSeries(nOrdinal-1);
		return null;
	}

	public void ReadjustImgPriorities(int nImage)
	{
		// A negative nImage sends -1 to every image. Otherwise each image gets its distance
		// |i-nImage|; for example, nImage 3 gives image 0 a distance of 3.
		for (int i=0; i<NumImages(); i++)
		{
			if (nImage < 0)
			{  // negative distance: not in view
				m_vImages.get(i).ModifyPriority(-1); 
			}
		    else
				m_vImages.get(i).ModifyPriority(Math.abs(i-nImage));
		}
	}

	public void ReadjustThumbPriorities(int nImage)
	{
		for (int i=0; i<NumImages(); i++)
		{
			if (nImage < 0)
			{  // negative distance: not in view
				// Every image must already have a thumbnail from InitThumb.
				m_vImages.get(i).GetThumbnail().ModifyPriority(-1);
			}
		    else
				m_vImages.get(i).GetThumbnail().ModifyPriority(Math.abs(i-nImage));
		}
	}

	public void FindPIPs()
	{
		m_nPIP = -1;
		m_PIPs = null;
		int iFrameRef = GetImage(NumImages()-1).GetFrameRef();
		if (iFrameRef < 0) return;
		int nSeries = GetParentStudy().GetNumSeriesInFrameRef(iFrameRef);
		// Fewer than two series in the frame leaves m_PIPs null and m_nPIP at -1.
		if (nSeries < 2) return;
		ERImage[] PIPs = new ERImage[nSeries];
		m_nPIP = 0;
		int idx = 0, ownPilot = -1, i;
	
		for (i=0; i<nSeries; i++)
		{
			boolean seriesPilot = false;
			ERImage candidate;
			if (GetParentStudy().GetSeriesInFrameRef(iFrameRef,i).nOrdinal == nOrdinal)
			{
				seriesPilot = true;
				candidate = GetParentStudy().GetSeriesInFrameRef(iFrameRef,i).GetImage(0);
			}
			else
			{
				int imagesInCandidateSeries = 
					GetParentStudy().GetSeriesInFrameRef(iFrameRef,i).NumImages();
				candidate = 
					GetParentStudy().GetSeriesInFrameRef(iFrameRef,i).GetImage(imagesInCandidateSeries/2);
			}
			// own series contributes its first image, other series their middle image
			float orthogonality = 
				candidate.GetUntransformedNormal().dot(GetImage(NumImages()-1).GetUntransformedNormal());
			// An absolute dot product under 0.75 means the planes differ by more than about 41
			// degrees, in either direction.
			if (Math.abs(orthogonality) < 0.75f)
			{  // not close to parallel
				if (candidate.GetParentSeries().nOrdinal == nOrdinal)
					m_nPIP = idx;
				candidate.m_bIsLocalizer = true;
				PIPs[idx] = candidate;
				if (seriesPilot)
					ownPilot = idx;
				idx++;
			}
		}
		// The list is trimmed to the accepted candidates and may have length zero. m_nPIP stays 0
		// unless this series' own first image qualified.
		m_PIPs = new ERImage[idx];
		for (i=0; i<idx; i++)
			m_PIPs[i] = PIPs[i];
		if (ownPilot >= 0)
			m_nPIP = ownPilot;
	 }

}
