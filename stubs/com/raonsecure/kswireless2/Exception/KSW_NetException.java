/*
 * Stand-in for the vendor's encryption library, which no package registry serves.
 * Thrown by the app's KSW_CS_HttpNet when a request to the server fails.
 */
package com.raonsecure.kswireless2.Exception;

public class KSW_NetException extends Exception {

	public KSW_NetException(String message) {
		super(message);
	}
}
