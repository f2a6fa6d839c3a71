// 24-bit colour (RGB texture) under window/level
precision highp float;
uniform sampler2D myTexture;
uniform vec2 cWL;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  vec3 c = clamp(texture2D(myTexture, v_texcoord).rgb * cWL.x + cWL.y, 0.0, 1.0);
  gl_FragColor = vec4(c, globalAlpha);
}
