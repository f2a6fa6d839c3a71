package com.calretro.epvweb.shared;

public class JTextureBlock {

   // Pointer to the parent volume
   public JVolume owner;

   // The data that this block represents begins @ the following coordinates:
   public Vector3f offset_w;
   // It spans the following number of voxels:
   public Vector3f data_size;
   // The texture representing it is this size:
   public Vector3f texture_size;
   // It is located here:
   public Vector3f tile_pos;
   // Ordinal position in owner's list
   public int ordinal;


   // 0 = waiting, 2 = downloaded
   public int status = 0;


   // Texture state
   boolean m_bMapped;


   // Have I already been asked to render a frame with this level?
   float fLastRenderedWithWindow;
   float fLastRenderedWithLevel;

   public Matrix4x4f UnitsToWorldCoords;
   public Matrix4x4f UnitsToTextureCoords;

   public Object pData;
   public int pData2;
   public Object pCache;

   long references;

   JTextureBlock(JVolume _owner)
   {
      // Sentinel far outside usual window/level values, so the first IsCachedWL call reports
      // nothing cached. The check below uses exact float equality.
      fLastRenderedWithWindow = -1e6f;
      fLastRenderedWithLevel = -1e6f;

      m_bMapped = false;
      references = 0;
      owner = _owner;
      ordinal = -1;
      pData = null;
      pData2 = 0;
      pCache = null;
      status = 0;
   }





   // returns true iff the specified level has already been rendered, based on cached values
   public boolean IsCachedWL(float wnd, float lvl)
   {
      return fLastRenderedWithWindow == wnd && fLastRenderedWithLevel == lvl;
   }

   public void CachedWL(float wnd, float lvl)
   {
      fLastRenderedWithWindow = wnd;
      fLastRenderedWithLevel = lvl;
   }

   /**
    * This function returns a matrix which can be used to transform a location in a volume block from units to world coordinates.
    *
    * @return Matrix4x4 containing the scaled and translated units to world matrix
    */
   Matrix4x4f GetU2W()
   {
      Matrix4x4f scl = new Matrix4x4f();
      scl.SetLinScaler(data_size);
      // offset * linscale * linv2w
      Matrix4x4f ret =  owner.GetV2WMatrix().multiply(scl);
      ret.AddLinTranslate(offset_w);
      return ret;
   }
   /**
    * This function returns a matrix which can be used to transform a texel coordinate in the whole volume to a texture coordinate within the block.
    * The valid range of the output texture coordinate is [0,1] on all axes.
    *
    * @return Matrix4x4 containing the volume to texture coordinate translation matrix
    */
   Matrix4x4f GetU2T()
   {
      // Example: with data_size.x and texture_size.x both 64, the scale is 63/64 and the offset
      // 0.5/64. Unit 0 then maps to 0.5/64 and unit 1 to 63.5/64, the first and last texel
      // centres.
      float[] tm =
              new float[]{
                      // scale by one voxel less and offset by half a texel to sample at texel centers
                      (data_size.x - 1) / (texture_size.x), 0, 0, 0.5f / (texture_size.x),
                      0, (data_size.y - 1) / (texture_size.y), 0, 0.5f / (texture_size.y),
                      0, 0, (data_size.z - 1) / (texture_size.z), 0.5f / (texture_size.z),
                      0, 0, 0, 1
              };
      return new Matrix4x4f(tm);
   }

   public boolean IsDownloaded()
   {
      // Status values other than 0 and 2 count as neither waiting nor downloaded.
      return status == 2;
   }
   public boolean IsWaiting()
   {
      return status == 0;
   }

   void RefreshMatrices()
   {
      // These cached matrices go stale. Call again after offset_w, data_size, texture_size or the
      // owner's volume-to-world matrix change.
      UnitsToWorldCoords = GetU2W();
      UnitsToTextureCoords = GetU2T();
   }

   void LockTextureBlock()
   {
      owner.TM.LockTextureBlock(this);
   }
   void ReleaseTextureBlock()
   {
      owner.TM.ReleaseTextureBlock(this);
   }

   void Map()
   {
      // The flag makes repeated Map or Unmap calls reach the owner only once per state change.
      if (!m_bMapped)
      {
         m_bMapped = true;
         owner.MapTextureBlock(ordinal);
      }
   }
   void Unmap()
   {
      if (m_bMapped)
      {
         owner.UnmapTextureBlock(ordinal);
         m_bMapped = false;
      }
   }
   void RemoveFromManager()
   {
      owner.TM.DiscardBlock(this);
   }

   /**
    * Each size component is truncated to int before multiplying. Example: a 64x64x64 texture at 2
    * bytes per voxel is 524288 bytes.
    */
   public int GetSizeInBytes() { return (int)texture_size.x * (int)texture_size.y * (int)texture_size.z * owner.m_nBytesPerVoxel; }
   public int GetDataSizeInBytes() { return (int)data_size.x * (int)data_size.y * (int)data_size.z * owner.m_nBytesPerVoxel; }


}
