precision mediump float;
uniform sampler2D texture;
uniform float texelWidthOffset;
uniform float texelHeightOffset;
varying vec2 textureCoord;

void main() {
    vec2 step = vec2(texelWidthOffset, texelHeightOffset);
    vec4 sum = texture2D(texture, textureCoord) * 0.2270;
    sum += texture2D(texture, textureCoord + step * 1.3846) * 0.3162;
    sum += texture2D(texture, textureCoord - step * 1.3846) * 0.3162;
    sum += texture2D(texture, textureCoord + step * 3.2308) * 0.0703;
    sum += texture2D(texture, textureCoord - step * 3.2308) * 0.0703;
    gl_FragColor = sum;
}
