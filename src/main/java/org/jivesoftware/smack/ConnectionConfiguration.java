package org.jivesoftware.smack;

/**
 * Where the chat server is and which resource to bind. The trust store settings are kept but not
 * used: the stream is plain TCP.
 */
public class ConnectionConfiguration {

	private final String host;
	private final int port;
	private final String resource;
	private String truststoreType;
	private String truststorePassword;
	private String truststorePath;

	public ConnectionConfiguration(String host, int port, String resource) {
		this.host = host;
		this.port = port;
		this.resource = resource;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getResource() {
		return resource;
	}

	public void setTruststoreType(String truststoreType) {
		this.truststoreType = truststoreType;
	}

	public void setTruststorePassword(String truststorePassword) {
		this.truststorePassword = truststorePassword;
	}

	public void setTruststorePath(String truststorePath) {
		this.truststorePath = truststorePath;
	}
}
