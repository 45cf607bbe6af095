package com.eldedor.n;

import static org.junit.Assert.assertThrows;

import com.welvator.stub.BackendStub;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

import javax.net.ssl.SSLException;

/** DefaultSslSocketFactory's sockets take the server only with a certificate for the host they were asked for. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSslSocketFactoryTest {
	private final DefaultSslSocketFactory factory = new DefaultSslSocketFactory();

	@Before
	public void startBackend() throws Exception {
		BackendStub.start();
	}

	/** As the http client does: a socket from createSocket(), then connectSocket (the stand-in serves one connection at a time). */
	private void connect(String host) throws Exception {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, 10000);
		try (Socket socket = factory.createSocket()) {
			factory.connectSocket(socket, host, 443, null, 0, params);
		}
	}

	/** The stand-in's certificate names api.uploads.example, not app.example, though both reach it. */
	@Test
	public void aCertificateForAnotherHostIsRefused() throws Exception {
		connect("api.uploads.example");
		assertThrows(SSLException.class, () -> connect("app.example"));
		try (Socket plain = new Socket("app.example", 443)) {
			plain.setSoTimeout(10000);
			assertThrows(SSLException.class, () -> factory.createSocket(plain, "app.example", 443, false));
		}
	}
}
