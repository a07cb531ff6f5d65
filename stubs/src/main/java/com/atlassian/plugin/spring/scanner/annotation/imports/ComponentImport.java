// Stand-in for the Spring scanner's ComponentImport annotation: only the members the add-on calls.
package com.atlassian.plugin.spring.scanner.annotation.imports;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ComponentImport {
}
