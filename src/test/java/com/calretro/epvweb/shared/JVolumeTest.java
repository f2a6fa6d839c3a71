/*
 * Builds one coronal 300x200 JVolume and checks three things. These are how it is tiled into
 * 128-voxel texture blocks, how voxel and world coordinates map to each other, and which voxel
 * values a window and level show as black and white. Coronal fixes everything but the arguments ri
 * and rs. The window test passes -1024 and 1 for them.
 */
package com.calretro.epvweb.shared;

import static org.junit.Assert.*;

import org.junit.Test;

public class JVolumeTest
{
	static void assertVector(float x, float y, float z, Vector3f v)
	{
		assertEquals(x, v.x, 1e-4f);
		assertEquals(y, v.y, 1e-4f);
		assertEquals(z, v.z, 1e-4f);
	}

	// a coronal 300x200 image: rows along +x, columns along -z, 0.5 x 2 mm voxels
	static JVolume Coronal(float ri, float rs)
	{
		Matrix4x4f o = new Matrix4x4f();
		o.r1(1,0,0);
		o.r2(0,0,-1);
		o.r3(0,1,0);
		return new JVolume(null, 2, 300, 200, 1, 1, new Vector3f(0.5f,2,1), o, new Vector3f(5,6,7), 0, 65535, ri, rs, 0, 0, true);
	}

	@Test
	public void tilesIntoBlocksFromTheTopLeft()
	{
		JVolume v = Coronal(0, 1);
		// Rounding 300/128 and 200/128 up gives 3 columns and 2 rows, so 6 blocks.
		assertEquals(3, v.blockcols);
		assertEquals(2, v.blockrows);
		assertEquals(6, v.GetNumBlocks());

		// The block at column 2, row 1 is numbered 1·3 + 2 = 5 and starts at voxel (256,128). It
		// holds the leftover 300 − 256 = 44 by 200 − 128 = 72 voxels inside a full 128x128
		// texture.
		JTextureBlock edge = v.BlockAt(2, 1);
		assertEquals(5, edge.ordinal);
		assertSame(edge, v.GetBlockDescriptor(5));
		assertVector(256, 128, 0, edge.tile_pos);
		assertVector(44, 72, 1, edge.data_size);
		assertVector(128, 128, 1, edge.texture_size);
		// Column 3 and number 6 lie past the 3x2 grid.
		assertNull(v.BlockAt(3, 0));
		assertNull(v.GetBlockDescriptor(6));

		// the unit square spans the block's voxels in world space, and its texels' centres in the texture
		assertVector(5+128, 6, 7-256, edge.UnitsToWorldCoords.tra(new Vector3f(0,0,0)));
		assertVector(5+150, 6, 7-400, edge.UnitsToWorldCoords.tra(new Vector3f(1,1,0)));
		// The texture corners sit half a texel inside the edges: 0.5/128 at the first texel and
		// 43.5/128 and 71.5/128 at the last data texel.
		assertVector(0.5f/128, 0.5f/128, 0.5f, edge.UnitsToTextureCoords.tra(new Vector3f(0,0,0)));
		assertVector(43.5f/128, 71.5f/128, 0.5f, edge.UnitsToTextureCoords.tra(new Vector3f(1,1,0)));
	}

	@Test
	public void voxelAndWorldSpacesMapBothWays()
	{
		JVolume v = Coronal(0, 1);
		// For voxel (10,20), x is 5 + 10 × 0.5 = 10 and z is 7 − 20 × 2 = −33, while y stays at
		// the origin's 6.
		Vector3f w = v.VoxelSpaceToWorldSpace(new Vector3f(10, 20, 0));
		assertVector(10, 6, -33, w);
		assertVector(10, 20, 0, v.WorldSpaceToVoxelSpace(w));
		// The origin is left out here, leaving only the scaled, oriented offset (5, 0, −40).
		assertVector(5, 0, -40, v.VoxelToWorld_VecNoMod(new Vector3f(10, 20, 0)));
		// The centre is half the full extent from the origin: x is 5 + 300 × 0.5 / 2 = 80 and z is
		// 7 − 200 × 2 / 2 = −193.
		assertVector(80, 6, -193, v.GetCenter());
		assertTrue(v.inboundsWorld2D(w));
		// Point (4,6,7) lies one unit below the origin's x of 5, so it is outside the image.
		assertFalse(v.inboundsWorld2D(new Vector3f(4, 6, 7)));
	}

	@Test
	public void windowLevelGivesTheVoxelValuesShownBlackAndWhite()
	{
		JVolume v = Coronal(-1024, 1);
		// The numbers fit voxel = (level ∓ width/2 − ri)/rs. Black is (40 − 200 + 1024)/1 = 864
		// and white is (40 + 200 + 1024)/1 = 1264.
		assertEquals(864, v.GetBlackVoxelValue(400, 40), 1e-3f);
		assertEquals(1264, v.GetWhiteVoxelValue(400, 40), 1e-3f);
		// an inverted window swaps them
		assertEquals(1264, v.GetBlackVoxelValue(-400, 40), 1e-3f);
		assertEquals(864, v.GetWhiteVoxelValue(-400, 40), 1e-3f);
		// The 65535 passed to the constructor maps to texel 1.0.
		assertEquals(1.0f, v.VoxelToTexel(65535), 1e-6f);
	}
}
