package de.landevex.jira.addon.IUM.model;

/**
 * The answer of HelperTrialProcessing.exceedLimitByCopyUsers2Group: trial means the free version
 * runs, warning that the copy would pass the free limit.
 */
public class TrialProcessing {
	private final boolean trial;
	private final boolean warning;

	public TrialProcessing(boolean trial, boolean warning) {
		this.trial = trial;
		this.warning = warning;
	}

	public boolean isTrial() {
		return trial;
	}

	public boolean isWarning() {
		return warning;
	}
}
