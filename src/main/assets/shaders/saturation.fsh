precision mediump float;
uniform sampler2D texture;
uniform float saturation;
varying vec2 textureCoord;

void main() {
    vec4 color = texture2D(texture, textureCoord);
    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));
    gl_FragColor = vec4(mix(vec3(luminance), color.rgb, saturation), color.a);
}
