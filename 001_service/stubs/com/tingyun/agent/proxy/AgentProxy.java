/* Stand-in for the agent's internal entry point: the same agent as Tingyun.getAgent(). */
package com.tingyun.agent.proxy;

import com.tingyun.api.agent.Tingyun;

/**
 * Returns the same single agent as the public entry point, so reports from both reach one
 * per-thread action.
 */
public final class AgentProxy {
    public static Tingyun.Agent getAgent() {
        return Tingyun.getAgent();
    }
}
