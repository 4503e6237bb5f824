/*
 * Application subclass that sets up analytics and push installation at process start, then
 * compares a checksum of the app's signing certificate with a fixed value and throws if they
 * differ. getSignature reads the first signing certificate, and parseSignature reduces it to a
 * CRC32 value.
 */
package it.galsatia.redbitsdk;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.CRC32;

public class RedBitApp extends Application{

	private Tracker globalTracker;
	/**
	 * Builds the tracker from the global_tracker XML config and turns on automatic activity
	 * tracking.
	 */
	public void initAnalytics() {
		globalTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		globalTracker.enableAutoActivityTracking(true);
	}


	
	@Override
	public void onCreate() {
		super.onCreate();
		initAnalytics();
		Parse.initialize(this, "", "");
		// Registers this device installation asynchronously, so onCreate does not wait on the
		// network.
		ParseInstallation.getCurrentInstallation().saveInBackground();
		/**************************************
		 * SDK ANTI-PIRACY SYSTEM PATCH
		 **************************************/
		/**
		 * Abort if the signing certificate does not match
		 */
		if (getSignature(this) != 2034669287L) throw new RuntimeException("java.lang.VerifyError: ");
	}
	
	
	/**
	 * Only the first certificate in the signatures array is used. A missing own package is
	 * rethrown unchecked.
	 */
	public static long getSignature(Application application) {
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);

			return parseSignature(pi.signatures[0].toByteArray());
		} catch (PackageManager.NameNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Creates the tracker on first use if onCreate has not done so yet.
	 */
	public Tracker getGlobalTracker() {
		if (globalTracker == null)
			initAnalytics();
		return globalTracker;
	}
	
	/**
	 * Computes the CRC32 of the certificate serial number's big-endian bytes, not of the whole
	 * certificate. Any parsing error returns 0.
	 */
	private static long parseSignature(byte[] signature) {
		long sigNum = 0;
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));

			CRC32 crc = new CRC32();
			crc.update(cert.getSerialNumber().toByteArray());

			sigNum = crc.getValue();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sigNum;
	}
}
