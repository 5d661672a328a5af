// Stand-in for Paper's org.bukkit.Warning annotation.
package org.bukkit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Warning {
    String reason() default "";
}
