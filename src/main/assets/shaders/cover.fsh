precision mediump float;
uniform sampler2D texture;
uniform vec4 color;
varying vec2 textureCoord;

void main() {
    vec4 base = texture2D(texture, textureCoord);
    gl_FragColor = vec4(mix(base.rgb, color.rgb, color.a), base.a);
}
