/* Stand-in for the agent's description of an external call, built from its vendor on. */
package com.tingyun.api.agent.datastore;

/**
 * Built by chained setters that each return this, and build returns the same object. toString puts
 * vendor, protocol, host:port and uri in that order, so
 * vendor("Mina").protocol("mina").instance("localhost", 9123).uri("EchoHandler") prints "Mina mina
 * localhost:9123 EchoHandler". Anything left unset prints as null, or as 0 for the port.
 */
public class GenericParameters {
    private final String vendor;
    private String protocol;
    private String host;
    private int port;
    private String uri;

    private GenericParameters(String vendor) {
        this.vendor = vendor;
    }

    public static GenericParameters vendor(String vendor) {
        return new GenericParameters(vendor);
    }

    public GenericParameters protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public GenericParameters instance(String host, int port) {
        this.host = host;
        this.port = port;
        return this;
    }

    public GenericParameters uri(String uri) {
        this.uri = uri;
        return this;
    }

    public GenericParameters build() {
        return this;
    }

    @Override
    public String toString() {
        return vendor + " " + protocol + " " + host + ":" + port + " " + uri;
    }
}
