package rs.lib.mp.pixi

/**
 * A pixel rectangle of a texture.
 */
class TextureRegion(val texture: Texture, val frame: Rectangle)
