/*
 * Declares a GWT client bundle with two vertex shaders and six fragment shaders as text, and six
 * images as image resources. Each is fetched through the accessor of the same name on the shared
 * instance.
 */
package com.calretro.epvweb.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.ImageResource.ImageOptions;
import com.google.gwt.resources.client.ImageResource.RepeatStyle;
import com.google.gwt.resources.client.TextResource;

// Shaders and textures; each image stays a file of its own, as textures are loaded from its URL
public interface Resources extends ClientBundle {
  Resources INSTANCE = GWT.create(Resources.class);

  @Source("shaders/image.vert") TextResource imageVertexShader();
  @Source("shaders/flat.vert") TextResource flatVertexShader();
  @Source("shaders/M8.frag") TextResource fragmentShaderM8();
  @Source("shaders/M16.frag") TextResource fragmentShaderM16();
  @Source("shaders/C24.frag") TextResource fragmentShaderC24();
  @Source("shaders/A8.frag") TextResource fragmentShaderA8();
  @Source("shaders/RGBA.frag") TextResource fragmentShaderRGBA();
  @Source("shaders/Flat.frag") TextResource fragmentShaderFlat();

  /**
   * Each ImageResource exposes a URL and a width and height, not pixel data.
   */
  @ImageOptions(repeatStyle = RepeatStyle.Both) @Source("images/fonttexture.png") ImageResource fonttexture();
  @ImageOptions(repeatStyle = RepeatStyle.Both) @Source("images/eradlogo.png") ImageResource eradlogo();
  @ImageOptions(repeatStyle = RepeatStyle.Both) @Source("images/grad.png") ImageResource grad();
  @ImageOptions(repeatStyle = RepeatStyle.Both) @Source("images/erring1.png") ImageResource erring1();
  @ImageOptions(repeatStyle = RepeatStyle.Both) @Source("images/erring2.png") ImageResource erring2();
  @ImageOptions(repeatStyle = RepeatStyle.Both) @Source("images/erring3.png") ImageResource erring3();
}
