package de.landevex.jira.addon.IUM.conditions;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.side.LicenseData;
import de.landevex.jira.addon.IUM.side.VerifyMessage;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import io.atlassian.fugue.Option;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The licence checks the filters, jobs and resources ask statically. The licence manager is
 * assigned by the constructor, so until the component is built no licence is valid.
 */
@Component
public class ConditionEvaluatorImpl {
	private static final Logger LOG = LoggerFactory.getLogger(ConditionEvaluatorImpl.class);

	@ComponentImport
	private static PluginLicenseManager pluginLicenseManager;

	@Inject
	public ConditionEvaluatorImpl(PluginLicenseManager pluginLicenseManager) {
		ConditionEvaluatorImpl.pluginLicenseManager = pluginLicenseManager;
	}

	/**
	 * A UPM licence without error, or a side licence whose status is valid.
	 */
	public static boolean isLicenseValid() {
		if (pluginLicenseManager != null) {
			Option<PluginLicense> license = pluginLicenseManager.getLicense();
			if (license.isDefined() && license.get().getError().isEmpty()) {
				return true;
			}
		}
		return VerifyMessage.getLicenseStatus(getSideLicense()) == VerifyMessage.License_Result.LICENSE_VALID;
	}

	public static boolean isFreeVersion() {
		return !isLicenseValid();
	}

	/**
	 * The side licence stored in the settings, or null when none is stored or it does not verify.
	 */
	public static LicenseData getSideLicense() {
		String sideLicense = DAO.getSideLicense();
		if (ParseUtil.isEmpty(sideLicense)) {
			return null;
		}
		LicenseData licenseData = VerifyMessage.verify(sideLicense);
		if (licenseData == null && LOG.isDebugEnabled()) {
			LOG.debug("Side licence not verified");
		}
		return licenseData;
	}
}
