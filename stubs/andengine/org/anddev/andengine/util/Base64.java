// Stand-in for AndEngine (GLES1): Base64, encoding exactly as Android's does with the same flags.
package org.anddev.andengine.util;

public class Base64 {
	public static String encodeToString(final byte[] pInput, final int pFlags) {
		return android.util.Base64.encodeToString(pInput, pFlags);
	}
}
