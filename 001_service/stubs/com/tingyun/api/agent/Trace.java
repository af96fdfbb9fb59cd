/* Stand-in for the agent's marker of a traced method. */
package com.tingyun.api.agent;

/**
 * Without a retention annotation it stays in class files, unseen by reflection.
 */
public @interface Trace {
    boolean dispatcher() default false;

    String actionType() default "";
}
