/*
 * Runs after each login and checks the user's stored integrity hash against one computed afresh. A
 * user with no record gets one created with the current hash and status 0, and nothing else
 * happens on that login. If the hashes differ, the user is set inactive and saved, the record is
 * marked with status 1 and saved, an audit message is routed, and the browser is redirected to the
 * integrity_check_failed page; IntegrityCheckFilter then keeps such users out on later requests.
 * If the hashes match, only the last verified date is refreshed.
 */
package com.liferay.integrity.security;

import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.service.UserIntegrityCheckLocalService;
import com.liferay.petra.string.StringBundler;
import com.liferay.portal.kernel.audit.AuditMessage;
import com.liferay.portal.kernel.audit.AuditRouter;
import com.liferay.portal.kernel.events.LifecycleAction;
import com.liferay.portal.kernel.events.LifecycleEvent;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserLocalService;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import com.liferay.portal.security.audit.event.generators.util.AuditMessageBuilder;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
    immediate = true,
    property = "key=login.events.post",
    service = LifecycleAction.class
)
public class LoginIntegrityCheckAction implements LifecycleAction {

    @Override
    public void processLifecycleEvent(LifecycleEvent lifecycleEvent) {
        HttpServletRequest request = lifecycleEvent.getRequest();
        HttpServletResponse response = lifecycleEvent.getResponse();

        try {
            // Get current logged in user from session
            HttpSession session = request.getSession();
            // The logged-in user is read from the session under WebKeys.USER, and the default user
            // is skipped, so only real accounts get a record.
            User user = (User) session.getAttribute(WebKeys.USER);

            if (user == null || user.isDefaultUser()) {
                return;
            }

            long userId = user.getUserId();

            UserIntegrityCheck integrityCheck;

            // A PortalException from the lookup is taken to mean no record exists yet, so a first
            // login only records a baseline and is never flagged.
            try {
                // Try to get existing integrity check record
                integrityCheck =
                        _userIntegrityCheckLocalService.getUserIntegrityCheckByUserId(
                                userId
                        );
            } catch (PortalException e) {
                // Create initial integrity check if not found
                String initialHash =
                        _userIntegrityCheckLocalService.calculateUserIntegrityHash(
                                user);

                // Stores the user's companyId and status 0, the same status UserModelListener
                // writes, which marks a record that has not failed.
                _userIntegrityCheckLocalService.addUserIntegrityCheck(
                        userId,
                        user.getCompanyId(),
                        initialHash,
                        new Date(),
                        0
                );

                _log.info(
                        "Created initial integrity hash for user: " +
                                user.getFullName()
                );

                // Returns because the hash just stored equals the current one, so comparing would
                // add nothing.
                return;
            }

            // Verify integrity
            String storedHash = integrityCheck.getIntegrityHash();
            String currentHash =
                    _userIntegrityCheckLocalService.calculateUserIntegrityHash(
                            user);

            // currentHash is the receiver, so a null stored hash compares as modified instead of
            // throwing; a null from the calculation would throw and end in the outer catch.
            boolean isModified = !currentHash.equals(storedHash);

            if (isModified) {
                // Log the integrity violation
                _log.warn(
                        "Data integrity violation detected for user: " +
                                user.getFullName() + " (ID: " + userId + ")"
                );

                // Lock the user account
                user.setStatus(WorkflowConstants.STATUS_INACTIVE);

                // Status is one of the attributes UserModelListener watches, so this save also
                // passes through its onBeforeUpdate.
                _userLocalService.updateUser(user);

                // Flag the integrity check as failed
                integrityCheck.setStatus(1);

                // Saves the in-memory record, which still holds the stored hash, so the audit step
                // below can report both the stored hash and the newly computed one.
                _userIntegrityCheckLocalService.updateUserIntegrityCheck(
                        integrityCheck
                );

                // Audit logging for data violation
                _auditDataViolation(user.getFullName(), userId, integrityCheck, currentHash);

                // Once the account is locked and logged, the response is redirected to the
                // integrity_check_failed page under the module path.
                _log.info(
                        "Account locked due to integrity check failure: " +
                                userId
                );

                // Redirect to error page
                response.sendRedirect(
                        PortalUtil.getPathModule() +
                                "/portal/integrity_check_failed"
                );

            } else {
                // Update last verified date
                integrityCheck.setLastVerifiedDate(new Date());

                // A matching hash only moves lastVerifiedDate forward; the hash and status stay as
                // stored.
                _userIntegrityCheckLocalService.updateUserIntegrityCheck(
                        integrityCheck
                );
            }

        } catch (Exception e) {
            // Any failure, including in the hash calculation or the redirect, is logged and not
            // rethrown, so a failed check does not block the login.
            _log.error("Error during login integrity check", e);
        }
    }

    /**
     * Builds a "DATA VIOLATION" audit event keyed by the check record's class name and primary
     * key. It adds both hashes, the user's name and id, and the last verified date to the
     * additional info, then routes the event through the AuditRouter. Routing errors are only
     * logged at warn level, so a failed audit does not undo the lock.
     */
    private void _auditDataViolation(
            String userFullName, long userId,
            UserIntegrityCheck integrityCheck, String currentHash) {

        try {
            AuditMessage auditMessage = AuditMessageBuilder.buildAuditMessage(
                    "DATA VIOLATION", UserIntegrityCheck.class.getName(),
                    integrityCheck.getUserIntegrityCheckId(), null
            );

            // The JSON object is taken from the message itself, so the puts below change what gets
            // routed.
            JSONObject additionalInfoJSONObject =
                    auditMessage.getAdditionalInfo();

            // lastVerifiedDate is still the date of the last matching check, since the failure
            // branch never updates it.
            additionalInfoJSONObject.put(
                            "userIntegrityCheckId",
                            integrityCheck.getUserIntegrityCheckId()
                    )
                    .put("storedHash", integrityCheck.getIntegrityHash())
                    .put("currentHash", currentHash)
                    .put("userFullName", userFullName)
                    .put("userId", userId)
                    .put("lastVerifiedDate", integrityCheck.getLastVerifiedDate());

            // For a full name of "Test User" this builds the message "Test User's data was
            // violated".
            StringBundler sb = new StringBundler();

            sb.append(userFullName);
            sb.append("'s data was violated");

            auditMessage.setMessage(sb.toString());

            _auditRouter.route(auditMessage);
        } catch (Exception exception) {
            if (_log.isWarnEnabled()) {
                _log.warn("Unable to route audit message", exception);
            }
        }
    }

    private static final Log _log = LogFactoryUtil.getLog(
            LoginIntegrityCheckAction.class);

    @Reference
    private UserLocalService _userLocalService;

    @Reference
    private AuditRouter _auditRouter;

    @Reference
    private UserIntegrityCheckLocalService _userIntegrityCheckLocalService;

}
