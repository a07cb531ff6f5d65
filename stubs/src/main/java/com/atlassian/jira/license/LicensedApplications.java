// Stand-in for Jira's LicensedApplications: only the members the add-on calls.
package com.atlassian.jira.license;
import com.atlassian.application.api.ApplicationKey;
import java.util.Set;

public interface LicensedApplications {
    Set<ApplicationKey> getKeys();
    int getUserLimit(ApplicationKey key);
}
