// The host's UPM licence manager: no licence, unless a test sets one.
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import io.atlassian.fugue.Option;

public class HostPluginLicenseManager implements PluginLicenseManager {
    private volatile PluginLicense license;

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(license);
    }

    /** Tests only: the licence to answer with, or null for none. */
    public void setLicenseForTest(PluginLicense license) {
        this.license = license;
    }
}
