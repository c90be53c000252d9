/*
 * Holds one check row as plain fields with getters and setters, and builds from them the views the
 * portal's model code needs: the primary key object, an ordered attribute map, an XML dump and a
 * copy. Identity rests only on userIntegrityCheckId. compareTo, equals and hashCode all read it
 * and ignore every other field, so two instances with the same id are equal even when their hashes
 * or statuses differ. getModelAttributes fixes the column order that toXmlString walks.
 */
package com.liferay.integrity.model.impl;

import com.liferay.exportimport.kernel.lar.StagedModelType;
import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.portal.kernel.model.impl.BaseModelImpl;
import com.liferay.portal.kernel.util.PortalUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of one UserIntegrityCheck row; the primary key is userIntegrityCheckId.
 */
public class UserIntegrityCheckModelImpl
	extends BaseModelImpl<UserIntegrityCheck> {

	public String getUuid() {
		return _uuid;
	}

	public void setUuid(String uuid) {
		_uuid = uuid;
	}

	public long getUserIntegrityCheckId() {
		return _userIntegrityCheckId;
	}

	public void setUserIntegrityCheckId(long userIntegrityCheckId) {
		_userIntegrityCheckId = userIntegrityCheckId;
	}

	public long getCompanyId() {
		return _companyId;
	}

	public void setCompanyId(long companyId) {
		_companyId = companyId;
	}

	public long getUserId() {
		return _userId;
	}

	public void setUserId(long userId) {
		_userId = userId;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public Date getCreateDate() {
		return _createDate;
	}

	public void setCreateDate(Date createDate) {
		_createDate = createDate;
	}

	public Date getModifiedDate() {
		return _modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		_modifiedDate = modifiedDate;
	}

	public String getIntegrityHash() {
		return _integrityHash;
	}

	public void setIntegrityHash(String integrityHash) {
		_integrityHash = integrityHash;
	}

	public Date getLastVerifiedDate() {
		return _lastVerifiedDate;
	}

	public void setLastVerifiedDate(Date lastVerifiedDate) {
		_lastVerifiedDate = lastVerifiedDate;
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int status) {
		_status = status;
	}

	@Override
	public Serializable getPrimaryKeyObj() {
		// The long is boxed to a Long, so setPrimaryKeyObj must be handed a Long back. An Integer
		// such as 5 fails the cast with a ClassCastException, and null fails when it is unboxed
		// into the setter's long.
		return _userIntegrityCheckId;
	}

	@Override
	public void setPrimaryKeyObj(Serializable primaryKeyObj) {
		setUserIntegrityCheckId((Long)primaryKeyObj);
	}

	@Override
	public Class<?> getModelClass() {
		return UserIntegrityCheck.class;
	}

	@Override
	public String getModelClassName() {
		return UserIntegrityCheck.class.getName();
	}

	@Override
	public boolean isEntityCacheEnabled() {
		// Both caches report off, in line with UserIntegrityCheckPersistenceImpl, whose finders
		// all query the table through _find.
		return false;
	}

	@Override
	public boolean isFinderCacheEnabled() {
		return false;
	}

	@Override
	public Map<String, Object> getModelAttributes() {
		// A LinkedHashMap keeps insertion order, which toXmlString relies on to emit the columns
		// from uuid to status in this sequence.
		Map<String, Object> attributes = new LinkedHashMap<>();

		attributes.put("uuid", _uuid);
		attributes.put("userIntegrityCheckId", _userIntegrityCheckId);
		attributes.put("companyId", _companyId);
		attributes.put("userId", _userId);
		attributes.put("userName", _userName);
		attributes.put("createDate", _createDate);
		attributes.put("modifiedDate", _modifiedDate);
		attributes.put("integrityHash", _integrityHash);
		attributes.put("lastVerifiedDate", _lastVerifiedDate);
		attributes.put("status", _status);

		return attributes;
	}

	public StagedModelType getStagedModelType() {
		return new StagedModelType(
			PortalUtil.getClassNameId(UserIntegrityCheck.class.getName()));
	}

	@Override
	public Object clone() {
		UserIntegrityCheckImpl userIntegrityCheckImpl =
			new UserIntegrityCheckImpl();

		// Fields are assigned by reference, so the copy shares the source's Date objects, and
		// mutating one's createDate changes the other's. The new flag is carried over, so the
		// persistence still inserts a copy of an unsaved model on update.
		userIntegrityCheckImpl.setUuid(_uuid);
		userIntegrityCheckImpl.setUserIntegrityCheckId(_userIntegrityCheckId);
		userIntegrityCheckImpl.setCompanyId(_companyId);
		userIntegrityCheckImpl.setUserId(_userId);
		userIntegrityCheckImpl.setUserName(_userName);
		userIntegrityCheckImpl.setCreateDate(_createDate);
		userIntegrityCheckImpl.setModifiedDate(_modifiedDate);
		userIntegrityCheckImpl.setIntegrityHash(_integrityHash);
		userIntegrityCheckImpl.setLastVerifiedDate(_lastVerifiedDate);
		userIntegrityCheckImpl.setStatus(_status);
		userIntegrityCheckImpl.setNew(isNew());

		return userIntegrityCheckImpl;
	}

	@Override
	public int compareTo(UserIntegrityCheck userIntegrityCheck) {
		return Long.compare(
			_userIntegrityCheckId,
			userIntegrityCheck.getUserIntegrityCheckId());
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UserIntegrityCheck) &&
			(((UserIntegrityCheck)obj).getUserIntegrityCheckId() ==
				_userIntegrityCheckId);
	}

	@Override
	public int hashCode() {
		// Narrowing keeps only the low 32 bits, so ids 1 and 4294967297 both hash to 1. That stays
		// consistent with equals, which still tells them apart by the full long.
		return (int)_userIntegrityCheckId;
	}

	@Override
	public String toXmlString() {
		StringBuilder sb = new StringBuilder("<model><model-name>");

		sb.append(getModelClassName());
		sb.append("</model-name>");

		for (Map.Entry<String, Object> entry :
				getModelAttributes().entrySet()) {

			sb.append("<column><column-name>");
			sb.append(entry.getKey());
			sb.append("</column-name><column-value><![CDATA[");
			// A null field, such as an unset lastVerifiedDate, comes out as the text null, and
			// Dates print through their toString.
			sb.append(entry.getValue());
			sb.append("]]></column-value></column>");
		}

		return sb.append("</model>").toString();
	}

	private String _uuid;
	private long _userIntegrityCheckId;
	private long _companyId;
	private long _userId;
	private String _userName;
	private Date _createDate;
	private Date _modifiedDate;
	private String _integrityHash;
	private Date _lastVerifiedDate;
	private int _status;

}
