/*
 * Servlet filter mapped to every URL that turns away signed-in users whose account status is
 * inactive, the status the login integrity check sets on a failed check. Such a user is logged out
 * and redirected to the module path's integrity_check_failed page. Requests already for that page,
 * requests without a session and default-user sessions pass through to the rest of the chain
 * unchanged.
 */
package com.liferay.integrity.security;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.auth.session.AuthenticatedSessionManagerUtil;
import com.liferay.portal.kernel.servlet.BaseFilter;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
    immediate = true,
    property = {
        "servlet-context-name=",
        "servlet-filter-name=Integrity Check Filter",
        "url-pattern=/*"
    },
    service = Filter.class
)
public class IntegrityCheckFilter extends BaseFilter {

    private static final Log _log = LogFactoryUtil.getLog(IntegrityCheckFilter.class);

    @Reference
    private Portal _portal;

    @Override
    protected void processFilter(
            HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain)
            throws Exception {

        // Passing false keeps the filter from creating a session for visitors who have none.
        HttpSession session = request.getSession(false);

        if (session != null) {

            User user = (User)session.getAttribute(WebKeys.USER);

            if ((user != null) && !user.isDefaultUser()) {

                if (user.getStatus() == WorkflowConstants.STATUS_INACTIVE) {

                    _log.info(
                            "Locked user attempting to access system: " +
                                    user.getUserId());

                    String requestURI = request.getRequestURI();

                    // Skipping the error page itself stops the redirected request from being
                    // intercepted again, which would otherwise loop.
                    if (!requestURI.contains("/portal/integrity_check_failed")) {
                        try {
                            AuthenticatedSessionManagerUtil.logout(request, response);
                            String redirect =
                                    _portal.getPathModule() +
                                            "/portal/integrity_check_failed";
                            response.sendRedirect(redirect);
                            // Returning here ends the request without calling the rest of the
                            // filter chain.
                            return;
                        } catch (Exception e) {
                            // If logout or the redirect fails, the request falls through and
                            // continues down the chain as normal.
                            _log.error("Error during logout", e);
                        }
                    }
                }
            }
        }

        // This BaseFilter overload passes the request on to the next filter in the chain.
        processFilter(
                IntegrityCheckFilter.class.getName(), request, response,
                filterChain);
    }

    @Override
    protected Log getLog() {
        return _log;
    }
}
