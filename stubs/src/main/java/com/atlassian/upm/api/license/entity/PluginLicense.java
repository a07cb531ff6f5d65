// Stand-in for UPM's PluginLicense: only the members the add-on calls.
package com.atlassian.upm.api.license.entity;
import io.atlassian.fugue.Option;

public interface PluginLicense {
    Option<LicenseError> getError();
    default boolean isValid() { return getError().isEmpty(); }
}
