// Stand-in for the Spring scanner's ExportAsService annotation: only the members the add-on calls.
package com.atlassian.plugin.spring.scanner.annotation.export;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ExportAsService {
    Class<?>[] value() default {};
}
