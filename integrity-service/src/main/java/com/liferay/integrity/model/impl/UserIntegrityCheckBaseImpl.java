/*
 * Lets a user integrity check save itself through the static local service utility: a record still
 * marked new is added, and any other is updated.
 */
package com.liferay.integrity.model.impl;

import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.service.UserIntegrityCheckLocalServiceUtil;

public abstract class UserIntegrityCheckBaseImpl
	extends UserIntegrityCheckModelImpl implements UserIntegrityCheck {

	@Override
	public void persist() {
		if (this.isNew()) {
			UserIntegrityCheckLocalServiceUtil.addUserIntegrityCheck(this);
		}
		else {
			UserIntegrityCheckLocalServiceUtil.updateUserIntegrityCheck(this);
		}
	}

}
