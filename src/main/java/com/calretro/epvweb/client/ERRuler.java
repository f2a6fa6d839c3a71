/*
 * Implements a measuring ruler whose two endpoints are held both in projected coordinates and in
 * world coordinates, converted through the viewport's matrices. While floating, meaning still at
 * its default placement, the world points are rebuilt from the projected points each time the
 * length is asked, so the ruler stays put on screen. Once moved or set, the world points are fixed
 * and the projected ones follow the view. The length is always measured between the world points.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

public class ERRuler 
{
	boolean 		  bFloating;
	
	Vector3f 	p1Proj;
	Vector3f 	p2Proj;
	Vector3f 	p1World;
	Vector3f 	p2World;
	
	Vector3f 	nWorld;
	Vector3f 	nProj;
	
	public ERRuler()
	{
		bFloating = true;

	  // Default placement: a horizontal segment of projected length 1.0 at y = -0.9.
	  p1Proj = new Vector3f( -0.5f, -0.9f, 0.0f );
	  p2Proj = new Vector3f( 0.5f, -0.9f, 0.0f );
	}
	
  void ResetToDefault(final ERViewport pView,  final Matrix4x4f mInvOrientation )
  {
	  p1Proj = new Vector3f( -0.5f, -0.9f, 0.0f );
	  p2Proj = new Vector3f( 0.5f, -0.9f, 0.0f );
    ProjectedToWorld( pView, mInvOrientation );

	  bFloating = true;
  }
  

  /**
   * nWorld is the ruler direction crossed (crs) with the view's BasisR3, then normalised with nrm;
   * GetLines uses it for the end ticks.
   */
  void ProjectedToWorld( final ERViewport pView, final Matrix4x4f mInvOrientation )
  {
    Matrix4x4f p2w = pView.GetProjToWorld( mInvOrientation );
    p1World = p2w.tra_h( p1Proj );
    p2World = p2w.tra_h( p2Proj );

    nWorld  = p1World.sub( p2World ).crs( pView.BasisR3() );
		nWorld.nrm();
  }

	/**
	 * nProj is the world normal scaled by GetSize()/100 and mapped as the difference of two
	 * transformed points, so translation cancels and only the projected tick offset remains.
	 */
	void WorldToProjected(final ERViewport pView, final Matrix4x4f mOrientation)
	{
		Matrix4x4f 	w2p = pView.GetWorldToProjected(mOrientation);
		
		p1Proj = w2p.tra_h( p1World );
		p2Proj = w2p.tra_h( p2World );

		nProj  = w2p.tra_h( nWorld.mul(pView.GetSize()/100.0f )  ).sub
				(w2p.tra_h( new Vector3f( 0, 0, 0) ) );				
	}
	/**
	 * nProj is set only by WorldToProjected, so this, or WorldToProjected itself, must run before
	 * GetLines.
	 */
	float GetLength(final ERViewport pView, final Matrix4x4f mOrientation, final Matrix4x4f mInvOrientation)
	{
		if( bFloating )
		{
			ProjectedToWorld( pView, mInvOrientation );
			WorldToProjected( pView, mOrientation );
		}
		else
			WorldToProjected( pView, mOrientation );
		
		return p1World.sub( p2World ).len();
	}
	
	float GetLengthProj()
	{
		return p1Proj.sub( p2Proj ).len();
	}
	
	/**
	 * Returns 1 or 2 when the point is within 0.02 of that endpoint, and 0 when d1 + d2 matches
	 * the length within 0.005; touch triples both tolerances. Example: with length 1, a point
	 * 0.003 off the midpoint gives d1 + d2 ≈ 1.000018, so it counts as on the line. Anything else
	 * returns -1.
	 */
	int IsProjPointOn(final Vector3f pointProj, boolean bUsingTouch)
	{
	  float toleranceScale = 1.0f;
	  
	  if( bUsingTouch )
	    toleranceScale = 3.0f;
	  
		float d1 = pointProj.sub( p1Proj ).len();
		if( d1 < 0.02f*toleranceScale ) return 1;
		
		float d2 = pointProj.sub( p2Proj ).len();
		if( d2 < 0.02f*toleranceScale ) return 2;
		
		if( Math.abs( (d1 + d2) - GetLengthProj() ) < 0.005f*toleranceScale )
			return 0;
		
		return -1;
	}	
	
	/**
	 * The codes match IsProjPointOn; -1 changes nothing and leaves bFloating as it was.
	 */
	void MoveProj(int what,final Vector3f deltaProj, final ERViewport pView, final Matrix4x4f mInvOrientation)
	{
		switch( what )
		{
		case 0: p1Proj.inc( deltaProj ); p2Proj.inc( deltaProj );	break;
		case 1: p1Proj.inc( deltaProj ); break;
		case 2: p2Proj.inc( deltaProj ); break;
		default: return;
		}
		
		bFloating = false;
		
		ProjectedToWorld( pView, mInvOrientation );
	}
	
	/**
	 * The caller's vectors become the endpoints themselves, so later inc calls in MoveProj modify
	 * them.
	 */
	void SetProj(final Vector3f p1proj, final Vector3f p2proj, final ERViewport pView, final Matrix4x4f mInvOrientation )
	{
		p1Proj = p1proj;
		p2Proj = p2proj;
		
		bFloating = false;
		
		ProjectedToWorld( pView, mInvOrientation );
	}
	
	/**
	 * Fills 12 floats, six x,y points: the ruler itself, then a tick from p1 + nProj to p1 - nProj
	 * and one from p2 + nProj to p2 - nProj.
	 */
	void GetLines(float[] coords)
	{
	  coords[0 +  0] = p1Proj.x;
		coords[0 +  1] = p1Proj.y;
    
		coords[0 +  2] = p2Proj.x;
		coords[0 +  3] = p2Proj.y;
		
    coords[0 +  4] = p1Proj.add( nProj ).x;
    coords[0 +  5] = p1Proj.add( nProj ).y;
    
    coords[0 +  6] = p1Proj.sub( nProj ).x;
    coords[0 +  7] = p1Proj.sub( nProj ).y;

    coords[0 +  8] = p2Proj.add( nProj ).x;
    coords[0 +  9] = p2Proj.add( nProj ).y;
    
    coords[0 + 10] = p2Proj.sub( nProj ).x;
    coords[0 + 11] = p2Proj.sub( nProj ).y;
	}
}
