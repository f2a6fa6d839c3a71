/*
 * Draws a volume viewer's scene onto an HTML canvas 2D context: clears, lines, filled quads, text
 * and window/levelled image blocks. Each draw maps normalized coordinates in [-1,1] to pixels of
 * the w by h area given to SetDim, combined with the post-projection matrix, so Init2d and SetDim
 * must run before any render call. RenderImage converts each downloaded texture block into pixels
 * through the WL methods, caches the result in a per-block canvas, and repaints it only when
 * window or level changes. Blocks delivered as base64 text are first decoded by loading a data URI
 * into a hidden image, which completes asynchronously and shows up on a later frame.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JTextureBlock;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.canvas.dom.client.CanvasPixelArray;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.CssColor;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.binding.WebGLTexture;

public class ERViewCanvas implements ERRenderer {
	// Initial configuration
	float m_fGlobalDim = 1.0f;
	/**
	 * Entries 0, 1, 4 and 5 of this matrix form the 2D linear part, and 3 and 7 the translation,
	 * passed to the canvas transform.
	 */
	Matrix4x4f m_mPostProj = new Matrix4x4f();
	// Mid-render configuration
	int w, h;
	Context2d ctx = null;
	/**
	 * Off-screen canvas that a decoded block image is drawn into so its pixels can be read back
	 * with getImageData.
	 */
	Canvas scratchCanvas = null;
	Context2d scratchContext = null;
	/**
	 * RenderImage reads BytesPerVoxel*BLOCK_SIZE columns from the scratch canvas, so its 384-pixel
	 * width has to cover 3*BLOCK_SIZE for three-byte voxels.
	 */
	void Init2d(Context2d _ctx) { 
		ctx = _ctx;
		scratchCanvas = Canvas.createIfSupported();
		scratchCanvas.setWidth("384px");
		scratchCanvas.setCoordinateSpaceWidth(384);
		scratchCanvas.setHeight(JVolume.BLOCK_SIZE + "px");
		scratchCanvas.setCoordinateSpaceHeight(JVolume.BLOCK_SIZE);
		scratchContext = scratchCanvas.getContext2d();
	}
	@Override
	public Matrix4x4f PostProj() { return m_mPostProj; }
	@Override
	public void SetPostProj(Matrix4x4f m) { m_mPostProj = new Matrix4x4f(m);  }
	@Override
	public float GetGlobalDim() { return m_fGlobalDim; }
	@Override
	public void SetGlobalDim(float dimAlpha) { m_fGlobalDim = dimAlpha; }
	@Override
	public void SetDim(int width, int height) { w = width; h = height; }
	@Override
	public void ClearScreen(Vector3f color, float alpha) {
		// Maps [-1,1] onto the whole area with y pointing up: x=-1 goes to 0, x=1 to w, y=1 to row
		// 0; the post-projection is then composed on top.
		ctx.setTransform(w/2, 0.0, 0.0, -h/2, w/2, h/2);
		ctx.transform(m_mPostProj.data[0],m_mPostProj.data[1],m_mPostProj.data[4],m_mPostProj.data[5],
				m_mPostProj.data[3],m_mPostProj.data[7]);
		// Colour components in [0,1] become 0..255 by truncation, so 0.5 gives 127.
		ctx.setFillStyle(CssColor.make((int)(255.0f*color.x),(int)( 255.0f*color.y),(int)( 255.0f*color.z)));
		ctx.setGlobalAlpha(alpha);
		ctx.fillRect(-1.0, -1.0, 2.0, 2.0);
	}
	
	/**
	 * Each output pixel reads the red byte of the matching source pixel, maps black to 0 and white
	 * to 255 linearly and clamps. Example: black=100, white=200 gives scale 2.55 and offset -255,
	 * so an input of 150 becomes 127.5, which the shift truncates to 127, written as grey with
	 * full alpha. Writing one 32-bit word per pixel is order-neutral here because all three
	 * channels are equal.
	 */
	public native void WL8(JavaScriptObject imgdata_tex, JavaScriptObject raw, int width, int height, float black, float white)
	/*-{
		var max_pixels = width*height;
		var scale = 255.0 / (white - black);
		var offset = -255.0*black / (white - black);
		var pix_t = new Uint32Array(imgdata_tex.data.buffer);
		var pix_s = new Uint8Array(raw.data.buffer);
		for (var pixel = 0; pixel < max_pixels; pixel++) {
			var inval = pix_s[pixel*4+0];
			var value = Math.min(255, Math.max(0, scale*inval + offset)); 
			pix_t[pixel] = (255<<24) | (value<<16) | (value<<8) | value;  
		}
	}-*/;
	/**
	 * Same mapping as WL8, done per channel through CanvasPixelArray for blocks decoded from
	 * base64 images; R, G and B get the cast value and alpha 255.
	 */
	public void WL8raw(ImageData imgdata_tex, ImageData raw, int width, int height, float black, float white) {
		int max_pixels = width*height;
		float scale = 255.0f / (white - black);
		float offset = -255.0f*black / (white - black);
		CanvasPixelArray pix_data = raw.getData();
		CanvasPixelArray res = imgdata_tex.getData();
		for (int pixel = 0; pixel < max_pixels; pixel++) {
			int inval = pix_data.get(pixel*4);
			float value = scale*inval + offset;
			int outval = (int)value;
			res.set(pixel*4+0, outval);  
			res.set(pixel*4+1, outval);
			res.set(pixel*4+2, outval);
			res.set(pixel*4+3, 255);
		}
	}
	
	
	/**
	 * Each voxel combines the red bytes of two consecutive source pixels, the first as low byte
	 * and the second as high, so the source is twice as wide as the output. Example: 0x34 then
	 * 0x12 give 0x1234 = 4660 before scaling.
	 */
	public native void WL16(JavaScriptObject imgdata_tex, JavaScriptObject raw, int width, int height, float black, float white)
	/*-{
		var max_pixels = width*height;
		var scale = 255.0 / (white - black);
		var offset = -255.0*black / (white - black);
		var pix_t = new Uint32Array(imgdata_tex.data.buffer);
		var pix_s = new Uint8Array(raw.data.buffer);
		for (var pixel = 0; pixel < max_pixels; pixel++) {
			var inval = pix_s[2*pixel*4+0] + 256*pix_s[(2*pixel+1)*4+0];  
			var value = Math.min(255, Math.max(0, scale*inval + offset)); 
			pix_t[pixel] = (255<<24) | (value<<16) | (value<<8) | value;  
		}
	}-*/;
	/**
	 * Reads the same low/high red-byte pair per voxel as WL16 and writes the grey result into R, G
	 * and B with alpha 255.
	 */
	public void WL16raw(ImageData imgdata_tex, ImageData raw, int width, int height, float black, float white) {
		int max_pixels = width*height;
		float scale = 255.0f / (white - black);
		float offset = -255.0f*black / (white - black);
		CanvasPixelArray pix_data = raw.getData();
		CanvasPixelArray res = imgdata_tex.getData();
		for (int pixel = 0; pixel < max_pixels; pixel++) {
			int inval = (pix_data.get((2*pixel+0)*4) + 256*pix_data.get((2*pixel+1)*4));
			float value = scale*inval + offset; 
			int outval = (int)value;
			res.set(pixel*4+0, outval);
			res.set(pixel*4+1, outval);
			res.set(pixel*4+2, outval);
			res.set(pixel*4+3, 255);
		}
	}
	/**
	 * Three consecutive source pixels supply R, G and B in their red bytes. The packed word keeps
	 * red in the low byte and blue in bits 16 to 23, which a little-endian Uint32Array stores as
	 * R, G, B, A, the order ImageData uses.
	 */
	public native void WL24(JavaScriptObject imgdata_tex, JavaScriptObject raw, int width, int height, float black, float white)
	/*-{
		var max_pixels = width*height;
		var scale = 255.0 / (white - black);
		var offset = -255.0*black / (white - black);
		var pix_t = new Uint32Array(imgdata_tex.data.buffer);
		var pix_s = new Uint8Array(raw.data.buffer);
		for (var pixel = 0; pixel < max_pixels; pixel++) {
			var Rval = pix_s[(3*pixel+0)*4+0];  
			var Gval = pix_s[(3*pixel+1)*4+0];
			var Bval = pix_s[(3*pixel+2)*4+0];
			var rval = Math.min(255, Math.max(0, scale*Rval + offset));  
			var gval = Math.min(255, Math.max(0, scale*Gval + offset));
			var bval = Math.min(255, Math.max(0, scale*Bval + offset));
			pix_t[pixel] = (0xFF<<24) | (bval<<16) | (gval<<8) | rval;  
		}
	}-*/;
	/**
	 * Reads three source pixels per voxel like WL24 but sets R, G and B one by one, so byte order
	 * plays no part.
	 */
	public void WL24raw(ImageData imgdata_tex, ImageData raw, int width, int height, float black, float white) {
		int max_pixels = width*height;
		float scale = 255.0f / (white - black);
		float offset = -255.0f*black / (white - black);
		CanvasPixelArray pix_data = raw.getData();

		CanvasPixelArray res = imgdata_tex.getData();
		for (int pixel = 0; pixel < max_pixels; pixel++) {
			int Rval = pix_data.get((3*pixel+0)*4);  
			int Gval = pix_data.get((3*pixel+1)*4);
			int Bval = pix_data.get((3*pixel+2)*4);
			float rval = scale*Rval + offset;  
			float gval = scale*Gval + offset;
			float bval = scale*Bval + offset;
			res.set(pixel*4+0, (int)rval);
			res.set(pixel*4+1, (int)gval);
			res.set(pixel*4+2, (int)bval);
			res.set(pixel*4+3, 255);
		}
	}	
	
	/**
	 * Prefixes put in front of a block's base64 payload to form an image/bmp data URI;
	 * MakeImageSrcFromBase64 picks one by voxel width.
	 */
	static String b64header8 = "Qk04RAAAAAAAADgEAAAoAAAAgAAAAIAAAAABAAgAAAAAAABAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";
	static String b64header16 = "Qk04hAAAAAAAADgEAAAoAAAAAAEAAIAAAAABAAgAAAAAAACAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";
	static String b64header24 = "Qk04xAAAAAAAADgEAAAoAAAAgAEAAIAAAAABAAgAAAAAAADAAAASCwAAEgsAAAABAAAAAQAAAAAAAAEBAQACAgIAAwMDAAQEBAAFBQUABgYGAAcHBwAICAgACQkJAAoKCgALCwsADAwMAA0NDQAODg4ADw8PABAQEAAREREAEhISABMTEwAUFBQAFRUVABYWFgAXFxcAGBgYABkZGQAaGhoAGxsbABwcHAAdHR0AHh4eAB8fHwAgICAAISEhACIiIgAjIyMAJCQkACUlJQAmJiYAJycnACgoKAApKSkAKioqACsrKwAsLCwALS0tAC4uLgAvLy8AMDAwADExMQAyMjIAMzMzADQ0NAA1NTUANjY2ADc3NwA4ODgAOTk5ADo6OgA7OzsAPDw8AD09PQA+Pj4APz8/AEBAQABBQUEAQkJCAENDQwBEREQARUVFAEZGRgBHR0cASEhIAElJSQBKSkoAS0tLAExMTABNTU0ATk5OAE9PTwBQUFAAUVFRAFJSUgBTU1MAVFRUAFVVVQBWVlYAV1dXAFhYWABZWVkAWlpaAFtbWwBcXFwAXV1dAF5eXgBfX18AYGBgAGFhYQBiYmIAY2NjAGRkZABlZWUAZmZmAGdnZwBoaGgAaWlpAGpqagBra2sAbGxsAG1tbQBubm4Ab29vAHBwcABxcXEAcnJyAHNzcwB0dHQAdXV1AHZ2dgB3d3cAeHh4AHl5eQB6enoAe3t7AHx8fAB9fX0Afn5+AH9/fwCAgIAAgYGBAIKCggCDg4MAhISEAIWFhQCGhoYAh4eHAIiIiACJiYkAioqKAIuLiwCMjIwAjY2NAI6OjgCPj48AkJCQAJGRkQCSkpIAk5OTAJSUlACVlZUAlpaWAJeXlwCYmJgAmZmZAJqamgCbm5sAnJycAJ2dnQCenp4An5+fAKCgoAChoaEAoqKiAKOjowCkpKQApaWlAKampgCnp6cAqKioAKmpqQCqqqoAq6urAKysrACtra0Arq6uAK+vrwCwsLAAsbGxALKysgCzs7MAtLS0ALW1tQC2trYAt7e3ALi4uAC5ubkAurq6ALu7uwC8vLwAvb29AL6+vgC/v78AwMDAAMHBwQDCwsIAw8PDAMTExADFxcUAxsbGAMfHxwDIyMgAycnJAMrKygDLy8sAzMzMAM3NzQDOzs4Az8/PANDQ0ADR0dEA0tLSANPT0wDU1NQA1dXVANbW1gDX19cA2NjYANnZ2QDa2toA29vbANzc3ADd3d0A3t7eAN/f3wDg4OAA4eHhAOLi4gDj4+MA5OTkAOXl5QDm5uYA5+fnAOjo6ADp6ekA6urqAOvr6wDs7OwA7e3tAO7u7gDv7+8A8PDwAPHx8QDy8vIA8/PzAPT09AD19fUA9vb2APf39wD4+PgA+fn5APr6+gD7+/sA/Pz8AP39/QD+/v4A////AAAA";	
	/**
	 * Accepts widths of 1, 2 or 3 bytes per voxel; any other width returns null.
	 */
	public static String MakeImageSrcFromBase64(int BPP, String data64) {
		String src;
		switch(BPP) {
		case 1: src = "data:image/bmp;base64,"+b64header8+data64; break;
		case 2: src = "data:image/bmp;base64,"+b64header16+data64; break;
		case 3: src = "data:image/bmp;base64,"+b64header24+data64; break;
		default: return null;
		}
		return src;
	}
	
	/**
	 * Once the hidden image has loaded it leaves the page, becomes the block's pData, and state 3
	 * marks it ready for RenderImage.
	 */
	class MyDataURILoadHandler implements LoadHandler {
		JTextureBlock tb;
		Image img;
		public MyDataURILoadHandler(JTextureBlock _tb, Image _img) { tb = _tb; img = _img; }
		public void onLoad(LoadEvent event) { 
			RootPanel.get().remove(img);
			// pData changes type here from base64 string to Image, so readers of pData must check
			// pData2 first.
			tb.pData = img;
			tb.pData2 = 3;
		}
	}
	
	/**
	 * Draws each downloaded block as a textured quad: unit corners pass through the block's
	 * units-to-world matrix, then world-to-projected and the post-projection, and pixels come from
	 * the block's cached canvas.
	 */
	@Override
	public void RenderImage(ERImage pImg, ERViewport pView, Matrix4x4f mInView, float alpha) {
		if (pImg == null) return;
		if (pView == null) return;
		JVolume pGLImg = pImg;
		// A full image not yet downloaded first draws its thumbnail underneath; blocks already
		// downloaded are still drawn over it below.
		if ((!pImg.IsDownloaded()) && (!pImg.IsThumb())) {
			RenderImage(pImg.GetThumbnail(), pView, mInView, alpha);
			pImg.CameraLookingFrom(pView.GetPosition());
		}
		float fWindow = pView.GetWLWindow();
		float fLevel = pView.GetWLLevel();
		// These voxel values map to 0 and 255 for the viewport's window and level.
		float black = pGLImg.GetBlackVoxelValue(fWindow, fLevel);
		float white = pGLImg.GetWhiteVoxelValue(fWindow, fLevel);
		Vector3f unit_corners[] = {
				new Vector3f(0.0f,0.0f,0.0f),
				new Vector3f(1.0f,0.0f,0.0f),
				new Vector3f(1.0f,1.0f,0.0f),
				new Vector3f(0.0f,1.0f,0.0f)
		};
		Vector3f geometry_corners[] = new Vector3f[4];
		Vector3f texture_corners[] = new Vector3f[4];
		Matrix4x4f mW2P = m_mPostProj.multiply(pView.GetWorldToProjected(mInView));

		// Set after the nested thumbnail call, which sets its own alpha, so full-resolution blocks
		// use this value.
		ctx.setGlobalAlpha(alpha*m_fGlobalDim);

		for(int cBlock = 0; cBlock < pGLImg.GetNumBlocks(); cBlock++) {
			JTextureBlock tb = pGLImg.GetBlockDescriptor(cBlock);
			if (tb.IsDownloaded()) {
				Matrix4x4f mU2W = tb.UnitsToWorldCoords;
				Matrix4x4f mU2T = tb.UnitsToTextureCoords;
				// Corner 0 is (0,0), 1 is (1,0), 2 is (1,1) and 3 is (0,1); texture corners give
				// the used texture extent and geometry corners the projected position.
				for(int i = 0; i < 4; i++) {
					texture_corners[i] = mU2T.tra_h(unit_corners[i]);
					Vector3f c_w = mU2W.tra_h(unit_corners[i]);
					geometry_corners[i] = mW2P.tra_h(c_w);
				}
				boolean bNewCanvas = false;
				// Once created, the block's canvas is reused, so frames with unchanged
				// window/level skip all pixel work.
				if (tb.pCache == null) {
					bNewCanvas = true;
					Canvas canvas_tex = Canvas.createIfSupported();
					canvas_tex.setWidth(JVolume.BLOCK_SIZE + "px");
					canvas_tex.setCoordinateSpaceWidth(JVolume.BLOCK_SIZE);
					canvas_tex.setHeight(JVolume.BLOCK_SIZE + "px");
					canvas_tex.setCoordinateSpaceHeight(JVolume.BLOCK_SIZE);
					tb.pCache = canvas_tex;
				}
				// pData2 of zero or less means pData is a raw pixel object for the native WL
				// methods; 1 a base64 string not yet requested, 2 an image loading, 3 a loaded
				// Image. bBase64Source is read before the state changes below.
				boolean bNeedWL= !tb.IsCachedWL(fWindow, fLevel);
				boolean bBase64Source = tb.pData2 > 0;
				if (bNeedWL || bNewCanvas) {
					// Moving the state to 2 keeps later frames from starting a second load while
					// this one is pending.
					if (tb.pData2 == 1) {
						String base64 = (String)tb.pData;
						String src = MakeImageSrcFromBase64(pImg.BytesPerVoxel(), base64);
						tb.pData2 = 2;
						Image img = new Image();
						img.setVisible(false);
						img.addLoadHandler(new MyDataURILoadHandler(tb, img));
						RootPanel.get().add(img);
						img.setUrl(src);
					}
					// Paint into the canvas
					Context2d ctx_tex = ((Canvas)tb.pCache).getContext2d();
					ImageData imgdat_tex = ctx_tex.createImageData(JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE);
					if (!bBase64Source) {
						// A width other than 1, 2 or 3 leaves the new ImageData untouched yet
						// still marks the window/level as cached.
						switch(pImg.BytesPerVoxel()) {
						case 1: WL8(imgdat_tex, (JavaScriptObject)tb.pData, JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE, black, white); break;
						case 2: WL16(imgdat_tex, (JavaScriptObject)tb.pData, JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE, black, white); break;
						case 3: WL24(imgdat_tex, (JavaScriptObject)tb.pData, JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE, black, white); break;
						} 

					} else {
						// An unloaded block is skipped; CachedWL is never reached, so bNeedWL
						// stays true and the next frame retries.
						if (tb.pData2 < 3) continue;
						int BPP = pImg.BytesPerVoxel();
						Image bmp = (Image)tb.pData;
						scratchContext.drawImage(ImageElement.as(bmp.getElement()), 0.0, 0.0);
						// Each output pixel takes BPP source pixels, hence the BPP*BLOCK_SIZE read
						// width.
						ImageData rawData = scratchContext.getImageData(0.0, 0.0, BPP*JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE);
						switch(BPP) {
						case 1: WL8raw(imgdat_tex, rawData,JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE, black, white); break;
						case 2: WL16raw(imgdat_tex, rawData,JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE, black, white); break;
						case 3: WL24raw(imgdat_tex, rawData,JVolume.BLOCK_SIZE, JVolume.BLOCK_SIZE, black, white); break;								
						} 
					}
					// Render the corresponding image block
					ctx_tex.putImageData(imgdat_tex, 0, 0);
					// Lets IsCachedWL report a match on later frames with the same window and
					// level.
					tb.CachedWL(fWindow, fLevel);				
				} 

				// Base64 blocks use corner 3 as origin, 2 as u end and 0 as v end, flipping the
				// block vertically; raw blocks use 0, 1 and 3.
				int idxo = bBase64Source ? 3 : 0;
				int idxu = bBase64Source ? 2 : 1;
				int idxv = bBase64Source ? 0 : 3;
				// Projected x, y become pixels with y flipped: with w=800, h=600, x=0.5 gives 600
				// and y=0.5 gives 150.
				float p0x = geometry_corners[idxo].x*w/2+w/2;
				float p0y = geometry_corners[idxo].y*-h/2+h/2;
				
				float p1x = geometry_corners[idxu].x*w/2+w/2;
				float p1y = geometry_corners[idxu].y*-h/2+h/2;
				
				float p3x = geometry_corners[idxv].x*w/2+w/2;
				float p3y = geometry_corners[idxv].y*-h/2+h/2;
				
				// Screen step per texel along u and v, each edge split into 127 steps; with p0
				// these form the affine transform from texels to the on-screen quad.
				float dux = (p1x - p0x)/127;
				float duy = (p1y - p0y)/127;
				float dvx = (p3x - p0x)/127;
				float dvy = (p3y - p0y)/127;

				Vector3f color = new Vector3f(1.0f,1.0f,0.0f);
				ctx.setStrokeStyle(CssColor.make(
						(int)(255.0f*color.x),(int)( 255.0f*color.y),(int)( 255.0f*color.z)));
				ctx.setFillStyle(CssColor.make(
						(int)(255.0f*color.x),(int)( 255.0f*color.y),(int)( 255.0f*color.z)));

				// Pad the destination rectangle by about one screen pixel
				float fZoomX = (float)Math.sqrt(dux*dux+duy*duy);
				float fZoomY = (float)Math.sqrt(dvx*dvx+dvy*dvy);
				float fTweakX = 0.0f;
				float fTweakY = 0.0f;
				// When a texel covers less than a pixel, x padding becomes 1/fZoomX texels, about
				// one screen pixel: fZoomX 0.5 gives 2. The y padding is always 1/fZoomY.
				if (fZoomX < 1.0f) {
					fTweakX = 1.0f / fZoomX;
				}
				fTweakY = 1.0f / fZoomY;

				ctx.setTransform(dux,duy,dvx,dvy,p0x,p0y);
				Vector3f tex_dim = tb.texture_size;
				float sx = 1.0f;
				float sy = 1.0f;
				// Used texture size at corner (1,1), less one texel because the copy starts at
				// texel 1 in both axes.
				float sw = texture_corners[2].x*tex_dim.x -1.0f;
				float sh = texture_corners[2].y*tex_dim.y-1.0f;
				// For base64 blocks the used rows sit at the bottom of the canvas, matching the
				// vertical flip chosen above.
				if (bBase64Source)
					sy = JVolume.BLOCK_SIZE - sh;
				ctx.drawImage(((Canvas)tb.pCache).getCanvasElement(), sx, sy, sw, sh, -fTweakX, -fTweakY, JVolume.BLOCK_SIZE+fTweakX, JVolume.BLOCK_SIZE+fTweakY);
			}
		}
	}
	public void RenderText(TextRenderParam param, float textAlpha) {
		
	}
	/**
	 * _coords holds four floats per line (x0, y0, x1, y1), all stroked as one path. Width is the
	 * reciprocal of the smaller pixel scale: data[0]=data[5]=1 with w=800, h=600 gives 1/300,
	 * about one pixel.
	 */
	@Override
	public void RenderLine(float[] _coords, int numLines, Vector3f color, float alpha) {
		ctx.setTransform(w/2, 0.0, 0.0, -h/2, w/2, h/2);
		ctx.transform(m_mPostProj.data[0],m_mPostProj.data[1],m_mPostProj.data[4],m_mPostProj.data[5],
				m_mPostProj.data[3],m_mPostProj.data[7]);
		ctx.setStrokeStyle(CssColor.make((int)(255.0f*color.x), (int)(255.0f*color.y), (int)(255.0f*color.z)));
		float scale = 1.0f / Math.min(m_mPostProj.data[0] * w/2, m_mPostProj.data[5] * h/2);
		ctx.setLineWidth(scale);
		ctx.setGlobalAlpha(alpha*m_fGlobalDim);
		ctx.beginPath();
		for(int i = 0; i < numLines; i++) {
			ctx.moveTo(_coords[i*4+0],_coords[i*4+1]);
			ctx.lineTo(_coords[i*4+2],_coords[i*4+3]);
		}
		ctx.stroke();
	}
	/**
	 * The path visits the four corner pairs in the order first, second, fourth, third, then fills
	 * and strokes with RenderLine's width rule.
	 */
	@Override
	public void RenderSolidRect(float[] _cornercoords, Vector3f color, float alpha) {
		ctx.setTransform(w/2, 0.0, 0.0, -h/2, w/2, h/2);
		ctx.transform(m_mPostProj.data[0],m_mPostProj.data[1],m_mPostProj.data[4],m_mPostProj.data[5],
				m_mPostProj.data[3],m_mPostProj.data[7]);
		ctx.setStrokeStyle(CssColor.make((int)(255.0f*color.x), (int)(255.0f*color.y), (int)(255.0f*color.z)));
		ctx.setFillStyle(CssColor.make((int)(255.0f*color.x), (int)(255.0f*color.y), (int)(255.0f*color.z)));
		float scale = 1.0f / Math.min(m_mPostProj.data[0] * w/2, m_mPostProj.data[5] * h/2);
		ctx.setLineWidth(scale);
		ctx.setGlobalAlpha(alpha*m_fGlobalDim);
		ctx.beginPath();
		ctx.moveTo(_cornercoords[0],_cornercoords[1]);
		ctx.lineTo(_cornercoords[2],_cornercoords[3]);
		ctx.lineTo(_cornercoords[6],_cornercoords[7]);
		ctx.lineTo(_cornercoords[4],_cornercoords[5]);
		ctx.closePath();
		ctx.fill();
		ctx.stroke();
	}
	@Override
	public void RenderSprite(WebGLTexture texture, float[] _coords, float[] _texcoords, float alpha) {
		// Empty call, this renderer won't do sprites
	}
	/**
	 * anchor/3 chooses top, middle or bottom and anchor%3 left, center or right, so 5 gives middle
	 * and right; values outside 0..8 keep the context's previous settings.
	 */
	@Override
	public void RenderText(String text, int anchor, float size, float maxwidth, 
			Vector3f pos, ERViewport vp, 
			Matrix4x4f postScale, Vector3f color, float textAlpha) {

		switch(anchor/3) {
		case 0: ctx.setTextBaseline("top"); break;
		case 1: ctx.setTextBaseline("middle"); break;
		case 2: ctx.setTextBaseline("bottom"); break;
		}
		
		switch(anchor%3) {
		case 0: ctx.setTextAlign("left"); break;
		case 1: ctx.setTextAlign("center"); break;
		case 2: ctx.setTextAlign("right"); break;
		}
		ctx.setFillStyle(CssColor.make((int)(255.0f*color.x), (int)(255.0f*color.y), (int)(255.0f*color.z)));
		// Text is placed in plain pixels, so the transform left by other methods is reset.
		ctx.setTransform(1.0, 0.0, 0.0, 1.0, 0.0, 0.0);
		// size is a fraction of half the viewport's pixel rows: 0.05 with 600 rows gives 15,
		// truncated to a whole pixel size.
		size *= vp.GetPixelRows(0) / 2.0f;
		int px_size = (int)size;
		ctx.setFont("normal bold "+px_size+"px verdana");
		Vector3f pos_t = m_mPostProj.tra_h(pos);
		// A negative maxwidth means no limit; otherwise fillText fits the text within maxwidth
		// pixels.
		if (maxwidth < 0.0f)
			ctx.fillText(text, pos_t.x*w/2+w/2, -pos_t.y*h/2+h/2);
		else
			ctx.fillText(text, pos_t.x*w/2+w/2, -pos_t.y*h/2+h/2, maxwidth);
	}
}
