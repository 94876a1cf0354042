/*
 * Replaces the default socket factory used by HttpsURLConnection with one whose trust manager logs
 * each server certificate's issuer and then lets the platform's default X509 trust manager decide.
 * The constructor does all the work: it loads the default trust store, wraps the first X509
 * manager it finds, builds an SSLContext around the wrapper and installs that context's factory.
 * Any exception on the way is only logged, so the previous default factory stays in place.
 */
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class webvpn_SSLTrustManager 
{	
	public webvpn_SSLTrustManager(final webvpn_main webvpn)
	{
		webvpn.debug(1, "[webvpn_SSLTrustManager] Starting initial webvpn SSLTrustManager ...");
		
		// Install a trust manager that logs and validates certificate chains with the platform default
		try 
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			X509TrustManager found = null;
			for( TrustManager tm : tmf.getTrustManagers() )
			{
				if( tm instanceof X509TrustManager )
				{
					found = (X509TrustManager) tm;
					break;
				}
			}
			if( found == null )
				throw new IllegalStateException("No default X509TrustManager");
			// Copied to a final local so the anonymous class below can capture it.
			final X509TrustManager defaultTrustManager = found;
			
			TrustManager[] trustCerts = new TrustManager[] 
			{
				new X509TrustManager()
				{
					public X509Certificate[] getAcceptedIssuers()
					{
						webvpn.debug(1, "[webvpn_SSLTrustManager]getAcceptedIssuers");
						return defaultTrustManager.getAcceptedIssuers();
					}
					
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
					{		
						for( int i=0; certs != null && i < certs.length; i++ )
						{
							webvpn.debug(1, "[webvpn_SSLTrustManager] "+certs[i].getIssuerX500Principal().getName());
						}
						// Logging never decides the result; this delegated call accepts the chain
						// or rejects it by throwing CertificateException.
						defaultTrustManager.checkServerTrusted(certs, authType);
					}
					
					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
					{		
						webvpn.debug(1, "[webvpn_SSLTrustManager] checkClientTrusted");
						defaultTrustManager.checkClientTrusted(certs, authType);
					}
				}
			};
			
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trustCerts, new SecureRandom());
			// Applies to HttpsURLConnection instances created after this call, across the whole
			// JVM.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} 
		catch (Exception e)
		{ 
			webvpn.debug(1, "[webvpn_SSLTrustManager] Exception fail : "+e.getMessage()); 
		}
		
		webvpn.debug(1, "[webvpn_SSLTrustManager] Starting initial webvpn SSLTrustManager ...done");
	}
}
