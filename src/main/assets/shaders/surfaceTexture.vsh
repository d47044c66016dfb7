attribute vec4 position;
attribute vec4 textureCoordIn;
uniform mat4 textureTransform;
varying vec2 textureCoord;

void main() {
    gl_Position = position;
    textureCoord = (textureTransform * textureCoordIn).xy;
}
