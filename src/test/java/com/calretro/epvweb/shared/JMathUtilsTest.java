/*
 * Checks the matrix and geometry helpers. The cases are inverting a rotation-scale-translation
 * matrix, wrapping angle differences, clipping a 2D segment to a rectangle, and intersecting two
 * planes.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class JMathUtilsTest
{
	@Test
	public void inverseUndoesRotationScaleAndTranslation()
	{
		Matrix4x4f m = Matrix4x4f.createRotationMatrix(0.3f, -0.7f, 1.1f);
		m.AddLinScaler(2, 0.5f, 3);
		m.SetLinTranslate(4, -5, 6);
		Matrix4x4f id = m.multiply(m.inverse(true));
		// Entry i has i%5 == 0 only for 0, 5, 10 and 15, the diagonal of the 16-entry matrix.
		// Those entries must be 1 and all others 0.
		for (int i=0; i<16; i++)
			assertEquals(i%5 == 0 ? 1 : 0, id.data[i], 1e-5f);
		Vector3f p = new Vector3f(1, 2, 3);
		Vector3f back = m.inverse(true).tra(m.tra(p));
		assertEquals(2, back.y, 1e-5f);
	}

	@Test
	public void angleDifferencesWrapIntoHalfATurn()
	{
		// The expected values are first minus second, wrapped by a whole turn. For example, 0.1 −
		// (2π − 0.1) = 0.2 − 2π gives 0.2, and 0 − 1.5π gives 0.5π.
		assertEquals(0.2f, JMathUtils.AngleDiff(0.1f, (float)(2*Math.PI) - 0.1f), 1e-5f);
		assertEquals(-0.2f, JMathUtils.AngleDiff((float)(2*Math.PI) - 0.1f, 0.1f), 1e-5f);
		assertEquals((float)(0.5*Math.PI), JMathUtils.AngleDiff(0, (float)(1.5*Math.PI)), 1e-5f);
	}

	@Test
	public void linesAreClippedToTheRectangle()
	{
		// The segment from (-3,0) to (1,1) rises 1 in 4. Where it enters the square at x = -1, y
		// is 2 × 0.25 = 0.5. The end inside the square stays, and c is overwritten in place.
		float[] c = {-3, 0, 1, 1};
		assertTrue(JMathUtils.ClipLine2D(c, -1, -1, 1, 1));
		assertArrayEquals(new float[]{-1, 0.5f, 1, 1}, c, 1e-5f);
		// The line y = 2 runs wholly above the square from -1 to 1, so nothing is left.
		assertFalse(JMathUtils.ClipLine2D(new float[]{-3, 2, 3, 2}, -1, -1, 1, 1));
	}

	@Test
	public void planesIntersectInALineUnlessParallel()
	{
		Matrix4x4f axial = new Matrix4x4f();
		Matrix4x4f sagittal = new Matrix4x4f();
		sagittal.r1(0,1,0);
		sagittal.r2(0,0,-1);
		sagittal.r3(-1,0,0);
		Vector3f[] line = new Vector3f[2];
		// line[0] receives a point on the line and line[1] its direction. The direction's sign is
		// not fixed, hence the Math.abs.
		assertTrue(JMathUtils.IntersectPlanesFaster(line, axial, new Vector3f(0,0,5), sagittal, new Vector3f(3,9,9)));
		assertEquals(3, line[0].x, 1e-5f);
		assertEquals(5, line[0].z, 1e-5f);
		assertEquals(1, Math.abs(line[1].y), 1e-5f);
		// Two planes with the same orientation are parallel, so there is no line even though their
		// points differ.
		assertFalse(JMathUtils.IntersectPlanesFaster(line, axial, new Vector3f(0,0,5), axial, new Vector3f(0,0,9)));
	}
}
