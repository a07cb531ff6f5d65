// Stand-in for the ActiveObjects @Indexes.
package net.java.ao.schema;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Indexes {
    Index[] value();
}
