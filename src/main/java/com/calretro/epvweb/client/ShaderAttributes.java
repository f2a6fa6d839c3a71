/*
 * Plain holder with no behaviour. Attribute locations are GL integer indices and uniforms are
 * location objects. All fields are package-private, so only code in this package fills and reads
 * them.
 */
package com.calretro.epvweb.client;

import com.googlecode.gwtgl.binding.WebGLProgram;
import com.googlecode.gwtgl.binding.WebGLUniformLocation;

// A linked shader program with its attribute and uniform handles
public class ShaderAttributes {
  WebGLProgram m_shaderProgram;
  int m_a_positionHandle;
  int m_a_texcoordHandle;
  WebGLUniformLocation m_u_alphaHandle;
  WebGLUniformLocation m_u_samplerHandle;
  WebGLUniformLocation m_u_wlHandle;
  WebGLUniformLocation m_u_mU2W;
  WebGLUniformLocation m_u_mU2T;
  WebGLUniformLocation m_u_mW2P;
  WebGLUniformLocation m_u_penColorHandle;
  WebGLUniformLocation m_u_mTransformHandle;
}
