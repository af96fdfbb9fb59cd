/*
 * Stand-in for the agent that loads the instrumentation template, which no registry serves. It holds
 * one action per thread, with its traced method, and records and prints what the template reports.
 */
package com.tingyun.api.agent;

import com.tingyun.agent.proxy.ActionNamePriority;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Keeps one agent for the whole JVM, while actions live per thread. The static helpers all report
 * to the calling thread's current action, and getTracedMethod returns null unless that action was
 * started traced.
 */
public final class Tingyun {
    private static final Agent AGENT = new Agent();

    public static Agent getAgent() {
        return AGENT;
    }

    public static TracedMethod getTracedMethod() {
        return AGENT.getAction().getTracedMethod();
    }

    public static void noticeError(Throwable cause) {
        AGENT.getAction().report("error " + cause);
    }

    public static class Agent {
        /**
         * The initial value is an untraced action, so getAction never returns null, even before
         * startAction is called on a thread.
         */
        private final ThreadLocal<Action> actions = new ThreadLocal<Action>() {
            @Override
            protected Action initialValue() {
                return new Action(false);
            }
        };
        private final Logger logger = new Logger();

        /** Starts a new action on this thread; an untraced one has no traced method. */
        public Action startAction(boolean traced) {
            // The new action replaces the thread's current one, and the agent's helpers and logger
            // report to it from then on.
            actions.set(new Action(traced));
            return getAction();
        }

        public Action getAction() {
            return actions.get();
        }

        public Logger getLogger() {
            return logger;
        }
    }

    public static class Logger {
        public void debug(String message) {
            AGENT.getAction().report("debug " + message);
        }

        /**
         * The throwable is not used. Each argument in turn replaces the first remaining {}, quoted
         * so that dollar signs and backslashes stay literal. For example "a {} b {}" with 1 and 2
         * gives "a 1 b 2", and surplus arguments change nothing.
         */
        public void debug(Throwable error, String format, Object... args) {
            for (Object arg : args) {
                format = format.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
            }
            debug(format);
        }
    }

    public static class Action {
        private final TracedMethod tracedMethod;
        private final List<String> reports = new ArrayList<String>();

        Action(boolean traced) {
            tracedMethod = traced ? new TracedMethod(this) : null;
        }

        public TracedMethod getTracedMethod() {
            return tracedMethod;
        }

        /**
         * The override flag is not used; every call adds a line that joins the parts with slashes,
         * e.g. MinaServer/EchoHandler.messageReceived.
         */
        public void setActionName(ActionNamePriority priority, boolean override, String... parts) {
            report("action " + priority + " " + String.join("/", parts));
        }

        /** What was reported on this action, in order. */
        public List<String> getReports() {
            return reports;
        }

        void report(String line) {
            System.out.println("[agent] " + line);
            reports.add(line);
        }
    }
}
