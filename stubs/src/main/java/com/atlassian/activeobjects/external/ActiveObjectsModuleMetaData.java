// Stand-in for the ActiveObjects module meta data: only the members the add-on calls.
package com.atlassian.activeobjects.external;

import com.atlassian.activeobjects.spi.DatabaseType;

public interface ActiveObjectsModuleMetaData {
    boolean isInitialized();

    DatabaseType getDatabaseType();
}
