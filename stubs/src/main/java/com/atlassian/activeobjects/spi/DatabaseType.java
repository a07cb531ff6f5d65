// Stand-in for the ActiveObjects database type: the values the add-on compares with, plus H2 (the stand-in's).
package com.atlassian.activeobjects.spi;

public enum DatabaseType { H2, MYSQL, ORACLE, POSTGRESQL }
