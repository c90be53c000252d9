/*
 * Serves only GET requests for the integrity-check-failure page by forwarding them to a JSP, and
 * falls back to logging the error and redirecting the client to the portal's main path when
 * forwarding throws.
 */
package com.liferay.integrity.web.internal.controller;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.PortalUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Registered at startup on the HTTP whiteboard root context, so this page is served at
 * /portal/integrity_check_failed.
 */
@Component(
    immediate = true,
    property = {
        "osgi.http.whiteboard.context.path=/",
        "osgi.http.whiteboard.servlet.pattern=/portal/integrity_check_failed"
    },
    service = HttpServlet.class
)
public class IntegrityCheckFailedServlet extends HttpServlet {
    
    private static final Log _log = LogFactoryUtil.getLog(
        IntegrityCheckFailedServlet.class);
    
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        
        try {
            // The forward passes the original request and response to the JSP, so the JSP writes
            // the whole reply and nothing follows it here.
            request.getRequestDispatcher("/html/integrity_check_failed.jsp").forward(
                request, response);
        } catch (Exception e) {
            _log.error("Error displaying integrity check failed page", e);
            // The redirect still gives the client a usable page rather than an error response when
            // the JSP cannot be shown.
            response.sendRedirect(PortalUtil.getPathMain());
        }
    }
}
