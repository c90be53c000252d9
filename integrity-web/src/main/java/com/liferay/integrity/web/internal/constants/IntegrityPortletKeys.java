/*
 * Holds one shared string constant, a portlet identifier, referenced statically.
 */
package com.liferay.integrity.web.internal.constants;

public class IntegrityPortletKeys {
    public static final String INTEGRITY_CHECK_FAILED =
        "com_liferay_integrity_web_IntegrityCheckFailedPortlet";
}
