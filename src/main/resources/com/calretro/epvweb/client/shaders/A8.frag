// Font: the texture's alpha in the pen colour
precision mediump float;
uniform sampler2D myTexture;
uniform vec4 penCol;
uniform float globalAlpha;
varying vec2 v_texcoord;
void main() {
  gl_FragColor = vec4(penCol.rgb, penCol.a * texture2D(myTexture, v_texcoord).a * globalAlpha);
}
