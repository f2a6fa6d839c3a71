// Overlays given in projected space, moved by the post-projection transform (row-major)
attribute vec2 a_position;
attribute vec2 a_texcoord;
uniform mat4 mTransform;
varying vec2 v_texcoord;
void main() {
  gl_Position = vec4(a_position, 0.0, 1.0) * mTransform;
  v_texcoord = a_texcoord;
}
