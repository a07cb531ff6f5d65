// Stand-in for Jira's LicenseDetails: only the members the add-on calls.
package com.atlassian.jira.license;

public interface LicenseDetails {
    LicensedApplications getLicensedApplications();
}
