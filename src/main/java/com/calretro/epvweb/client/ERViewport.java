package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JMathUtils;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

/**
 * Keeps a current and a wanted value for size, position, window/level, rotation and flips.
 * Non-animated calls set both; animated calls set only the wanted value, and the caller steps the
 * current value toward it.
 */
public class ERViewport extends JViewport {

  /**
   * Fit sizes per orientation 0..3. CalculateFit gives 0 and 2 one value and 1 and 3 another. All
   * are zero until CalculateFit runs.
   */
  float[] pfSizeFitOrientation = new float[4];

  float m_fWindow;
  float m_fLevel;
  Vector3f m_vWantPosition;
  float m_fWantSize;
  float m_fWantWindow;
  float m_fWantLevel;

  float m_fRotateAngle;
  float m_fWantRotateAngle;

  float m_fYFlip;
  float m_fXFlip;
  float m_fWantXFlip;
  float m_fWantYFlip;
  Matrix4x4f m_mTransform;
  Matrix4x4f m_mInvTransform;
    
public static class Anchor {
  static int  TL=0; // top left
  static int  TC=1; // top center
  static int  TR=2; // top right
  static int  ML=3; // middle left
  static int  MC=4; // middle center
  static int  MR=5; // middle right
  static int  BL=6; // bottom left
  static int  BC=7; // bottom center
  static int  BR=8; // bottom right
}

public ERViewport(int _x, int _y, int _w, int _h, Vector3f _pos, Matrix4x4f _basis, boolean _persp, float _asp, float _siz) {
  super(_x, _y, _w, _h, _pos, _basis, _persp, _asp, _siz);

  for (int i=0; i<4; i++) pfSizeFitOrientation[i] = 0.0f;

  m_fWantWindow = 256;
  m_fWindow = 256;
  m_fWantLevel = 128;
  m_fLevel = 128;
  m_vWantPosition = _pos.cpy();
  m_fWantSize = _siz;
  m_fRotateAngle = 0;
  m_fWantRotateAngle = 0.0f;    
  m_fXFlip = 1;
  m_fYFlip = 1;
  m_fWantXFlip = 1;
  m_fWantYFlip = 1;
  m_mTransform = new Matrix4x4f();
  m_mInvTransform = new Matrix4x4f();
}

public void ChangeCanvasSize(int w, int h, float a) {
  // Aspect is height over width, e.g. 600/800 = 0.75.
  if(a<0) // aspect not specified
    a = h/(float)w;

  // Uses the old width before it is replaced: size 200 at width 800 becomes 100 at width 400.
  float newSize = GetSize()/width*w; // keep the same scale relative to the new width
  m_fWantSize = newSize;

  width = w;
  height = h;

  SetSizeAndAspect(newSize,a);
}

/**
 * uWhat is a bit mask: 1 look at slice, 2 fit, 4 window/level, 8 reset rotation and flips (wanted
 * values only).
 */
public void ResetToSlice(ERImage pImg, int nOrientation, int uWhat, boolean bAnimate) {
  if((uWhat&1) > 0)
    LookAtSlice(pImg, bAnimate);

  // set fit
  if((uWhat&2) > 0)
    SetFit(nOrientation, bAnimate, -1, 0.0f);

  // window level
  if((uWhat&4) > 0)
    SetWindowLevelForImage(pImg, bAnimate);

  if((uWhat&8) > 0) {
    m_fWantRotateAngle = 0;
    m_fWantXFlip = 1.0f;
    m_fWantYFlip = 1.0f;
  }
}

public void SetWindowLevelForImage( ERImage pImg, boolean bAnimate ) {
  if(pImg == null) // safety
    return;

  float fWindow = pImg.GetDefaultWLWindow();
  float fLevel = pImg.GetDefaultWLLevel();
  SetWindowLevel(fWindow,fLevel,bAnimate);
}

public void InvertWindowLevel(boolean bAnimate) {
  SetWindowLevel(-m_fWindow, m_fLevel, bAnimate);
}

/**
 * fTransition blends two orientation fits: 0 gives the old one, 1 the new one.
 */
public void SetFit(int nOrientation, boolean bAnimate, int nNewOrientation, float fTransition) {
  if(nNewOrientation<0) {
    m_fWantSize = pfSizeFitOrientation[nOrientation];
  }
  else {
    m_fWantSize = (1-fTransition)*pfSizeFitOrientation[nOrientation]
                       + fTransition*pfSizeFitOrientation[nNewOrientation];
  }
  if(!bAnimate)
    SetSize(m_fWantSize);
}

public void SetWindowLevel(float w, float l, boolean bAnimate) {
  m_fWantWindow = w;
  m_fWantLevel = l;
  if(!bAnimate) {
    m_fWindow = m_fWantWindow;
    m_fLevel = m_fWantLevel;
  }
}

public float GetWLWindow() {
  return m_fWindow;
}

public float GetWLLevel() {
  return m_fLevel;
}

public float GetWantWLWindowChange() {
  return m_fWantWindow-m_fWindow;
}

public float GetWantWLLevelChange() {
  return m_fWantLevel-m_fLevel;
}

public void ChangeWindowLevel(float dw, float dl) {
  m_fWindow += dw;
  m_fLevel += dl;
  // Snaps within one unit so stepping ends exactly on the wanted value.
  if(Math.abs(m_fWindow - m_fWantWindow) < 1) m_fWindow = m_fWantWindow;
  if(Math.abs(m_fLevel - m_fWantLevel) < 1) m_fLevel = m_fWantLevel;
}

/**
 * Moves to pImg while keeping the current offset from oldimg's eye point. oldimg must not be null;
 * only pImg is checked.
 */
public void LookAtSliceFixOrientation(ERImage oldimg, ERImage pImg, boolean bAnimate) {
  if(pImg == null) // safety
    return;

  JVolume pVol = pImg;
  Vector3f currentposition = GetPosition();
  Vector3f oldwantposition = oldimg.GetCenter().cpy();

  Matrix4x4f mold;
  mold = oldimg.GetBasis().transpose(); // Transpose so that rows are normal vectors now
  Vector3f r1old = mold.r1();
  r1old.nrm();
  Vector3f r2old = mold.r2();
  r2old.nrm();
  // Taken before r2 is negated, so the view axis does not follow the Y flip.
  Vector3f r3old = r1old.crs(r2old);

  r2old.scl(-1.0f); // flip Y but keep zooming in which is in Z

  mold.r1(r1old);
  mold.r2(r2old);
  mold.r3(r3old);

  // Set now because BasisR3 below must read the old image's view axis. It is replaced by the new
  // basis further down.
  SetBasis(mold);

  // Position the eye for lowest Z value on the slice so we dont get a backface culling problem
  oldwantposition.dec(BasisR3().mul(100.0f)); //  to make sure it is sufficiently far away - this will be transformed to the viewing sphere later

  m_vWantPosition  = pVol.GetCenter().cpy();
  Matrix4x4f m;
  m = pVol.GetBasis().transpose(); // Transpose so that rows are normal vectors now
  Vector3f r1 = m.r1();
  r1.nrm();
  Vector3f r2 = m.r2();
  r2.nrm();
  Vector3f r3 = r1.crs(r2);

  r2.scl(-1.0f); // flip Y but keep zooming in which is in Z

  m.r1(r1);
  m.r2(r2);
  m.r3(r3);

  SetBasis(m);

  // Shift position now so it is at the correct new position
  Vector3f diff = currentposition.sub(oldwantposition);
  // Position the eye for lowest Z value on the slice so we dont get a backface culling problem
  m_vWantPosition.dec(BasisR3().mul(100.0f));
  m_vWantPosition.inc(diff);
  SetPosition(m_vWantPosition);

  CalculateFit(pImg);
}

public void LookAtSlice(ERImage pImg, boolean bAnimate) {
  if(pImg == null) // safety
    return;

  JVolume pVol = pImg;
  m_vWantPosition = pVol.GetCenter().cpy();

  Matrix4x4f m;
  m = pVol.GetBasis().transpose(); // Transpose so that rows are normal vectors now
  Vector3f r1 = m.r1();
  r1.nrm();
  Vector3f r2 = m.r2();
  r2.nrm();
  Vector3f r3 = r1.crs(r2);

  r2.scl(-1.0f); // flip Y but keep zooming in which is in Z

  m.r1(r1);
  m.r2(r2);
  m.r3(r3);

  SetBasis(m);

  // Position the eye for lowest Z value on the slice so we dont get a backface culling problem
  m_vWantPosition.dec(BasisR3().mul(100f));//  to make sure it is sufficiently far away - this will be transformed to the viewing sphere later
  if(!bAnimate)
    SetPosition(m_vWantPosition);

  CalculateFit(pImg);
}

public void CalculateFit( ERImage pImg ) {
  if(pImg == null) // safety
    return;

  JVolume pVol = pImg;

  Vector3f slsize = pVol.GetDimension();
  // Aspect here is height over width. With a 200x100 slice (0.5) and viewport aspect 0.75, the
  // width fits and the size is 200.
  float fSliceAspect = (slsize.y/slsize.x);
  float fCorrectedAspect = GetAspect();
  float fViewportSize;

  if(fCorrectedAspect > fSliceAspect)
    fViewportSize = slsize.x;
  else
    fViewportSize = slsize.y * (1.0f/GetAspect());

  pfSizeFitOrientation[0] = pfSizeFitOrientation[2] = fViewportSize;

  // Orientations 1 and 3 use the inverted aspect, as the slice is turned a quarter.
  fCorrectedAspect = (1.0f/GetAspect());
  if(fCorrectedAspect > fSliceAspect)
    fViewportSize = slsize.x * (1.0f/GetAspect());
  else
    fViewportSize = slsize.y;

  pfSizeFitOrientation[1] = pfSizeFitOrientation[3] = fViewportSize;
}

public void PixelToViewport(float[] coords, int nNumCoords) {
  for(int i=0; i<nNumCoords; i++) {
    // Width 800: pixel x 600 gives 0.5. Y is negated so the top row maps to +1.
    coords[i*2+0] = (coords[i*2+0] - width/2.0f)/(width/2.0f); // Now in [-1,1]
    coords[i*2+1] = -(coords[i*2+1] - height/2.0f)/(height/2.0f); // Now in [-1,1]
  }
}

public void PositionAndScale(int nAnchor, float fTargX, float fTargY, float fTargW, float fTargH, 
                      float[] coords, int nNumCoords, float fSrcW, float fSrcH, Matrix4x4f postScaleTransform) {
  // Magnitude of the cosine between the transform's first row and x. It blends the correction from
  // 1/aspect (unrotated) to aspect (quarter turn).
  float cosAlpha = Math.abs(new Vector3f(1.0f, 0.0f, 0.0f).dot( postScaleTransform.r1() ));
  float aspectCorrection = cosAlpha  * (1.0f/GetAspect()) + (1.0f - cosAlpha) * (GetAspect());

  //extend shorter target size as per image aspect
  float acw =1.0f, ach = 1.0f;
  // A negative size means derive it from the other side and the source aspect. Its magnitude is
  // used instead, with no correction, when the derived value would exceed it.
  if(fTargH < 0.0f) { // keep aspect of image
    float tmp = fTargW*fSrcH/fSrcW;
    if(-(tmp*aspectCorrection) > fTargH) {
      fTargH = tmp;
      ach = aspectCorrection;
    }
    else
      fTargH = -fTargH;
  }
  // Runs after the height step, so with both negative the width uses the height already resolved.
  if(fTargW < 0.0f) { // keep aspect of image
    float tmp = fTargH*fSrcW/fSrcH;
    if(-(tmp/aspectCorrection) > fTargW) {
      fTargW = tmp;
      acw = (1.0f/aspectCorrection);
    }
    else
      fTargW = -fTargW;
  }

  // Anchor is row*3+column: BR=8 gives row 2, column 2.
  int nHAnchor = nAnchor%3;
  int nVAnchor = (nAnchor/3);

  switch (nVAnchor) {
  case 0: // TOP
    fTargY -= fTargH*ach;
    break;
  case 1: // MIDDLE
    fTargY -= fTargH*ach/2.0f;
    break;
  case 2: // BOTTOM
    fTargY -= 0;
    break;
  }

  switch (nHAnchor) {
  case 0: // LEFT
    fTargX -= 0;
    break;
  case 1: // CENTER
    fTargX -= fTargW*acw/2.0f;
    break;
  case 2: // RIGHT
    fTargX -= fTargW*acw;
    break;
  }

  //now we can process the coords
  for(int i=0; i<nNumCoords; i++) {
    // Source y grows downward, hence the sign change.
    coords[i*2+0] = (coords[i*2+0] / fSrcW) * fTargW*acw + fTargX;
    coords[i*2+1] = -(coords[i*2+1] / fSrcH) * fTargH*ach + fTargY;
    // now transform
    Vector3f v = new Vector3f(coords[i*2+0],coords[i*2+1],0.0f);
    Vector3f tmpv;
    tmpv = postScaleTransform.tra(v);
    coords[i*2+0] = tmpv.x;
    coords[i*2+1] = tmpv.y;
  }
}

public void ChangeRotation(Matrix4x4f mInvOrientTransfrom, Vector3f from, Vector3f to) {
  if((to.sub(from)).len() < 0.00001f) // no noticeable movement
    return;

  Matrix4x4f projToLocal = m_mInvTransform.multiply(mInvOrientTransfrom.multiply(mProjToLocal));

  Vector3f u1 = projToLocal.tra_h(from);
  Vector3f u2 = projToLocal.tra_h(to);

  u1.nrm();
  u2.nrm();

  float angle = (float)Math.atan2(u2.y,u2.x) - (float)Math.atan2(u1.y,u1.x);

  m_fRotateAngle -= angle;
  RefreshTransform();
  m_fWantRotateAngle = -1;
}

static float M_PI = (float)Math.PI;
/**
 * Indexed like the fit sizes: 0, 270, 180 and 90 degrees.
 */
static float[] pfOrientationAngle = {0.0f, 1.5f*M_PI, M_PI, 0.5f*M_PI};

public void SnapRotation() {
  float toTurn = 3.0f*M_PI;
  int orient = -1;
  for(int i=0; i<4; i++) {
    float angle = JMathUtils.AngleDiff(pfOrientationAngle[i], m_fRotateAngle);
    if(Math.abs(angle) < Math.abs(toTurn)) {
      toTurn = angle;
      orient = i;
    }
  }

  m_fWantRotateAngle = pfOrientationAngle[orient];
}

public float NeedToTurn() {
  return JMathUtils.AngleDiff(m_fWantRotateAngle, m_fRotateAngle);
}

public void SetRotation(float angle, boolean bFinalize) {
  m_fRotateAngle = angle;
  if(bFinalize)
    m_fWantRotateAngle = m_fRotateAngle;
  RefreshTransform();
}

public void FlipX() {
  // Negates the current flip, not the wanted one, so a second call before it is applied cancels
  // the pending flip.
  m_fWantXFlip = -1.0f*m_fXFlip;
}

public void FlipY() {
  m_fWantYFlip = -1.0f*m_fYFlip;
}

public boolean NeedMirrorChange() {
  return (m_fWantXFlip != m_fXFlip) || (m_fWantYFlip != m_fYFlip);
}

public void RefreshTransform() {

  Matrix4x4f rot = Matrix4x4f.createRotationMatrix(0,0,m_fRotateAngle);
  Matrix4x4f flip = new Matrix4x4f();
  flip.AddLinScaler(m_fXFlip, m_fYFlip, 1);
  // Call after any change of angle or flips so the inverse used by GetProjToWorld stays matched.
  m_mTransform = flip.multiply(rot);
  m_mInvTransform = m_mTransform.inverse(true);
}

public void Move2DProj(Matrix4x4f mInvOrientTransfrom, Vector3f deltaProj, ERImage pImg ) {
  if(pImg == null) // safety
    return;

  // Transform Delta from projected to world
  Vector3f deltaWorld = GetPosition().sub( GetProjToWorld(mInvOrientTransfrom).tra_h(deltaProj) );
  ChangePosition( deltaWorld, pImg, false );
}

Matrix4x4f GetProjToWorld(Matrix4x4f mInvOrientTransfrom) {
  // Transform from projected to world
  return mLocalToWorld.multiply( m_mInvTransform.multiply(mInvOrientTransfrom.multiply(mProjToLocal) ) );   
}

Matrix4x4f GetWorldToProjected(Matrix4x4f mOrientTransform) {
  // Transform from world to projected
  return mLocalToProj.multiply( mOrientTransform.multiply(m_mTransform.multiply(mWorldToLocal)) );
}

static float MIN_ZOOM_SIZE = 0.05f;
static float MAX_ZOOM_SIZE = 3.0f;
static float ALLOWED_MIN_ZOOM_SIZE = 0.03f;
static float ALLOWED_MAX_ZOOM_SIZE = 4.00f;

public void Zoom2DFactor(Matrix4x4f mInvOrientTransfrom, Vector3f fixpointProj, float fZ, ERImage pImg) {
  // Factors outside (0,10), and NaN, are ignored. A factor of 2 halves the size.
  if(!(fZ > 0.0f && fZ < 10.0f))
    return;

  float fOldSize = GetSize();
  ChangeZoom(1.0f/fZ, false); // this change size and want size. For zoom instantaneous.

  Vector3f p = fixpointProj.cpy();

  // Even though it is a vector, the center of screen is considered as the origin in this code .... 
  Vector3f newp = p.mul( fOldSize/GetSize() );

  Vector3f delta = p.sub(newp);
  Move2DProj(mInvOrientTransfrom, delta, pImg);
}

public void ChangeZoom(float fFactor, boolean bAnimating) {
  float fNewSize = GetSize() * fFactor;
  // 1. Get minimum and max zoom size - this will be the fit values
  float fMinSize = Math.min( pfSizeFitOrientation[0], pfSizeFitOrientation[1] );
  float fMaxSize = Math.max( pfSizeFitOrientation[0], pfSizeFitOrientation[1]);

  // 2. Allow some extra zooming before quoting it.
  // We want to alert user and pull them back by a "jump"
  if( fNewSize < ALLOWED_MIN_ZOOM_SIZE*fMinSize )
    fNewSize = ALLOWED_MIN_ZOOM_SIZE*fMinSize;
  if( fNewSize > ALLOWED_MAX_ZOOM_SIZE*fMaxSize )
    fNewSize = ALLOWED_MAX_ZOOM_SIZE*fMaxSize;

  SetSize(fNewSize);

  // 3. Adjust to actual limits now
  float fNeedSize = fNewSize;
  if( fNewSize < MIN_ZOOM_SIZE*fMinSize )
    fNeedSize = fMinSize*MIN_ZOOM_SIZE;
  if( fNewSize > MAX_ZOOM_SIZE*fMaxSize )
    fNeedSize = fMaxSize*MAX_ZOOM_SIZE;

  // While animating the wanted size is kept and only snapped once reached.
  if(!bAnimating)
    m_fWantSize = fNeedSize;
  else
    if(Math.abs(m_fWantSize - GetSize()) < 0.0001f)
      m_fWantSize = GetSize();
}

static float PAN_TOLERANCE = 0.30f;

public void ChangePosition(Vector3f delta, ERImage pImg, boolean bAnimating) {
  if(pImg == null) // safety
    return;

  // Move in plane - in world coords so we pass [transformation to source] to it !

  JVolume pVol = pImg;

  Vector3f newPosition = GetPosition().add( delta );
  // 1. Confirm it is in the volume's range
  Vector3f posInImagePlane = newPosition.add( BasisR3().mul(100.0f) );
  Vector3f posVoxel =  pVol.WorldSpaceToVoxelSpace( posInImagePlane );
  Vector3f volSize = pVol.GetSize().cpy();

  // Guards the divide below for a volume with no depth.
  if(volSize.z<0.001f) volSize.z = 1;
  Vector3f posVoxel2 = posVoxel.div(volSize);
  Vector3f vPosCorrectionNeeded = new Vector3f(0,0,0);

  // Position is normalised to 0..1 across the volume and clamped to -0.3..1.3. The part outside
  // 0..1 becomes the correction: x=1.5 clamps to 1.3 and gives a correction of -0.3.
  if(posVoxel2.x < -PAN_TOLERANCE)
    posVoxel2.x = -PAN_TOLERANCE;
  if(posVoxel2.x < 0)
    vPosCorrectionNeeded.x = -(0+posVoxel2.x);

  if(posVoxel2.y < -PAN_TOLERANCE)
    posVoxel2.y = -PAN_TOLERANCE;
  if(posVoxel2.y < 0 ) 
    vPosCorrectionNeeded.y = -(0+posVoxel2.y);

  if(posVoxel2.z < -PAN_TOLERANCE)
    posVoxel2.z = -PAN_TOLERANCE;
  if( posVoxel2.z < 0 )
    vPosCorrectionNeeded.z = -(0+posVoxel2.z);

  if (posVoxel2.x > 1+PAN_TOLERANCE) posVoxel2.x = 1+PAN_TOLERANCE;
  if (posVoxel2.x > 1 ) 
    vPosCorrectionNeeded.x = -(posVoxel2.x-1);

  if (posVoxel2.y > 1+PAN_TOLERANCE) posVoxel2.y = 1+PAN_TOLERANCE;
  if (posVoxel2.y > 1 ) 
    vPosCorrectionNeeded.y = -(posVoxel2.y-1);

  if (posVoxel2.z > 1+PAN_TOLERANCE) posVoxel2.z = 1+PAN_TOLERANCE;
  if (posVoxel2.z > 1 ) 
    vPosCorrectionNeeded.z = -(posVoxel2.z-1);

  posVoxel = posVoxel2.mul(volSize);
  SetPosition( pVol.VoxelSpaceToWorldSpace( posVoxel ).sub(BasisR3().mul(100.0f)) );

  // final position
  if(!bAnimating) {
    if (vPosCorrectionNeeded.len() < 0.0001f)
      m_vWantPosition = GetPosition();
    else {
      Vector3f tmp = vPosCorrectionNeeded.mul(volSize);
      Vector3f needdelta = pVol.VoxelToWorld_VecNoMod( tmp );
      m_vWantPosition =  GetPosition().add( needdelta );
    }
  }
  else
    if (GetPosition().sub(m_vWantPosition).len() <0.0001f) 
      m_vWantPosition =  GetPosition();
}

public float GetSizeChangeNeeded() {
  // 1 means no size change is pending.
  return m_fWantSize/GetSize();
}

public Vector3f GetPosChangeNeeded() {
  return m_vWantPosition.sub(GetPosition());
}

public float GetPixelRows(int nOrientation) {
  // Odd orientations are turned a quarter, so slice rows span the width.
  if(nOrientation%2 == 1)
    return width;

  return height;
}


}
