// Stand-in for UPM's PluginLicenseManager: only the members the add-on calls.
package com.atlassian.upm.api.license;
import com.atlassian.upm.api.license.entity.PluginLicense;
import io.atlassian.fugue.Option;

public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();
}
