/*
 * Holds the host, port, secure and WebSocket flags and verbosity of a socket connection as a named
 * prop, and renders them as a scheme-prefixed address.
 */
package com.galvedor.prop;

/**
 * The settings of a socket connection.
 */
public class SocketCommProps extends PropCnr {
	private String host;
	private int port;
	private boolean secure;
	private boolean webSocket;
	private boolean verbose;
	
	public SocketCommProps(Atom name) {
		super(name.name());
	}
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	public void setWebSocket(boolean webSocket) {
		this.webSocket = webSocket;
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public boolean isVerbose() {
		return verbose;
	}
	
	@Override
	public String toString() {
		return getName() + ": " + (webSocket ? secure ? "wss://" : "ws://" : secure ? "tls://" : "tcp://") + host + ':' + port
				+ (verbose ? ", verbose" : "");
	}
}
