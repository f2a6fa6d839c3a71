/*
 * Keeps an orthographic camera as two matrix pairs: world to camera space from basis and position,
 * and camera to GL clip space from size, aspect and the fixed depth range. The constructor fills
 * both pairs, and each setter rebuilds only the pair its value feeds.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;

// An orthographic camera: size is the visible world width, aspect is height/width
public class JViewport {
  // the eye stands 100 units before the slice (ERViewport.LookAtSlice): the slice projects to depth 0
  static float NEAR_PLANE = 0.0f;
  static float FAR_PLANE = 200.0f;

  int x, y, width, height;
  Vector3f position;
  Matrix4x4f basis; // rows: the camera axes in world space
  boolean bPerspective;
  float aspect;
  float size;

  Matrix4x4f mLocalToWorld;
  Matrix4x4f mWorldToLocal;
  Matrix4x4f mLocalToProj;
  Matrix4x4f mProjToLocal;

  public JViewport(int _x, int _y, int _w, int _h, Vector3f _pos, Matrix4x4f _basis, boolean _persp, float _asp, float _siz) {
    x = _x;
    y = _y;
    width = _w;
    height = _h;
    position = _pos.cpy();
    basis = new Matrix4x4f(_basis);
    bPerspective = _persp;
    aspect = _asp;
    size = _siz;
    RefreshView();
    RefreshProjection();
  }

  void RefreshView() {
    mWorldToLocal = new Matrix4x4f(basis);
    // The translation is minus basis applied to position. With a zero translation in basis, as
    // SetBasis leaves it, position maps to the camera origin.
    mWorldToLocal.SetLinTranslate(basis.tra(position).mul(-1.0f));
    mLocalToWorld = mWorldToLocal.inverse(true);
  }

  void RefreshProjection() {
    mLocalToProj = new Matrix4x4f();
    // With size 100, a camera x of 50 lands at 1. Depth scales by 0.01 and the next line shifts it
    // by -1, so z 0 maps to -1 and z 200 maps to 1.
    mLocalToProj.SetLinScaler(2.0f/size, 2.0f/(size*aspect), 2.0f/(FAR_PLANE-NEAR_PLANE));
    mLocalToProj.SetLinTranslate(0, 0, -(FAR_PLANE+NEAR_PLANE)/(FAR_PLANE-NEAR_PLANE));
    mProjToLocal = mLocalToProj.inverse(true);
  }

  public Vector3f GetPosition() { return position.cpy(); }
  public void SetPosition(Vector3f pos) {
    position = pos.cpy();
    RefreshView();
  }

  public float GetSize() { return size; }
  public void SetSize(float s) {
    size = s;
    RefreshProjection();
  }
  public float GetAspect() { return aspect; }
  public void SetSizeAndAspect(float s, float a) {
    // aspect is stored first so that the projection rebuilt inside SetSize sees it.
    aspect = a;
    SetSize(s);
  }

  public void SetBasis(Matrix4x4f m) {
    basis = new Matrix4x4f(m);
    basis.SetLinTranslate(0, 0, 0);
    RefreshView();
  }
  public Vector3f BasisR3() { return basis.r3(); }
}
