// 8-bit monochrome (ALPHA texture) under window/level
precision highp float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  float g = clamp(texture2D(myTexture, v_texcoord).a * cWL.x + cWL.y, 0.0, 1.0);
  gl_FragColor = vec4(g, g, g, globalAlpha);
}
