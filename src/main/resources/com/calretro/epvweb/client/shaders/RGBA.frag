// Sprites
precision mediump float;
uniform sampler2D myTexture;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  vec4 c = texture2D(myTexture, v_texcoord);
  gl_FragColor = vec4(c.rgb, c.a * globalAlpha);
}
