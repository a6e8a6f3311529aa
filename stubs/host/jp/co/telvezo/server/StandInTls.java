/*
 * Part of the stand-in for the app's web API server (see WebApiServer): its certificate and the
 * trust a run needs to reach it. The certificate (RSA, CN and subjectAltName 127.0.0.1 and
 * localhost) is made once per JVM with the JDK's own keytool into a temporary PKCS12 file; the file's
 * path is kept in a system property so that every class loader (Robolectric's sandbox loads its own
 * copy of these classes) uses the same certificate. Trust is given to exactly that certificate.
 * Contexts use the JVM's first TLS provider: under Robolectric that is Conscrypt, and the JDK's own
 * TLS classes fail to initialise once Conscrypt is installed.
 */
package jp.co.telvezo.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

final class StandInTls {

	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static final String TRUST_ALGORITHM = "WebApiStandInTrust";
	private static final String STORE_PROPERTY = "jp.co.telvezo.server.keystore";

	private static KeyStore sStore;
	private static SSLContext sClientContext;

	private StandInTls() {
	}

	static synchronized KeyStore store() throws IOException {
		if (sStore == null) {
			String path = System.getProperty(STORE_PROPERTY);
			if (path == null || !Files.exists(Path.of(path))) {
				path = generate().toString();
				System.setProperty(STORE_PROPERTY, path);
			}
			try (InputStream in = Files.newInputStream(Path.of(path))) {
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, PASSWORD);
				sStore = store;
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return sStore;
	}

	static X509Certificate certificate() throws IOException {
		try {
			return (X509Certificate) store().getCertificate("server");
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static String certificatePem() throws IOException {
		try {
			return "-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate().getEncoded())
					+ "\n-----END CERTIFICATE-----\n";
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static SSLServerSocket serverSocket(int port) throws IOException {
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store(), PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			SSLServerSocket socket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
			socket.setReuseAddress(true);
			socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
			return socket;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static synchronized SSLContext clientContext() throws IOException {
		if (sClientContext == null) {
			try {
				sClientContext = SSLContext.getInstance("TLS");
				sClientContext.init(null, new TrustManager[] {trustManager()}, null);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return sClientContext;
	}

	/** Trusts a chain only when it starts with the server's certificate. */
	static X509TrustManager trustManager() throws IOException {
		X509Certificate certificate = certificate();
		return new X509TrustManager() {
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (chain == null || chain.length == 0 || !certificate.equals(chain[0])) {
					throw new CertificateException("not the web API stand-in's certificate");
				}
			}

			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("no client certificates");
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[] {certificate};
			}
		};
	}

	/**
	 * HttpsURLConnection's defaults trust the server's certificate and accept 127.0.0.1/localhost
	 * with it; a provider makes the JVM's default TrustManagerFactory answer the same trust, so
	 * that OkHttp clients built with their defaults (new OkHttpClient()) reach the server too.
	 */
	static synchronized void install() throws IOException {
		X509Certificate certificate = certificate();
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
			try {
				return ("127.0.0.1".equals(host) || "localhost".equals(host))
						&& certificate.equals(session.getPeerCertificates()[0]);
			} catch (IOException e) {
				return false;
			}
		});
		Security.removeProvider(TRUST_ALGORITHM);
		Security.addProvider(new Provider(TRUST_ALGORITHM, "1.0", "Trusts the web API stand-in's certificate") {
			{
				putService(new Service(this, "TrustManagerFactory", TRUST_ALGORITHM, TrustFactory.class.getName(), null, null) {
					@Override
					public Object newInstance(Object parameter) {
						return new TrustFactory();
					}
				});
			}
		});
		Security.setProperty("ssl.TrustManagerFactory.algorithm", TRUST_ALGORITHM);
	}

	private static Path generate() throws IOException {
		Path dir = Files.createTempDirectory("web-api-stand-in");
		Path file = dir.resolve("server.p12");
		dir.toFile().deleteOnExit();
		file.toFile().deleteOnExit();
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-keypass", new String(PASSWORD), "-alias", "server", "-keyalg", "RSA", "-validity", "365",
				"-dname", "CN=127.0.0.1, OU=Web API stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
				.redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + output);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return file;
	}

	private static final class TrustFactory extends TrustManagerFactorySpi {
		@Override
		protected void engineInit(KeyStore keyStore) {
		}

		@Override
		protected void engineInit(ManagerFactoryParameters parameters) {
		}

		@Override
		protected TrustManager[] engineGetTrustManagers() {
			try {
				return new TrustManager[] {trustManager()};
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
