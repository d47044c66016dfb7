attribute vec4 position;
attribute vec2 textureCoordIn;
varying vec2 textureCoord;

void main() {
    gl_Position = position;
    textureCoord = textureCoordIn;
}
