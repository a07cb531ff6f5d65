package de.landevex.jira.addon.IUM.job;

/**
 * Kind of a stored job message: a licence notice, or the same notice in the free version.
 */
public enum MessageType {
	MESSAGE_TYPE_LICENSE,
	MESSAGE_TYPE_LICENSE_FREE
}
