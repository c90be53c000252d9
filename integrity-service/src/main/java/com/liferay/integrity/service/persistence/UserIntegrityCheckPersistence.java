/*
 * Declares the finders, counts, create and remove on top of the portal's BasePersistence, and
 * UserIntegrityCheckPersistenceImpl implements them with JDBC. There, each fetch method returns
 * null when nothing matches, while the matching find method throws
 * NoSuchUserIntegrityCheckException, because find is built on fetch.
 */
package com.liferay.integrity.service.persistence;

import com.liferay.integrity.exception.NoSuchUserIntegrityCheckException;
import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.portal.kernel.service.persistence.BasePersistence;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.util.Date;
import java.util.List;

/**
 * The persistence of user integrity checks.
 */
public interface UserIntegrityCheckPersistence
	extends BasePersistence<UserIntegrityCheck> {

	public int countAll();

	/**
	 * Only builds an unsaved model marked new; it reaches the table when passed to update.
	 */
	public UserIntegrityCheck create(long userIntegrityCheckId);

	public UserIntegrityCheck fetchByPrimaryKey(long userIntegrityCheckId);

	public UserIntegrityCheck fetchByUuid_C_First(
		String uuid, long companyId,
		OrderByComparator<UserIntegrityCheck> orderByComparator);

	/**
	 * In the implementation, start and end both equal to QueryUtil.ALL_POS return every row.
	 */
	public List<UserIntegrityCheck> findAll(int start, int end);

	/**
	 * Returns the checks of the company with the status.
	 */
	public List<UserIntegrityCheck> findByC_S(long companyId, int status);

	/**
	 * Returns the checks with the status whose lastVerifiedDate is before the date.
	 */
	public List<UserIntegrityCheck> findByLVD_S(Date lastVerifiedDate, int status);

	public UserIntegrityCheck findByPrimaryKey(long userIntegrityCheckId)
		throws NoSuchUserIntegrityCheckException;

	public UserIntegrityCheck findByUserId(long userId)
		throws NoSuchUserIntegrityCheckException;

	public UserIntegrityCheck findByUuid_C_First(
			String uuid, long companyId,
			OrderByComparator<UserIntegrityCheck> orderByComparator)
		throws NoSuchUserIntegrityCheckException;

	public UserIntegrityCheck remove(long userIntegrityCheckId)
		throws NoSuchUserIntegrityCheckException;

}
