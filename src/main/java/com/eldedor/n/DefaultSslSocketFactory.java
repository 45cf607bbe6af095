/*
 * Supplies TLS sockets to the Apache HTTP client connection layer. connectSocket opens a fresh
 * socket, and createSocket with four arguments layers TLS over an existing one. Both take sockets
 * from one SSLContext per instance, built on first use, whose single trust manager defers to the
 * platform's default trust. Both also run a strict hostname check before returning, so a
 * certificate that doesn't match the requested host ends in an exception instead of a usable
 * socket.
 */
package com.eldedor.n;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SSL层支持
 *
 */
public class DefaultSslSocketFactory implements LayeredSocketFactory {
	
	/**
	 * Built on first use by getSslContext and then reused for every later socket from this
	 * instance.
	 */
	private SSLContext sslContext = null;
	// 握手后核对服务器证书是否属于所连的主机
	private static final X509HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
	
	/**
	 * Any failure while getting or initialising the TLS context, including the trust manager
	 * constructor's exceptions, is rethrown as an IOException, matching the socket methods' throws
	 * clauses.
	 */
	private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new DelegatingTrustManager(null) }, null);
            return context;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
	}
	private SSLContext getSslContext() throws IOException {
		if (this.sslContext == null) this.sslContext = createSslContext();
		return this.sslContext;
	}

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddr = new InetSocketAddress(host, port);
        // A socket passed in must be an SSLSocket, as the cast shows; with null a new unconnected
        // one comes from createSocket.
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());
        // Binds only when a local address or a positive port was given, and a negative port then
        // becomes 0. For example, an address with port -1 binds to any free port, while a null
        // address with port -1 skips binding.
        if ((localAddress != null) || (localPort > 0)) {
            if (localPort < 0) {
                localPort = 0;
            }
            sslsock.bind(new InetSocketAddress(localAddress, localPort));
        }
        // The connect timeout covers only the connect call; the read timeout is set afterwards and
        // the hostname check runs last, on the connected socket.
        sslsock.connect(remoteAddr, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        hostnameVerifier.verify(host, sslsock);
        return sslsock;
    }
    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the one beneath it.
     */
    @Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		SSLSocketFactory sslsf = getSslContext().getSocketFactory();
		SSLSocket sslsock = (SSLSocket) sslsf.createSocket(socket, host, port, autoClose);
		hostnameVerifier.verify(host, sslsock);
		return sslsock;
	}

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		return true;
	}
	
    /**
     * Every instance equals every other, and hashCode returns the class hash to match, so any two
     * factories compare as the same.
     */
    @Override
    public boolean equals(Object obj) {
        return ((obj != null) && obj.getClass().equals(DefaultSslSocketFactory.class));
    }

    @Override
    public int hashCode() {
        return DefaultSslSocketFactory.class.hashCode();
    }
}
