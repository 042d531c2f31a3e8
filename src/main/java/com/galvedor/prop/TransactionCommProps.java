package com.galvedor.prop;

/**
 * The settings of a transaction connection over a WebSocket.
 */
public class TransactionCommProps extends SocketCommProps {
	private String requestURI;
	private String subProtocols;
	private boolean failForUnsupportedSubProtocol;
	private int cacheLow;
	private int cacheHigh;
	private int cacheInterval;
	
	public TransactionCommProps(Atom name) {
		super(name);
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
