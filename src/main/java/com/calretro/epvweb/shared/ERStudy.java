/*
 * Groups the series of one study in insertion order, with the study's identifying strings. Index
 * lookups return null when out of range. The frame-of-reference queries count or pick series by
 * the frame reference of each series' last image.
 */
package com.calretro.epvweb.shared;

import java.util.ArrayList;

public class ERStudy
{
	ERDoc m_pDoc;
	String m_strStudyUID;
	String m_strServerID;
	String m_strPatientName;
	String m_strStudyDateTime;
	boolean m_bLocal;
	ArrayList<ERSeries> m_vSeries = new ArrayList<ERSeries>();
	public int nOrdinal;

	public ERStudy(ERDoc doc, String UID, String serverID, String patientName, String dateTime, boolean bLocal)
	{
		m_pDoc = doc;
		m_strStudyUID = UID;
		m_strServerID = serverID;
		m_strPatientName = patientName;
		m_strStudyDateTime = dateTime;
		m_bLocal = bLocal;
	}

	public String GetStudyUID() { return m_strStudyUID; }
	public String GetPatientName() { return m_strPatientName; }
	public String GetStudyDateTime() { return m_strStudyDateTime; }

	public int NumSeries() { return m_vSeries.size(); }

	public ERSeries GetSeries(int i)
	{
		if (i < 0 || i >= NumSeries())
			return null;
		return m_vSeries.get(i);
	}

	public void AddSeries(ERSeries pSeries)
	{
		// nOrdinal is set before add, so it equals the list index: the first series gets 0.
		pSeries.nOrdinal = NumSeries();
		m_vSeries.add(pSeries);
	}

	public int GetSeriesIndexFromUID(String UID)
	{
		// Linear search: with duplicate UIDs the first one wins, and no match gives -1.
		for (int i=0; i<NumSeries(); i++)
			if (GetSeries(i).GetSeriesUID().equals(UID))
				return i;
		return -1;
	}

	public void ReadjustImgPriorities(int nSeries, int nImage)  // nSeries = nImage = -1 if none
	{
		for (int i=0; i<NumSeries(); i++)
			GetSeries(i).ReadjustImgPriorities(i == nSeries ? nImage : -1);
	}

	// a series belongs to the frame of reference of its last image
	public int GetNumSeriesInFrameRef(int iFrameRef)
	{
		int n = 0;
		for (int i=0; i<NumSeries(); i++)
			if (GetSeries(i).GetImage(GetSeries(i).NumImages()-1).GetFrameRef() == iFrameRef)
				n++;
		return n;
	}

	public ERSeries GetSeriesInFrameRef(int iFrameRef, int n)
	{
		for (int i=0; i<NumSeries(); i++)
			if (GetSeries(i).GetImage(GetSeries(i).NumImages()-1).GetFrameRef() == iFrameRef && n-- == 0)
				return GetSeries(i);
		return null;
	}
}
