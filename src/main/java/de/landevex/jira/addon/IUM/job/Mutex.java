package de.landevex.jira.addon.IUM.job;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one lock the jobs that take seats share, so two of them never work on the groups at once.
 */
public final class Mutex {
	public static final ReentrantLock MUTEX = new ReentrantLock();

	private Mutex() {
	}
}
