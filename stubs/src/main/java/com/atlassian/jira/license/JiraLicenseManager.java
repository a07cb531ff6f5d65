// Stand-in for Jira's JiraLicenseManager: only the members the add-on calls.
package com.atlassian.jira.license;

public interface JiraLicenseManager {
    Iterable<LicenseDetails> getLicenses();
}
