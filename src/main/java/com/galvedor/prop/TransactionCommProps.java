package com.galvedor.prop;

/**
 * The settings of a transaction connection over a WebSocket.
 */
public class TransactionCommProps extends PropCnr {
	private String host;
	private int port;
	private String requestURI;
	private String subProtocols;
	private boolean failForUnsupportedSubProtocol;
	private boolean verbose;
	private int cacheLow;
	private int cacheHigh;
	private int cacheInterval;
	
	public TransactionCommProps(Atom name) {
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
	
	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}
	
	public String getRequestURI() {
		return requestURI;
	}
	
	/**
	 * @param subProtocols the WebSocket sub-protocols, comma-separated.
	 */
	public void setSubProtocols(String subProtocols) {
		this.subProtocols = subProtocols;
	}
	
	public String getSubProtocols() {
		return subProtocols;
	}
	
	/**
	 * @param fail true to fail a connection whose server agrees to none of the sub-protocols.
	 */
	public void doFailForUnsupportedSubProtocol(boolean fail) {
		failForUnsupportedSubProtocol = fail;
	}
	
	public boolean isFailForUnsupportedSubProtocol() {
		return failForUnsupportedSubProtocol;
	}
	
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	public boolean isVerbose() {
		return verbose;
	}
	
	/**
	 * Sets the parameters of the write cache: the shortest and longest string cached, and how many.
	 */
	public void setCacheParams(int cacheLow, int cacheHigh, int cacheInterval) {
		this.cacheLow = cacheLow;
		this.cacheHigh = cacheHigh;
		this.cacheInterval = cacheInterval;
	}
	
	@Override
	public String toString() {
		return requestURI + " (sub-protocols " + subProtocols + ", write cache " + cacheLow + "-" + cacheHigh + " x "
				+ cacheInterval + ")";
	}
}
