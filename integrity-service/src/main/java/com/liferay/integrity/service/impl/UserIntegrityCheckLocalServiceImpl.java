package com.liferay.integrity.service.impl;

import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.service.base.UserIntegrityCheckLocalServiceBaseImpl;
import com.liferay.portal.aop.AopService;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserLocalService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * @brief Implementation of the UserIntegrityCheck local service.
 *
 * Provides methods for managing and verifying user integrity checks.
 */
@Component(
	property = "model.class.name=com.liferay.integrity.model.UserIntegrityCheck",
	service = AopService.class
)
public class UserIntegrityCheckLocalServiceImpl extends UserIntegrityCheckLocalServiceBaseImpl {

	/**
	 * @brief Adds a new user integrity check to the database.
	 *
	 * @param userId The ID of the user.
	 * @param companyId The ID of the company.
	 * @param integrityHash The integrity hash of the user data.
	 * @param lastVerifiedDate The last verification date.
	 * @param status The integrity status.
	 * @return The created user integrity check.
	 * @throws PortalException If an error occurs.
	 */
	@Override
	public UserIntegrityCheck addUserIntegrityCheck(
			long userId,
			long companyId,
			String integrityHash,
			Date lastVerifiedDate,
			int status)
		throws PortalException {

		// The user is loaded first, so an unknown userId throws before a counter ID is used, and
		// its full name is copied into the row at this point.
		User user = userLocalService.getUser(userId);

		long userIntegrityCheckId = counterLocalService.increment();

		UserIntegrityCheck userIntegrityCheck =
			userIntegrityCheckPersistence.create(userIntegrityCheckId);

		userIntegrityCheck.setCompanyId(companyId);
		userIntegrityCheck.setUserId(userId);
		userIntegrityCheck.setUserName(user.getFullName());
		// One timestamp is used for both fields, so a new row has createDate equal to
		// modifiedDate.
		Date now = new Date();
		userIntegrityCheck.setCreateDate(now);
		userIntegrityCheck.setModifiedDate(now);
		userIntegrityCheck.setIntegrityHash(integrityHash);
		userIntegrityCheck.setLastVerifiedDate(lastVerifiedDate);
		userIntegrityCheck.setStatus(status);

		return userIntegrityCheckPersistence.update(userIntegrityCheck);
	}

	/**
	 * @brief Updates an existing user integrity check.
	 *
	 * @param userId The ID of the user.
	 * @param integrityHash The new integrity hash.
	 * @param lastVerifiedDate The last verification date.
	 * @param status The new integrity status.
	 * @return The updated user integrity check.
	 * @throws PortalException If an error occurs.
	 */
	@Override
	public UserIntegrityCheck updateUserIntegrityCheck(
			long userId,
			String integrityHash,
			Date lastVerifiedDate,
			int status)
		throws PortalException {

		// The finder throws when no row exists for the user; initializeOrUpdateUserIntegrityCheck
		// relies on that exception.
		UserIntegrityCheck userIntegrityCheck =
			userIntegrityCheckPersistence.findByUserId(userId);

		userIntegrityCheck.setModifiedDate(new Date());
		userIntegrityCheck.setIntegrityHash(integrityHash);
		userIntegrityCheck.setLastVerifiedDate(lastVerifiedDate);
		userIntegrityCheck.setStatus(status);

		return userIntegrityCheckPersistence.update(userIntegrityCheck);
	}

	/**
	 * @brief Calculates the integrity hash for a User object.
	 *
	 * @param user The User object for which to calculate the hash.
	 * @return The Base64-encoded SHA-256 hash, or null if it cannot be calculated.
	 */
	@Override
	public String calculateUserIntegrityHash(User user) {
		try {
			StringBuilder userData = new StringBuilder();
			userData.append(user.getUserId()).append(":");
			userData.append(user.getScreenName()).append(":");
			userData.append(user.getEmailAddress()).append(":");
			userData.append(user.getFirstName()).append(":");
			userData.append(user.getLastName()).append(":");
			userData.append(user.getStatus()).append(":");
			// The create date enters as epoch milliseconds, not as formatted text.
			userData.append(user.getCreateDate().getTime());

			MessageDigest digest = MessageDigest.getInstance("SHA-256");

			// SHA-256 always yields 32 bytes, which Base64 encodes as 44 characters.
			byte[] hashBytes = digest.digest(
				userData.toString().getBytes(StandardCharsets.UTF_8));

			return Base64.getEncoder().encodeToString(hashBytes);
		} catch (NoSuchAlgorithmException e) {
			_log.error("Failed to calculate user integrity hash", e);

			return null;
		}
	}

