/*
 * Declares JNI methods implemented in the native library opvpnutil. The static initializer loads
 * it when the class is first initialised, and on API level 16 it also loads jbcrypto.
 */
package com.calnovel.vpn;

import android.os.Build;

import java.security.InvalidKeyException;

public class NativeUtils {

	public native static byte[] rsasign(byte[] input, int pkey) throws InvalidKeyException;
	native static void jniclose(int fdint);
	public native static String[] getIfconfig() throws IllegalArgumentException;
	public native static String getNativeAPI();


	static{



		/* Workaround for jelly bean*/
		System.loadLibrary("opvpnutil");
		if (Build.VERSION.SDK_INT == 16)
			System.loadLibrary("jbcrypto");

	}

}
