/*
 * Stand-in for the vendor's crypto library, which no package registry serves.
 * KSSha2 hashes with SHA-256 (java.security.MessageDigest).
 */
package com.lumensoft.ks;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KSSha2 {

	public byte[] digest(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}
}
