package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Vector3f;

// One pointer: vCoords[which][space], which 0 down, 1 current, 2 previous;
// space 0 pixels, 1 GL [-1,1], 2 centred pixels and 3 GL, both under the inverse orientation
public class ERTouch {
  public Vector3f[][] vCoords = new Vector3f[3][4];
  public boolean bClicking = false;
  public boolean bDragging = false;
  public long global_ms = 0;

  public ERTouch() {
    for (int i=0; i<3; i++)
      for (int j=0; j<4; j++)
        vCoords[i][j] = new Vector3f();
  }

  public Vector3f Down(int space) { return vCoords[0][space]; }
  public Vector3f Current(int space) { return vCoords[1][space]; }
  public Vector3f Previous(int space) { return vCoords[2][space]; }

  public void TimeStamp(long ms) { global_ms = ms; }
}
