/*
 * Immutable description of a server to connect to: its host, port, whether the connection is
 * secure and whether redirects may be followed. A port of -1 means the scheme default, which
 * getPort resolves to 443 when secure and 80 otherwise. Equality and hashing compare that resolved
 * port.
 */
package com.galvedor.test.client;

import java.util.Objects;

public class DestinationServer {
	private final String hostName;
	private final int port; // -1 = default (80 or 443)
	private final boolean secure;
	private final boolean redirectionAllowed;

	public DestinationServer(String hostName, int port, boolean secure, boolean redirectionAllowed) {
		this.hostName = Objects.requireNonNull(hostName);
		// Only -1 is allowed outside 1-65535; 0 and other negatives are rejected.
		if (port != -1)
			if (port <= 0 || port > 65535)
				throw new IllegalArgumentException("Port range is 1-65535, or -1 for default");
		this.port = port;
		this.secure = secure;
		this.redirectionAllowed = redirectionAllowed;
	}

	public String getHostName() {
		return hostName;
	}

	public boolean isDefaultPort() {
		return port == -1 || (secure && port == 443) || (!secure && port == 80);
	}

	public int getPort() {
		return port != -1 ? port : secure ? 443 : 80;
	}

	public boolean isSecure() {
		return secure;
	}

	public boolean isRedirectionAllowed() {
		return redirectionAllowed;
	}

	@Override
	public String toString() {
		StringBuilder msg = new StringBuilder(hostName);
		// The raw port is printed, so -1 shows no port suffix.
		if (port != -1)
			msg.append(':').append(port);
		if (secure)
			msg.append(",secure");
		if (redirectionAllowed)
			msg.append(",redirectionAllowed");
		return msg.toString();
	}

	@Override
	public int hashCode() {
		// Using getPort makes a secure server with port -1 equal to, and hash like, the same
		// server with port 443, even though toString differs.
		return Objects.hash(hostName, redirectionAllowed, secure, getPort());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DestinationServer))
			return false;
		DestinationServer that = (DestinationServer) o;
		return Objects.equals(hostName, that.hostName) && redirectionAllowed == that.redirectionAllowed &&
				secure == that.secure && getPort() == that.getPort();
	}
}
