/*
 * Keeps a document's studies in insertion order, numbers each by its position, and passes priority
 * changes down to studies, series and images. InitAllImages must finish FindPIPs for every series
 * of a study before any thumbnail is built, because FindPIPs sets the localizer flag that Thumbify
 * reads to choose the larger thumbnail size.
 */
package com.calretro.epvweb.shared;

import java.util.ArrayList;

public class ERDoc
{
	String    m_strURL;
	String    m_strFullURL;
	String	  m_strStamp;
	ArrayList<ERStudy> m_vStudies = new ArrayList<ERStudy>();
	
	public ERDoc(String strFullURL)
	{
		m_strFullURL = strFullURL;
	}
	
	public void AddStudy(ERStudy pStudy)
	{
		// The ordinal is the index the study is about to take, so the first study gets 0 and
		// GetStudy(nOrdinal) returns it.
		pStudy.nOrdinal = NumStudies();
		m_vStudies.add(pStudy);
	}
	
	public int NumStudies() { return m_vStudies.size(); }
	
	public ERStudy GetStudy(int i)
	{
		if (i < 0 || i >= NumStudies())
			return null;
		return m_vStudies.get(i);
	}
		
	String GetStamp() { return m_strStamp; }
	void SetStamp(String stamp) { m_strStamp = stamp; }
	
	public boolean InitFromXML(String xml, String strServerID)
	{
		return false;
	}
	
	public void InitAllImages()
	{
		for (int i=0; i<NumStudies(); i++)
		{
			// This is a separate pass because FindPIPs can mark images in other series of the same
			// study as localizers, and that must happen before any InitThumb below.
			for (int j=0; j<GetStudy(i).NumSeries(); j++)
			{
				GetStudy(i).GetSeries(j).FindPIPs();
			}
			for (int j=0; j<GetStudy(i).NumSeries(); j++)
			{
				GetStudy(i).GetSeries(j).ReadjustImgPriorities(0);
				for (int k=0; k<GetStudy(i).GetSeries(j).NumImages(); k++)
				{
					GetStudy(i).GetSeries(j).GetImage(k).InitThumb();
					GetStudy(i).GetSeries(j).GetImage(k).ScheduleDownload();
				}
			}
		}
	}

	public String GetURL()                             { return m_strURL; }
	
	public void ReadjustImgPriorities(int nStudy, int nSeries, int nImage)  // nSeries = nImage = -1 if none
	{
		for (int i=0; i<NumStudies(); i++)
		{
		    if (i == nStudy)
		    	m_vStudies.get(i).ReadjustImgPriorities(nSeries, nImage);
			else
				m_vStudies.get(i).ReadjustImgPriorities(-1, -1);
	    }
	}
	
	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd)  // call to only make current page of selector thumbnails download
	{
	    for (int i=0; i<GetStudy(nStudy).NumSeries(); i++)
		{
		    GetStudy(nStudy).GetSeries(i).ReadjustImgPriorities(-1);
	    }
	    // The loop above sends -1 to every image, which also reaches each unfinished image's
	    // thumbnail. This loop then ranks the thumbnails of series nStart up to, but not
	    // including, nEnd, clamped to the series count; for example, nStart -2 and nEnd 10 with 4
	    // series visits series 0 to 3.
	    for (int i=Math.max(0,nStart); i<Math.min(nEnd,GetStudy(nStudy).NumSeries()); i++)
	    {
	       GetStudy(nStudy).GetSeries(i).ReadjustThumbPriorities(0);
	    }
	}
	
	public void ImageViewPriorities(int nStudy, int nSeries, int nImage)  // call to only make current page of images high priority
	{
	     GetStudy(nStudy).ReadjustImgPriorities(nSeries, nImage);
	}
}
