// Stand-in for the ActiveObjects @Preload marker.
package net.java.ao;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Preload {
}
