package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLTexture;

// Text as textured quads from a font texture: 16x16 tiles, one per character code
public class JGLFont {
  public static WebGLTexture fontTexture = null;
  public static int font_texture_dimension = 256;
  public static int font_texture_tilesize = 16;
  // advance of each character, in texels
  public static int[] font_texture_metrics = new int[256];
  static {
    for (int i=0; i<256; i++)
      font_texture_metrics[i] = 10;
  }

  // Fills coords and texcoords with one 4-vertex strip per character, y growing downwards from (x,y).
  // Returns the number of quads; totalWidth[0] and totalHeight[0] get the size of the text.
  public static int RenderText(float x, float y, float scale, String text, int maxChars, int dimension, int tilesize,
      int[] metrics, float[] coords, float[] texcoords, float[] totalWidth, float[] totalHeight) {
    int tilesPerRow = dimension/tilesize;
    float cursor = x;
    int quads = Math.min(Math.min(text.length(), maxChars), coords.length/8);
    for (int i=0; i<quads; i++) {
      int c = text.charAt(i) & 0xFF;
      float w = metrics[c]*scale;
      float h = tilesize*scale;
      float u0 = (c%tilesPerRow)*tilesize/(float)dimension;
      float v0 = (c/tilesPerRow)*tilesize/(float)dimension;
      float u1 = u0 + metrics[c]/(float)dimension;
      float v1 = v0 + tilesize/(float)dimension;
      float[] quad = {cursor, y, cursor+w, y, cursor, y+h, cursor+w, y+h};
      float[] tex = {u0, v0, u1, v0, u0, v1, u1, v1};
      for (int k=0; k<8; k++) {
        coords[i*8+k] = quad[k];
        texcoords[i*8+k] = tex[k];
      }
      cursor += w;
    }
    totalWidth[0] = cursor - x;
    totalHeight[0] = tilesize*scale;
    return quads;
  }
}
