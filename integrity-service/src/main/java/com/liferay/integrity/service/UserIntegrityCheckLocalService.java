/*
 * Declares the operations other modules call on user integrity checks. They fall into groups:
 * creating and adding, deleting, the generic dynamic and DSL query pass-throughs, lookups by
 * primary key, by uuid with company and by user id, and the integrity operations that compute,
 * compare, record and verify a user's hash. Only declarations are given here, so each method's
 * behavior lies in its implementation. Methods that declare PortalException give callers a checked
 * failure to handle, and the persistence's NoSuchUserIntegrityCheckException, being a
 * NoSuchModelException, is one.
 */
package com.liferay.integrity.service;

import com.liferay.exportimport.kernel.lar.PortletDataContext;
import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.petra.sql.dsl.query.DSLQuery;
import com.liferay.portal.kernel.dao.orm.ActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.ExportActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.IndexableActionableDynamicQuery;
import com.liferay.portal.kernel.dao.orm.Projection;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.BaseLocalService;
import com.liferay.portal.kernel.service.PersistedModelLocalService;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.Date;
import java.util.List;

/**
 * The local service for user integrity checks, published by the portal for other code.
 */
public interface UserIntegrityCheckLocalService
	extends BaseLocalService, PersistedModelLocalService {

	public UserIntegrityCheck addUserIntegrityCheck(
			long userId, long companyId, String integrityHash,
			Date lastVerifiedDate, int status)
		throws PortalException;

	public UserIntegrityCheck addUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck);

	public String calculateUserIntegrityHash(User user);

	public UserIntegrityCheck createUserIntegrityCheck(
		long userIntegrityCheckId);

	public UserIntegrityCheck deleteUserIntegrityCheck(
			long userIntegrityCheckId)
		throws PortalException;

	public UserIntegrityCheck deleteUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck);

	public <T> T dslQuery(DSLQuery dslQuery);

	public int dslQueryCount(DSLQuery dslQuery);

	public DynamicQuery dynamicQuery();

	public <T> List<T> dynamicQuery(DynamicQuery dynamicQuery);

	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end);

	public <T> List<T> dynamicQuery(
		DynamicQuery dynamicQuery, int start, int end,
		OrderByComparator<T> orderByComparator);

	public long dynamicQueryCount(DynamicQuery dynamicQuery);

	public long dynamicQueryCount(
		DynamicQuery dynamicQuery, Projection projection);

	public UserIntegrityCheck fetchUserIntegrityCheck(
		long userIntegrityCheckId);

	public UserIntegrityCheck fetchUserIntegrityCheckByUuidAndCompanyId(
		String uuid, long companyId);

	public ActionableDynamicQuery getActionableDynamicQuery();

	/**
	 * Its Date and status parameters have the same shape as
	 * UserIntegrityCheckPersistence.findByLVD_S, whose finder compares lastVerifiedDate with a
	 * strict less-than.
	 */
	public List<UserIntegrityCheck> getChecksNotVerifiedSince(
		Date date, int status);

	public ExportActionableDynamicQuery getExportActionableDynamicQuery(
		PortletDataContext portletDataContext);

	/**
	 * Takes only a company id, while the persistence's findByC_S also needs a status; the model
	 * marks a failed check with status 1.
	 */
	public List<UserIntegrityCheck> getFailedIntegrityChecks(long companyId);

	public IndexableActionableDynamicQuery getIndexableActionableDynamicQuery();

	public String getOSGiServiceIdentifier();

	public UserIntegrityCheck getUserIntegrityCheck(long userIntegrityCheckId)
		throws PortalException;

	/**
	 * Declares PortalException rather than returning null when nothing matches, unlike the fetch
	 * methods here, which declare no checked exception.
	 */
	public UserIntegrityCheck getUserIntegrityCheckByUserId(long userId)
		throws PortalException;

	public UserIntegrityCheck getUserIntegrityCheckByUuidAndCompanyId(
			String uuid, long companyId)
		throws PortalException;

	public List<UserIntegrityCheck> getUserIntegrityChecks(int start, int end);

	public int getUserIntegrityChecksCount();

	public UserIntegrityCheck initializeOrUpdateUserIntegrityCheck(long userId)
		throws PortalException;

	public boolean isUserDataModified(long userId, String storedHash);

	public UserIntegrityCheck updateUserIntegrityCheck(
			long userId, String integrityHash, Date lastVerifiedDate,
			int status)
		throws PortalException;

	public UserIntegrityCheck updateUserIntegrityCheck(
		UserIntegrityCheck userIntegrityCheck);

	public String updateUserIntegrityHash(long userId);

	public boolean verifyUserIntegrity(long userId) throws PortalException;

}
