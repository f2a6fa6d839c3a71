/*
 * Declares the drawing operations a rendering back end provides: clearing the screen, drawing an
 * image through a viewport and transform, text, textured sprites, lines and filled rectangles. It
 * also has get/set pairs for a PostProj matrix and a GlobalDim value, and SetDim for a width and
 * height.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.googlecode.gwtgl.binding.WebGLTexture;

public interface ERRenderer 
{ 
  Matrix4x4f PostProj();
  void SetPostProj( Matrix4x4f postProj );
  float GetGlobalDim();
  void SetGlobalDim( float globalDim );
  
	void ClearScreen( Vector3f ClearColor, float fBorder );
	
	void RenderImage( ERImage pImage, ERViewport viewport, Matrix4x4f TrsRotProj, float fInflation ); 
	
	void RenderText( String strText, int nOrigin, float fSizeY, float fWidthMax, 
			Vector3f vColor, ERViewport Viewport, Matrix4x4f TrsRotProj, Vector3f Offset, float fAlpha );
	
	void RenderSprite(WebGLTexture Texture, float[] pPos, float[] pUV, float fAlpha);
	
	void RenderLine( float pLines[], int nVertexCount, Vector3f vColor, float fWidth );	
	
	void RenderSolidRect( float pPositions[], Vector3f Color, float fAlpha );
	
	void SetDim(int w, int h );

}
