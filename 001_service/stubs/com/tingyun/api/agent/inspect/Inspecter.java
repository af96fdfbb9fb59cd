/* Stand-in for the agent's weaving hook. */
package com.tingyun.api.agent.inspect;

/**
 * A final holder of the static callOriginal hook; calls to it compile against this class.
 */
public final class Inspecter {
    /**
     * Marks where the weaver splices in the subclass's own method body. No weaver is built here, so
     * unwoven it does nothing.
     */
    public static void callOriginal() {
    }
}
