/*
 * Draws into a WebGL context: window/level-mapped volume image blocks, textured sprites, glyph
 * text from a font texture, line segments and flat-coloured rectangles. InitGL creates one
 * position buffer and one texture-coordinate buffer, and every draw call overwrites their leading
 * floats with bufferSubData before drawing, so InitGL must run first. Shader programs are looked
 * up by slot in m_shaders: image shaders by bytes per voxel, text, sprite and flat-colour ones at
 * fixed slots. Every draw scales its alpha by the shared global dim factor, and most transform
 * through m_mPostProj.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERImage;
import com.calretro.epvweb.shared.JVolume;
import com.calretro.epvweb.shared.Matrix4x4f;
import com.calretro.epvweb.shared.Vector3f;
import com.googlecode.gwtgl.array.Float32Array;
import com.googlecode.gwtgl.binding.WebGLBuffer;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLTexture;

public class ERViewGL implements ERRenderer
{
    WebGLRenderingContext _GL;

    WebGLBuffer coordsBuffer = null;
    WebGLBuffer texturecoordsBuffer = null;

    Float32Array coordsArray;
    Float32Array texcoordsArray;

    /**
     * Slots in use: 3 for text, 4 for sprites, 5 for lines and solid rectangles, and
     * bytes-per-voxel minus one for images; their programs and handles are read here but never
     * set.
     */
    ShaderAttributes[] m_shaders = new ShaderAttributes[6];

    /**
     * Multiplied into the alpha of every draw, so setting it to 0.5 halves the opacity of
     * everything rendered.
     */
    float m_fGlobalDim = 1.0f;
    /**
     * Applied after the view's projection; sprites, text, lines and rectangles use it as their
     * whole transform.
     */
    Matrix4x4f m_mPostProj = new Matrix4x4f();

    @Override
    public Matrix4x4f PostProj() { return m_mPostProj; }
    @Override
    public void SetPostProj(Matrix4x4f m) { m_mPostProj = new Matrix4x4f(m); }

    @Override
    public float GetGlobalDim() { return m_fGlobalDim;}
    @Override
    public void SetGlobalDim(float dimAlpha) {m_fGlobalDim = dimAlpha;}

    public ERViewGL(){
        // Filled up front so that every slot is non-null before its handles are read.
        for (int i=0;i<6;i++){m_shaders[i]=new ShaderAttributes();}
    }

    @Override
    public void SetDim(int width, int height) {}

    /**
     * The lengths of coords and texcoords fix the buffer sizes for the renderer's lifetime; later
     * calls copy their data into these arrays, and a longer array cannot be written into them.
     */
    public void InitGL(WebGLRenderingContext gl, float[] coords, float[] texcoords) {
        // The same buffers are reused for rendering images, sprites, text, lines and solid rectangles:
        _GL = gl;
        coordsBuffer = _GL.createBuffer();
        _GL.bindBuffer(_GL.ARRAY_BUFFER, coordsBuffer);
        // DYNAMIC_DRAW because the contents are rewritten on almost every draw call.
        coordsArray = Float32Array.create(coords);
        _GL.bufferData(_GL.ARRAY_BUFFER, coordsArray, _GL.DYNAMIC_DRAW);

        texturecoordsBuffer = _GL.createBuffer();
        _GL.bindBuffer(_GL.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray = Float32Array.create(texcoords);
        _GL.bufferData(_GL.ARRAY_BUFFER, texcoordsArray, _GL.DYNAMIC_DRAW);
    }

    @Override
    public void ClearScreen(Vector3f color, float alpha)
    {
        _GL.clearColor(color.x, color.y, color.z, alpha);
        // Depth is cleared together with colour on every call.
        _GL.clear(_GL.COLOR_BUFFER_BIT | _GL.DEPTH_BUFFER_BIT);
    }

    @Override
    public void RenderSprite(WebGLTexture texture, float[] _coords, float[] _texcoords, float alpha)
    {
        _GL.useProgram(m_shaders[4].m_shaderProgram);
        _GL.enable(_GL.BLEND);
        _GL.blendFunc(_GL.SRC_ALPHA, _GL.ONE_MINUS_SRC_ALPHA);

        _GL.enableVertexAttribArray(m_shaders[4].m_a_positionHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, coordsBuffer);
        // Only the leading floats are overwritten; the rest keep older data, which is harmless
        // because only four vertices are drawn.
        coordsArray.set(_coords);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, coordsArray);
        // Two floats per vertex, so the four sprite corners take eight floats in triangle-strip
        // order.
        _GL.vertexAttribPointer(m_shaders[4].m_a_positionHandle, 2, _GL.FLOAT, false, 0, 0);

        _GL.enableVertexAttribArray(m_shaders[4].m_a_texcoordHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(_texcoords);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(m_shaders[4].m_a_texcoordHandle, 2, _GL.FLOAT, false, 0, 0);

        _GL.uniformMatrix4fv(m_shaders[4].m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1i(m_shaders[4].m_u_samplerHandle, 0);
        _GL.uniform1f(m_shaders[4].m_u_alphaHandle, alpha*m_fGlobalDim);

        _GL.activeTexture(_GL.TEXTURE0);
        _GL.bindTexture(_GL.TEXTURE_2D, texture);
        _GL.drawArrays(_GL.TRIANGLE_STRIP, 0, 4);
    }

    static float[] wl_mod = new float[4];
    @Override
    public void RenderImage(ERImage pImg, ERViewport pView, Matrix4x4f mInView, float alpha)
    {
        // A missing image or viewport draws nothing.
        if (pImg == null)
            return;
        if (pView == null)
            return;

        JVolume  pGLImg = pImg;

        // While the full image is still arriving, its thumbnail is drawn first and the blocks
        // already downloaded are then drawn over it; the viewer position is passed to the image as
        // well.
        if (!pImg.IsDownloaded() && !pImg.IsThumb())
        {
            RenderImage(pImg.GetThumbnail(), pView, mInView, alpha);
            pImg.CameraLookingFrom(pView.GetPosition());
        }

        // E.g. an image with 2 bytes per voxel uses shader slot 1.
        int ish = pGLImg.BytesPerVoxel()-1;
        _GL.useProgram(m_shaders[ish].m_shaderProgram);
        _GL.enable(_GL.BLEND);
        _GL.blendFunc(_GL.SRC_ALPHA, _GL.ONE_MINUS_SRC_ALPHA);

        float fWindow = pView.GetWLWindow();
        float fLevel = pView.GetWLLevel();
        float black = pGLImg.GetBlackVoxelValue(fWindow, fLevel);
        float white = pGLImg.GetWhiteVoxelValue(fWindow, fLevel);
        float fw = pGLImg.VoxelToTexel(white);
        float fb = pGLImg.VoxelToTexel(black);
        // For texels t, t*one_over_b - a_over_b sends fb to 0 and fw to 1; with fb=0.25 and
        // fw=0.75 the pair is (2, 0.5), so t=0.5 maps to 0.5. Equal fb and fw give an infinite or
        // NaN scale, not an exception.
        float one_over_b = 1.0f/(fw-fb);
        float a_over_b = (fb)/(fw - fb);

        // Unit square corners in triangle-strip order, used both as positions and as texture
        // coordinates; each block's U2W and U2T matrices carry it into world and texture space.
        float[] units = {
                0,0,0,
                1,0,0,
                0,1,0,
                1,1,0
        };
        // Composed so that the view's world-to-projected transform is applied first and the
        // post-projection matrix last.
        Matrix4x4f mW2P
                = m_mPostProj.multiply(
                pView.GetWorldToProjected(mInView));

        _GL.enableVertexAttribArray(m_shaders[ish].m_a_positionHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(units);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, coordsArray);
        // Three components per vertex here, unlike the two used by the other draw calls.
        _GL.vertexAttribPointer(m_shaders[ish].m_a_positionHandle, 3, _GL.FLOAT, false, 0, 0);

        _GL.enableVertexAttribArray(m_shaders[ish].m_a_texcoordHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(units);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(m_shaders[ish].m_a_texcoordHandle, 3, _GL.FLOAT, false, 0, 0);

        _GL.uniformMatrix4fv(m_shaders[ish].m_u_mW2P, false, mW2P.data);
        _GL.uniform2f(m_shaders[ish].m_u_wlHandle, one_over_b, -a_over_b);
        _GL.uniform1i(m_shaders[ish].m_u_samplerHandle, 0);
        _GL.uniform1f(m_shaders[ish].m_u_alphaHandle, alpha * m_fGlobalDim);

        // Each downloaded block is drawn as its own quad with its own matrices and texture; blocks
        // not yet downloaded are skipped, leaving the thumbnail visible beneath.
        for (int cBlock = 0; cBlock< pGLImg.GetNumBlocks(); cBlock++) {
            if (pGLImg.GetBlockDescriptor(cBlock).IsDownloaded()) {
                _GL.uniformMatrix4fv(m_shaders[ish].m_u_mU2W, false,
                        pGLImg.GetBlockDescriptor(cBlock).UnitsToWorldCoords.data);

                _GL.uniformMatrix4fv(m_shaders[ish].m_u_mU2T, false,
                        pGLImg.GetBlockDescriptor(cBlock).UnitsToTextureCoords.data);

                _GL.activeTexture(_GL.TEXTURE0);
                // The texture stays locked only for the duration of this block's draw and is
                // released right after.
                _GL.bindTexture(_GL.TEXTURE_2D, (WebGLTexture) pGLImg.LockTexture(cBlock));
                _GL.drawArrays(_GL.TRIANGLE_STRIP, 0, 4); // unit quad
                pGLImg.ReleaseTexture(cBlock);
            }
        }
    }

    /**
     * Draws p.numQuads glyphs, reading four consecutive vertices per glyph from p._coords and
     * p._texcoords.
     */
    public void RenderText(TextRenderParam p, float textAlpha)
    {
        _GL.useProgram(m_shaders[3].m_shaderProgram);
        _GL.enable(_GL.BLEND);
        _GL.blendFunc(_GL.SRC_ALPHA, _GL.ONE_MINUS_SRC_ALPHA);

        _GL.enableVertexAttribArray(m_shaders[4].m_a_positionHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(p._coords);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[4].m_a_positionHandle, 2, _GL.FLOAT, false, 0, 0);

        _GL.enableVertexAttribArray(m_shaders[4].m_a_texcoordHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, texturecoordsBuffer);
        texcoordsArray.set(p._texcoords);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, texcoordsArray);
        _GL.vertexAttribPointer(m_shaders[4].m_a_texcoordHandle, 2, _GL.FLOAT, false, 0, 0);

        _GL.uniformMatrix4fv(m_shaders[3].m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1i(m_shaders[3].m_u_samplerHandle, 0);
        _GL.uniform1f(m_shaders[3].m_u_alphaHandle, textAlpha*m_fGlobalDim);
        // The pen colour carries its own alpha, while textAlpha scaled by the dim factor goes into
        // the separate alpha uniform.
        _GL.uniform4f(m_shaders[3].m_u_penColorHandle,
                p.color.x, p.color.y, p.color.z, p.alpha);

        _GL.activeTexture(_GL.TEXTURE0);
        _GL.bindTexture(_GL.TEXTURE_2D, JGLFont.fontTexture);

        for (int i=0;i<p.numQuads;i++)
        {
            // Glyph i starts at vertex i*4, so the buffers must hold at least numQuads*4 vertices.
            _GL.drawArrays(_GL.TRIANGLE_STRIP, i*4, 4); // one quad per glyph
        }
    }

    @Override
    public void RenderLine(float[] _coords, int numLines, Vector3f color, float alpha)
    {
        // The flat-colour shader needs positions only, no texture coordinates.
        _GL.useProgram(m_shaders[5].m_shaderProgram);
        _GL.enable(_GL.BLEND);
        _GL.blendFunc(_GL.SRC_ALPHA, _GL.ONE_MINUS_SRC_ALPHA);

        _GL.enableVertexAttribArray(m_shaders[5].m_a_positionHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(_coords);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[5].m_a_positionHandle, 2, _GL.FLOAT, false, 0, 0);

        _GL.uniformMatrix4fv(m_shaders[5].m_u_mTransformHandle, false, m_mPostProj.data);
        // The dim factor goes into both this uniform and the pen colour's alpha below.
        _GL.uniform1f(m_shaders[5].m_u_alphaHandle, m_fGlobalDim);
        _GL.uniform4f(m_shaders[5].m_u_penColorHandle,
                color.x, color.y, color.z, alpha * m_fGlobalDim);

        for (int i=0; i<numLines; i++) {
            // Each line takes two vertices (four floats), so numLines lines read 4*numLines floats
            // from _coords.
            _GL.drawArrays(_GL.LINES, i*2, 2);
        }
    }

    @Override
    public void RenderSolidRect(float[] _cornercoords, Vector3f color, float alpha) {
        _GL.useProgram(m_shaders[5].m_shaderProgram);
        _GL.enable(_GL.BLEND);
        _GL.blendFunc(_GL.SRC_ALPHA, _GL.ONE_MINUS_SRC_ALPHA);

        _GL.enableVertexAttribArray(m_shaders[5].m_a_positionHandle);
        _GL.bindBuffer(_GL.ARRAY_BUFFER, coordsBuffer);
        coordsArray.set(_cornercoords);
        _GL.bufferSubData(_GL.ARRAY_BUFFER, 0, coordsArray);
        _GL.vertexAttribPointer(m_shaders[5].m_a_positionHandle, 2, _GL.FLOAT, false, 0, 0);

        _GL.uniformMatrix4fv(m_shaders[5].m_u_mTransformHandle, false, m_mPostProj.data);
        _GL.uniform1f(m_shaders[5].m_u_alphaHandle, m_fGlobalDim);
        _GL.uniform4f(m_shaders[5].m_u_penColorHandle,
                color.x, color.y, color.z, alpha * m_fGlobalDim);

        // The four corners in _cornercoords must be in triangle-strip order, as eight floats.
        _GL.drawArrays(_GL.TRIANGLE_STRIP, 0, 4); // 1st quad
    }

    @Override
    public void RenderText(String text, int anchor, float size, float maxwidth, Vector3f pos, ERViewport vp, Matrix4x4f postScale, Vector3f color, float textAlpha)
    {
        // One-element arrays act as output parameters for the laid-out text size.
        float fTotalWidth[] = new float[1];
        float fTotalHeight[] = new float[1];
        // Fill up our VB arrays with geometry from JGLFont:
        float[] coords = new float[ERViewMobile.GEOMETRY_BUFFER_SIZE];
        float[] texcoords = new float[ERViewMobile.GEOMETRY_BUFFER_SIZE];

        TextRenderParam tp = new TextRenderParam();
        tp._coords = coords;
        tp._texcoords = texcoords;

        tp.color = color;
        // The pen alpha is fixed; fading is controlled through textAlpha instead.
        tp.alpha = 0.99f;

        // Glyphs are laid out at the origin with scale 1, and the returned count is the number of
        // quads written.
        tp.numQuads = JGLFont.RenderText(0, 0, 1,
                text, ERViewMobile.MAXCHARS, JGLFont.font_texture_dimension,
                JGLFont.font_texture_tilesize, JGLFont.font_texture_metrics,
                coords, texcoords, fTotalWidth, fTotalHeight);

        // Moves and scales the laid-out vertices in place, using the measured width and height for
        // the anchor and size.
        vp.PositionAndScale(anchor, pos.x, pos.y, -2, size, coords, tp.numQuads * 4, fTotalWidth[0], fTotalHeight[0], postScale);
        RenderText(tp, textAlpha);
    }
}
