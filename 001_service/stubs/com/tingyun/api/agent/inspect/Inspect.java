/* Stand-in for the agent's marker of an instrumentation template and the classes it matches. */
package com.tingyun.api.agent.inspect;

/**
 * Its type element has no default, so every use must name one.
 */
public @interface Inspect {
    MatchType type();
}
