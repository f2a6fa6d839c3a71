// 16-bit monochrome, uploaded as RGBA4444: the four nibbles give the value back
precision highp float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  float v = dot(texture2D(myTexture, v_texcoord), vec4(61440.0, 3840.0, 240.0, 15.0)) / 65535.0;
  float g = clamp(v * cWL.x + cWL.y, 0.0, 1.0);
  gl_FragColor = vec4(g, g, g, globalAlpha);
}
