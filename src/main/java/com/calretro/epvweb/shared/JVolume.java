/*
 * Describes one image slab in world space and splits its first two dimensions into a row-major
 * grid of texture blocks. The constructor builds the voxel-to-world matrix before the blocks,
 * since each block's world offset comes from it. Textures are locked and released by block index.
 * The handle slots are cleared on unmap, and also by the texture manager when the context is lost.
 */
package com.calretro.epvweb.shared;

// An image in world space, tiled into texture blocks of BLOCK_SIZE x BLOCK_SIZE texels
public class JVolume
{
	public static final int BLOCK_SIZE = 128;

	public JTextureManager TM;
	public int sizeX, sizeY, sizeZ;
	public Vector3f resolution;
	public Matrix4x4f orientation; // rows: row direction, column direction, normal
	public Vector3f position;      // world position of voxel (0,0,0)
	public float rescaleIntercept;
	public float rescaleSlope;
	public int m_nBytesPerVoxel;
	float m_fMinVoxel, m_fMaxVoxel; // range of the stored voxel values

	public int nBlocks, blockcols, blockrows;
	public JTextureBlock[] m_pBlockDescriptor;
	public Object[] m_pTextureHandle;

	Matrix4x4f m_mV2W, m_mW2V;

	public JVolume(JTextureManager tm, int nBytes, int w, int h, int d, int nFrames, Vector3f res, Matrix4x4f orient,
			Vector3f pos, int minVoxel, int maxVoxel, float ri, float rs, int nBorderX, int nBorderY, boolean bTiled)
	{
		TM = tm;
		m_nBytesPerVoxel = nBytes;
		sizeX = w;
		sizeY = h;
		sizeZ = d;
		resolution = res.cpy();
		orientation = new Matrix4x4f(orient);
		position = pos.cpy();
		m_fMinVoxel = minVoxel;
		m_fMaxVoxel = maxVoxel;
		rescaleIntercept = ri;
		rescaleSlope = rs;

		// The columns are the image axes scaled by voxel size, with position as translation. Voxel
		// (i,j,k) goes to position + i·res.x·row + j·res.y·column + k·res.z·normal.
		m_mV2W = GetTransformedBasis();
		m_mV2W.SetLinTranslate(position);
		m_mW2V = m_mV2W.inverse(true);

		// Ceiling division: a width of 300 gives 3 block columns. The last one holds 300 - 256 =
		// 44 data texels inside a full 128-texel texture.
		blockcols = (w + BLOCK_SIZE - 1)/BLOCK_SIZE;
		blockrows = (h + BLOCK_SIZE - 1)/BLOCK_SIZE;
		nBlocks = blockcols*blockrows;
		m_pBlockDescriptor = new JTextureBlock[nBlocks];
		m_pTextureHandle = new Object[nBlocks];
		for (int by=0; by<blockrows; by++)
			for (int bx=0; bx<blockcols; bx++)
			{
				JTextureBlock tb = new JTextureBlock(this);
				tb.ordinal = by*blockcols + bx;
				tb.tile_pos = new Vector3f(bx*BLOCK_SIZE, by*BLOCK_SIZE, 0);
				tb.texture_size = new Vector3f(BLOCK_SIZE, BLOCK_SIZE, 1);
				tb.data_size = new Vector3f(Math.min(BLOCK_SIZE, w - bx*BLOCK_SIZE), Math.min(BLOCK_SIZE, h - by*BLOCK_SIZE), 1);
				// Linear part only, measured from position: for block column 1 this is 128·res.x
				// along the row direction.
				tb.offset_w = VoxelToWorld_VecNoMod(tb.tile_pos);
				tb.RefreshMatrices();
				m_pBlockDescriptor[tb.ordinal] = tb;
			}
	}

	public int BytesPerVoxel() { return m_nBytesPerVoxel; }
	public int GetNumBlocks() { return nBlocks; }

