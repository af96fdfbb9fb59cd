/* Stand-in for the agent's kinds of class match. */
package com.tingyun.api.agent.inspect;

/**
 * BaseClass is the only kind, given as an Inspect's type.
 */
public enum MatchType {
    BaseClass
}
