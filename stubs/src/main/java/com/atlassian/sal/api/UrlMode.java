// Stand-in for SAL's UrlMode: only the members the add-on calls.
package com.atlassian.sal.api;

public enum UrlMode { ABSOLUTE }
