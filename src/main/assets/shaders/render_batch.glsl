// Sprite batch. Per vertex: position xy + texture uv, overlay rgba, color rgba (half floats).
// A pixel is texture * overlay + color: a plain sprite has overlay 0, so it shows its color; a
// textured sprite has the tint and alpha in overlay and the color offsets in color.
// Variants: PMA for premultiplied textures, WITH_DISCARD to drop clear pixels (stencil masks).
#ifdef VERTEX
uniform mat4 uMVMatrix;
attribute vec4 aPositionUv;
attribute vec4 aOverlay;
attribute vec4 aColor;
varying vec2 vUv;
varying vec4 vOverlay;
varying vec4 vColor;

void main() {
    vUv = aPositionUv.zw;
    vOverlay = aOverlay;
    vColor = aColor;
    gl_Position = uMVMatrix * vec4(aPositionUv.xy, 0.0, 1.0);
}
#endif

#ifdef FRAGMENT
precision mediump float;
uniform sampler2D uTexture;
varying vec2 vUv;
varying vec4 vOverlay;
varying vec4 vColor;

void main() {
    vec4 t = texture2D(uTexture, vUv);
#ifdef PMA
    vec4 c = t * vec4(vOverlay.rgb * vOverlay.a, vOverlay.a) + vec4(vColor.rgb * vColor.a, vColor.a);
#else
    vec4 c = t * vOverlay + vColor;
#endif
#ifdef WITH_DISCARD
    if (c.a < 0.01) discard;
#endif
    gl_FragColor = c;
}
#endif
