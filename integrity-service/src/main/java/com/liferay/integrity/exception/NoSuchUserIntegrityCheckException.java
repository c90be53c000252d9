package com.liferay.integrity.exception;

import com.liferay.portal.kernel.exception.NoSuchModelException;

/**
 * Thrown by the finders when no user integrity check matches.
 */
public class NoSuchUserIntegrityCheckException extends NoSuchModelException {

	public NoSuchUserIntegrityCheckException(String msg) {
		super(msg);
	}

}
