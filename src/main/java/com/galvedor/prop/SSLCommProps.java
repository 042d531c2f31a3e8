package com.galvedor.prop;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

/**
 * The TLS settings of a connection, with the settings of its socket as a child.
 */
public class SSLCommProps extends PropCnr {
	private boolean strongCipher;
	
	public SSLCommProps(Atom name) {
		super(name.name());
	}
	
	/**
	 * @param strongCipher true to allow only TLS 1.2 and 1.3 with AEAD cipher suites.
	 */
	public void setStrongCipher(boolean strongCipher) {
		this.strongCipher = strongCipher;
	}
	
	@Override
	public SSLCommProps clone() {
		return (SSLCommProps) super.clone();
	}
	
	/**
	 * Makes a client SSLEngine that trusts what the JVM's default trust store trusts and checks that the
	 * server's certificate is for the host.
	 */
	public SSLEngine createClientSSLEngine(String hostAndPort) throws NoSuchAlgorithmException {
		int colon = hostAndPort.lastIndexOf(':');
		SSLEngine engine = SSLContext.getDefault().createSSLEngine(hostAndPort.substring(0, colon),
				Integer.parseInt(hostAndPort.substring(colon + 1)));
		engine.setUseClientMode(true);
		SSLParameters parameters = engine.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		if (strongCipher) {
			parameters.setProtocols(new String[] { "TLSv1.3", "TLSv1.2" });
			parameters.setCipherSuites(Arrays.stream(parameters.getCipherSuites())
					.filter(suite -> suite.contains("_GCM_") || suite.contains("_CHACHA20_")).toArray(String[]::new));
		}
		engine.setSSLParameters(parameters);
		return engine;
	}
}
