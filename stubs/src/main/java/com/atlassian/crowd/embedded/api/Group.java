// Stand-in for the embedded Crowd Group: only the members the add-on calls.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
