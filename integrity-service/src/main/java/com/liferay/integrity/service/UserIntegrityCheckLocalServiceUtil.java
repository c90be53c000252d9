package com.liferay.integrity.service;

import com.liferay.integrity.model.UserIntegrityCheck;

/**
 * Static access to the local service; the service's base class sets _service by reflection.
 */
public class UserIntegrityCheckLocalServiceUtil {

	public static UserIntegrityCheck addUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck) {

		return _service.addUserIntegrityCheck(userIntegrityCheck);
	}

	public static UserIntegrityCheck updateUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck) {

		return _service.updateUserIntegrityCheck(userIntegrityCheck);
	}

	private static volatile UserIntegrityCheckLocalService _service;

}