	/**
	 * @brief Initializes or updates the integrity check for a user.
	 *
	 * @param userId The ID of the user.
	 * @return The initialized or updated user integrity check.
	 * @throws PortalException If an error occurs.
	 */
	public UserIntegrityCheck initializeOrUpdateUserIntegrityCheck(
			long userId) throws PortalException {

		User user = userLocalService.getUser(userId);
		String hash = calculateUserIntegrityHash(user);
		Date now = new Date();

		try {
			// The lookup is only a probe: if no row exists, it throws and the catch adds one.
			this.getUserIntegrityCheckByUserId(userId);

			return this.updateUserIntegrityCheck(userId, hash, now, 0);
		} catch (PortalException e) {
			return this.addUserIntegrityCheck(
				userId, user.getCompanyId(), hash, now, 0);
		}
	}

	/**
	 * @brief Verifies the integrity of a user's data.
	 *
	 * @param userId The ID of the user.
	 * @return True if the user's integrity is verified, false otherwise.
	 * @throws PortalException If an error occurs.
	 */
	public boolean verifyUserIntegrity(long userId) throws PortalException {
		UserIntegrityCheck check = this.getUserIntegrityCheckByUserId(userId);
		String storedHash = check.getIntegrityHash();
		Date now = new Date();

		User user = userLocalService.getUser(userId);
		String currentHash = calculateUserIntegrityHash(user);

		// Verification compares only hash strings, so any change to a hashed field counts as a
		// failure.
		boolean isValid = currentHash.equals(storedHash);
		// 1 marks a mismatch, the same value getFailedIntegrityChecks queries.
		int status = isValid ? 0 : 1;

		// The stored hash is written back unchanged; only the status and verification date move. A
		// mismatch stays failed until the hash is recomputed.
		this.updateUserIntegrityCheck(userId, storedHash, now, status);

		return isValid;
	}

	/**
	 * @brief Checks if user data has been modified.
	 *
	 * @param userId The ID of the user.
	 * @param storedHash The previously stored hash of the user data.
	 * @return True if the user data has been modified, false otherwise.
	 */
	public boolean isUserDataModified(long userId, String storedHash) {
		try {
			User user = _userLocalService.getUser(userId);
			String currentHash = calculateUserIntegrityHash(user);
			return !currentHash.equals(storedHash);
		} catch (PortalException e) {
			_log.error("Failed to retrieve user for integrity check", e);
			// A user that cannot be loaded is reported as modified.
			return true;
		}
	}

	/**
	 * @brief Calculates the current integrity hash of a user's data.
	 *
	 * @param userId The ID of the user.
	 * @return The current integrity hash of the user data, or null if the user cannot be retrieved.
	 */
	public String updateUserIntegrityHash(long userId) {
		// The hash is only computed and returned, never persisted.
		try {
			User user = _userLocalService.getUser(userId);
			return calculateUserIntegrityHash(user);
		} catch (PortalException e) {
			_log.error("Failed to update user integrity hash", e);
			return null;
		}
	}

	/**
	 * @brief Retrieves a user integrity check by user ID.
	 *
	 * @param userId The ID of the user.
	 * @return The user integrity check.
	 * @throws PortalException If an error occurs.
	 */
	@Override
	public UserIntegrityCheck getUserIntegrityCheckByUserId(long userId)
		throws PortalException {

		return userIntegrityCheckPersistence.findByUserId(userId);
	}

	/**
	 * @brief Retrieves failed integrity checks for a company.
	 *
	 * @param companyId The ID of the company.
	 * @return List of failed user integrity checks.
	 */
	public List<UserIntegrityCheck> getFailedIntegrityChecks(
		long companyId) {

		// Status 1 is the value verifyUserIntegrity stores when hashes differ.
		return userIntegrityCheckPersistence.findByC_S(
			companyId, 1);
	}

	/**
	 * @brief Retrieves user integrity checks that have not been verified since a given date.
	 *
	 * @param date The date from which to check for verification.
	 * @param status The status of the integrity checks.
	 * @return List of user integrity checks not verified since the given date.
	 */
	public List<UserIntegrityCheck>
		getChecksNotVerifiedSince(Date date, int status) {

		return userIntegrityCheckPersistence.findByLVD_S(
			date, status);
	}

	/**
	 * The log category is the model class, not this service.
	 */
	private static final Log _log = LogFactoryUtil.getLog(
		UserIntegrityCheck.class);

	@Reference
	private UserLocalService _userLocalService;

}
