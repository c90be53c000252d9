package com.liferay.integrity;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.UserNotificationEvent;
import com.liferay.portal.kernel.notifications.BaseUserNotificationHandler;
import com.liferay.portal.kernel.notifications.UserNotificationHandler;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.HtmlUtil;

import org.osgi.service.component.annotations.Component;

/**
 * Builds the body of the 'Integrity Check Failed' user notification.
 */
@Component(immediate = true, service = UserNotificationHandler.class)
public class IntegrityCheckFailedNotificationHandler extends BaseUserNotificationHandler {

	public IntegrityCheckFailedNotificationHandler() {
		/* Sets the portlet id this handler is registered for */
		setPortletId("com_liferay_integrity_check_failed_portlet");
	}

	/**
	 * Returns a message naming the user name and email address associated
	 * with the integrity check violation.
	 */
	@Override
	protected String getBody(
			UserNotificationEvent userNotificationEvent,
			ServiceContext serviceContext)
		throws Exception {

		// A payload that is not valid JSON makes this throw, and getBody produces no body.
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject(
			userNotificationEvent.getPayload());

		// Both values are HTML-escaped because the returned body is rendered as markup, so a name
		// or email containing tags shows up as text instead.
		String userName = HtmlUtil.escape(jsonObject.getString("userName"));
		String emailAddress = HtmlUtil.escape(jsonObject.getString("emailAddress"));

		// The name fills the first %s and the email the second.
		return String.format("%s with email %s has violated database integrity.", userName, emailAddress);
	}

}
