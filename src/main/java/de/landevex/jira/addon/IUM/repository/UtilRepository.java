/*
 * Reports whether an ActiveObjects instance exists and its module is initialized; save and update
 * return null otherwise.
 */
package de.landevex.jira.addon.IUM.repository;

import com.atlassian.activeobjects.external.ActiveObjects;

public class UtilRepository {

    public static boolean checkAO(ActiveObjects ao) {
        if (ao == null) return false;

        if (!ao.moduleMetaData().isInitialized()) {
            return false;
        }
        return true;
    }
}
