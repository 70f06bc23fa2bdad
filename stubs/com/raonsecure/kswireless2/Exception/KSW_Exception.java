/*
 * Stand-in for the vendor's encryption library, which no package registry serves.
 * Thrown by KSW_Enc.encFnc and KSW_Dec.decFnc when a text can't be encrypted or decrypted.
 */
package com.raonsecure.kswireless2.Exception;

public class KSW_Exception extends Exception {

	public KSW_Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
