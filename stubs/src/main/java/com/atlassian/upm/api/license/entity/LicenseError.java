// Stand-in for UPM's LicenseError: only the members the add-on calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError { EXPIRED }
