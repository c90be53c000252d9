/*
 * Concrete user integrity check model that adds nothing to its base class.
 */
package com.liferay.integrity.model.impl;

public class UserIntegrityCheckImpl extends UserIntegrityCheckBaseImpl {
}