	public JTextureBlock GetBlockDescriptor(int i)
	{
		if (i < 0 || i >= nBlocks)
			return null;
		return m_pBlockDescriptor[i];
	}

	public JTextureBlock BlockAt(int bx, int by)
	{
		if (bx < 0 || by < 0 || bx >= blockcols || by >= blockrows)
			return null;
		return m_pBlockDescriptor[by*blockcols + bx];
	}

	// columns: the unit axes of the image in world space
	public Matrix4x4f GetBasis() { return orientation.transpose(); }
	// columns: the axes scaled by the voxel size
	public Matrix4x4f GetTransformedBasis()
	{
		Matrix4x4f m = GetBasis();
		// Each unit axis column is multiplied by its voxel size, so it gets the length of one
		// voxel.
		m.AddLinScaler(resolution.x, resolution.y, resolution.z);
		return m;
	}
	public Matrix4x4f GetV2WMatrix() { return new Matrix4x4f(m_mV2W); }

	public Vector3f GetSize() { return new Vector3f(sizeX, sizeY, sizeZ); }
	public Vector3f GetDimension() { return GetSize().mul(resolution); }
	public Vector3f GetPosition() { return position.cpy(); }
	/**
	 * Uses half the size in x and y at slice 0, so the centre lies on the plane of the first
	 * slice.
	 */
	public Vector3f GetCenter() { return VoxelSpaceToWorldSpace(new Vector3f(sizeX/2.0f, sizeY/2.0f, 0)); }
	public Vector3f GetUntransformedNormal() { return orientation.r3(); }

	public Vector3f WorldSpaceToVoxelSpace(Vector3f w) { return m_mW2V.tra(w); }
	public Vector3f VoxelSpaceToWorldSpace(Vector3f v) { return m_mV2W.tra(v); }
	public Vector3f VoxelToWorld_VecNoMod(Vector3f v) { return m_mV2W.tra(v).sub(position); }

	public boolean inboundsWorld2D(Vector3f w)
	{
		Vector3f v = WorldSpaceToVoxelSpace(w);
		// The bounds are inclusive up to sizeX and sizeY, the far edges of the last voxels, and z
		// is not checked.
		return v.x >= 0 && v.y >= 0 && v.x <= sizeX && v.y <= sizeY;
	}

	// stored voxel values shown black and white for a window/level in rescaled units
	public float GetBlackVoxelValue(float fWindow, float fLevel) { return (fLevel - fWindow/2 - rescaleIntercept)/rescaleSlope; }
	/**
	 * Example: window 400, level 40, intercept -1024 and slope 1 give black 864 and white 1264.
	 */
	public float GetWhiteVoxelValue(float fWindow, float fLevel) { return (fLevel + fWindow/2 - rescaleIntercept)/rescaleSlope; }
	// a stored voxel value as the texture sampler returns it, in [0,1]
	public float VoxelToTexel(float v) { return (v - m_fMinVoxel)/(m_fMaxVoxel - m_fMinVoxel); }

	public Object LockTexture(int cBlock)
	{
		// cBlock is not range-checked here, unlike in GetBlockDescriptor. The slot is read after
		// the lock.
		m_pBlockDescriptor[cBlock].LockTextureBlock();
		return m_pTextureHandle[cBlock];
	}
	public void ReleaseTexture(int cBlock) { m_pBlockDescriptor[cBlock].ReleaseTextureBlock(); }

	public void MapTextureBlock(int cBlock) { CreateTextureForBlock(cBlock); }
	public void UnmapTextureBlock(int cBlock)
	{
		// The discard hook runs before the slot is cleared, so it can still reach the old handle.
		DiscardTextureForBlock(cBlock);
		m_pTextureHandle[cBlock] = null;
	}

	// the renderer's texture for a downloaded block
	public void CreateTextureForBlock(int cBlock) {}
	public void DiscardTextureForBlock(int cBlock) {}
}
