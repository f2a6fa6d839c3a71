// Image blocks: the unit quad goes to world space, then to the screen; matrices arrive row-major
attribute vec3 a_position;
attribute vec3 a_texcoord;
uniform mat4 mUnitsToWorld;
uniform mat4 mUnitsToTex;
uniform mat4 mWorldToProjected;
varying vec2 v_texcoord;
void main() {
  gl_Position = vec4(a_position, 1.0) * mUnitsToWorld * mWorldToProjected;
  v_texcoord = (vec4(a_texcoord, 1.0) * mUnitsToTex).xy;
}
