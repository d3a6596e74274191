/*
 * Unchecked exception that carries another failure as its cause.
 */
package com.velvenor.hsd;

public class CryptoException extends RuntimeException {

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
