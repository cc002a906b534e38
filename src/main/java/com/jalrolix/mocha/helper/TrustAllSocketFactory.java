/*
 * Wraps the socket factory of a TLS SSLContext set up with the default key and trust managers, and
 * forwards each createSocket overload and the cipher-suite queries to it. Setup happens once, in
 * the constructor. If the context cannot be created or initialised, the error is logged and
 * delegate stays null, so any later call on the factory throws NullPointerException.
 */
package com.jalrolix.mocha.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.jalrolix.mocha.log.AppLogger;

public class TrustAllSocketFactory extends SSLSocketFactory {
	private static final String logTag = "f";
	/**
	 * Set only in the constructor; every override forwards to it.
	 */
	private SSLSocketFactory delegate;

	public TrustAllSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// null selects the platform's default trust managers, which validate the server certificate
			context.init(null, null, new SecureRandom());
			delegate = context.getSocketFactory();
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			AppLogger.error(logTag, "DummySSLSocketFactory", e);
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
			throws IOException {
		return delegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return delegate.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket also closes s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose)
			throws IOException {
		return delegate.createSocket(s, host, port, autoClose);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}
}
