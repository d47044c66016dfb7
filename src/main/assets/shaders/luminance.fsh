precision mediump float;
uniform sampler2D texture;
uniform float rangeReduction;
varying vec2 textureCoord;

void main() {
    vec4 color = texture2D(texture, textureCoord);
    float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));
    float reduction = (0.5 - luminance) * rangeReduction;
    gl_FragColor = vec4(color.rgb + vec3(reduction), color.a);
}
