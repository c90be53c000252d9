/*
 * Keeps a user's stored integrity hash in step with edits made through the portal. Before a User
 * update is saved, it reloads the stored copy of that user and compares seven named bean
 * properties as strings. If any of them differs, it computes a hash from the incoming model and
 * writes it, with the current time and status 0, to the user's integrity check record. Failures
 * are logged and not thrown, so the user update still goes ahead.
 */
package com.liferay.integrity.model.listener;

import com.liferay.integrity.model.UserIntegrityCheck;
import com.liferay.integrity.service.UserIntegrityCheckLocalService;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.service.UserLocalService;

import java.util.Date;
import java.util.Objects;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
    immediate = true,
    service = ModelListener.class
)
public class UserModelListener extends BaseModelListener<User> {

    private static final Log _log =
            LogFactoryUtil.getLog(UserIntegrityCheck.class);

    @Override
    public void onBeforeUpdate(User newModel) throws ModelListenerException {
        // Read before the save completes, so it holds the values as they stood before this update.
        User oldModel = _userLocalService.fetchUser(newModel.getUserId());

        String[] attributes =
                new String[] { "userId",
                        "screenName",
                        "emailAddress",
                        "firstName",
                        "lastName",
                        "status",
                        "createDate"
                };

        boolean doUpdateHash = false;

        // Stops at the first differing attribute, since one change is enough to recompute the
        // hash.
        for (String attribute : attributes) {
            if (attributeIsModified(newModel, oldModel, attribute)) {
                doUpdateHash = true;
                break;
            }
        }

        if (doUpdateHash) {
            try {
                // The hash is taken from newModel, the values about to be saved, so the stored
                // hash reflects the incoming values rather than the old ones.
                String integrityHash =
                        _userIntegrityCheckLocalService.calculateUserIntegrityHash(newModel);

                // Update hash before the main update
                _userIntegrityCheckLocalService.updateUserIntegrityCheck(
                        newModel.getUserId(), integrityHash, new Date(), 0);


            } catch (Exception e) {
                // Swallowed rather than rethrown as ModelListenerException, so a failed hash write
                // does not stop the user update; the stored hash is then left as it was.
                _log.error("Failed to update integrity hash before user update", e);
            }
        }
    }

    /**
     * Reads the property by name through BeanPropertiesUtil and compares the String.valueOf forms,
     * so a null property becomes the text "null". For example, a lastName changed from "Smith" to
     * "Smyth" gives unequal strings and returns true.
     */
    public boolean attributeIsModified(
            User newUser, User oldUser, String name) {

        String newUserValue =
                String.valueOf(BeanPropertiesUtil.getObject(newUser, name));

        String oldUserValue =
                String.valueOf(BeanPropertiesUtil.getObject(oldUser, name));

        return !Objects.equals(newUserValue, oldUserValue);
    }

    @Reference
    private UserLocalService _userLocalService;


    @Reference
    private UserIntegrityCheckLocalService _userIntegrityCheckLocalService;
}
