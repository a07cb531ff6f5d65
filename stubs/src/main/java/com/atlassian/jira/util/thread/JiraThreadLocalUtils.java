// Stand-in for Jira's JiraThreadLocalUtils (clears this thread's request caches): only the members the add-on calls.
package com.atlassian.jira.util.thread;
import com.atlassian.jira.cache.request.RequestCache;

public final class JiraThreadLocalUtils {
    private JiraThreadLocalUtils() {}
    public static void preCall() { RequestCache.endRequest(); }
    public static void postCall() { RequestCache.endRequest(); }
}
