package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Vector3f;

// Glyph quads of a text and how to draw them
public class TextRenderParam {
  public float[] _coords;
  public float[] _texcoords;
  /**
   * One colour and one alpha apply to every quad of the text.
   */
  public Vector3f color;
  public float alpha;
  public int numQuads;
}
