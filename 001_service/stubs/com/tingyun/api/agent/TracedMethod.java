/* Stand-in for the agent's traced method: it reports to the action it belongs to. */
package com.tingyun.api.agent;

import com.tingyun.api.agent.datastore.GenericParameters;

/**
 * Only an Action makes one, for itself, so its reports always reach that action, even after
 * startAction has replaced it as the thread's current one.
 */
public class TracedMethod {
    private final Tingyun.Action action;

    TracedMethod(Tingyun.Action action) {
        this.action = action;
    }

    public void setMetricName(String... parts) {
        action.report("metric " + String.join("/", parts));
    }

    public void reportAsExternal(GenericParameters call) {
        action.report("external " + call);
    }
}
