/* Stand-in for the agent's priorities of an action name. */
package com.tingyun.agent.proxy;

/**
 * Only printed, by setActionName, under the constant's name, e.g. FRAMEWORK_LOW.
 */
public enum ActionNamePriority {
    FRAMEWORK_LOW, SERVLET_NAME
}
