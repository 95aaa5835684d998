// Stand-in for AndEngine (GLES1): texture filtering options, which only matter to the GPU.
package org.anddev.andengine.opengl.texture;

public enum TextureOptions {
	DEFAULT, BILINEAR, BILINEAR_PREMULTIPLYALPHA
}
