// Stand-in for the ActiveObjects @Index.
package net.java.ao.schema;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
    String name();

    String[] methodNames();
}
