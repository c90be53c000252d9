package com.liferay.integrity.model;

import com.liferay.portal.kernel.model.BaseModel;
import com.liferay.portal.kernel.model.PersistedModel;
import com.liferay.portal.kernel.model.StagedModel;

import java.util.Date;

/**
 * The stored SHA-256 hash of one user's key data and the state of its last check.
 */
public interface UserIntegrityCheck
	extends BaseModel<UserIntegrityCheck>, PersistedModel, StagedModel {

	public long getUserIntegrityCheckId();

	public void setUserIntegrityCheckId(long userIntegrityCheckId);

	public long getUserId();

	public void setUserId(long userId);

	public String getUserName();

	public void setUserName(String userName);

	public String getIntegrityHash();

	public void setIntegrityHash(String integrityHash);

	public Date getLastVerifiedDate();

	public void setLastVerifiedDate(Date lastVerifiedDate);

	/**
	 * 0 for a check that passed, 1 for one that failed.
	 */
	public int getStatus();

	public void setStatus(int status);

}
