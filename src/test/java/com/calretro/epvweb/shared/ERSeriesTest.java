/*
 * Tests two things on small series built in memory: which images ERSeries.FindPIPs marks as
 * localizers between series of one study, and the thumbnail sizes ERImage.Thumbify gives.
 * Orientation builds the shared AXIAL and CORONAL matrices. Series builds a stack of identical
 * 64x64 images and links them both ways with their series and the series with the study. Each test
 * adds every series to the study before calling FindPIPs, since the expected results are images of
 * the other series.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class ERSeriesTest
{
	/**
	 * Builds a matrix from the row direction, the column direction and row.crs(col). The tests
	 * pass unit vectors at right angles.
	 */
	static Matrix4x4f Orientation(Vector3f row, Vector3f col)
	{
		Matrix4x4f o = new Matrix4x4f();
		o.r1(row);
		o.r2(col);
		o.r3(row.crs(col));
		return o;
	}
	static final Matrix4x4f AXIAL = Orientation(new Vector3f(1,0,0), new Vector3f(0,1,0));
	static final Matrix4x4f CORONAL = Orientation(new Vector3f(1,0,0), new Vector3f(0,0,-1));

	/**
	 * Builds nImages images of 64x64 voxels, image i getting the vector (0,0,i). All images share
	 * the frame-of-reference number iFrameRef and the orientation orient. The tests pass -1 for a
	 * series with no frame of reference.
	 */
	static ERSeries Series(ERStudy study, String uid, int nImages, int iFrameRef, Matrix4x4f orient)
	{
		ERSeries s = new ERSeries(uid, uid, "CT");
		for (int i=0; i<nImages; i++)
		{
			ERImage img = new ERImage(null, i, uid+"."+i, uid, 64, 64, 0, 1, new Vector3f(1,1,1), 2, iFrameRef,
					new Vector3f(0,0,i), orient, 400, 40, false);
			img.SetParentSeries(s);
			s.AddImage(img);
		}
		s.SetParentStudy(study);
		study.AddSeries(s);
		return s;
	}

	@Test
	public void orthogonalSeriesOfOneFrameOfReferenceAreEachOthersLocalizers()
	{
		ERStudy study = new ERStudy(null, "1", "dud", "Doe^Jane", "20260801", false);
		ERSeries axial = Series(study, "ax", 5, 1, AXIAL);
		ERSeries coronal = Series(study, "cor", 3, 1, CORONAL);
		axial.FindPIPs();
		coronal.FindPIPs();

		// Each series gets exactly one PIP, the middle image of the other series. For the 3
		// coronal images that is index 3/2 = 1, and for the 5 axial images it is 5/2 = 2.
		assertEquals(1, axial.m_PIPs.length);
		assertSame(coronal.GetImage(1), axial.m_PIPs[0]); // the middle image of the other series
		assertEquals(0, axial.m_nPIP);
		assertTrue(coronal.GetImage(1).m_bIsLocalizer);
		assertSame(axial.GetImage(2), coronal.m_PIPs[0]);
		assertFalse(axial.GetImage(0).m_bIsLocalizer); // own first image is parallel to the series
	}

	@Test
	public void parallelOrUnreferencedSeriesHaveNoLocalizers()
	{
		ERStudy study = new ERStudy(null, "1", "dud", "Doe^Jane", "20260801", false);
		ERSeries first = Series(study, "a", 3, 1, AXIAL);
		// Series b is only added to the study. It shares frame of reference 1 with a and the same
		// AXIAL orientation.
		Series(study, "b", 3, 1, AXIAL);
		ERSeries unreferenced = Series(study, "c", 1, -1, CORONAL);
		first.FindPIPs();
		unreferenced.FindPIPs();

		// Series a has a frame of reference, so it gets an empty array rather than null. Series c
		// has reference -1, so it gets no array and m_nPIP -1.
		assertEquals(0, first.m_PIPs.length);
		assertNull(unreferenced.m_PIPs);
		assertEquals(-1, unreferenced.m_nPIP);
	}

	@Test
	public void thumbnailsKeepTheAspectAndDoubleForTheFirstImageAndLocalizers()
	{
		ERStudy study = new ERStudy(null, "1", "dud", "Doe^Jane", "20260801", false);
		ERSeries s = new ERSeries("s", "s", "CT");
		for (int i=0; i<2; i++)
		{
			// The images are 300x200 with x resolution 0.5, and neither is a localizer yet.
			ERImage img = new ERImage(null, i, "o"+i, "f", 300, 200, 0, 1, new Vector3f(0.5f,0.5f,1), 2, -1,
					new Vector3f(0,0,0), AXIAL, 400, 40, false);
			img.SetParentSeries(s);
			s.AddImage(img);
		}
		study.AddSeries(s);

		// Image 1 is neither image 0 nor a localizer, so its long side is 128.
		ERImage thumb = s.GetImage(1).Thumbify();
		assertEquals(128, thumb.sizeX);
		assertEquals(85, thumb.sizeY); // 128*200/300 in integers
		// The x resolution grows by the shrink factor: 0.5 × 300/128 = 1.171875 per thumbnail
		// pixel.
		assertEquals(0.5f*300/128, thumb.resolution.x, 1e-5f);
		assertTrue(thumb.IsThumb());

		ERImage first = s.GetImage(0).Thumbify();
		assertEquals(256, first.sizeX);
		// Image 0 doubles 128 x 85 to 256 x 170.
		assertEquals(170, first.sizeY);

		// Setting the flag afterwards is enough; the next Thumbify of image 1 is doubled as well.
		s.GetImage(1).m_bIsLocalizer = true;
		assertEquals(256, s.GetImage(1).Thumbify().sizeX);
	}
}
