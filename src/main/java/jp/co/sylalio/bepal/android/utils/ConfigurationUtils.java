/*
 * Decides whether the running app is a development build from its signing certificates, and caches
 * the answer in a static field. A build counts as development when the package has no signatures,
 * when a signature's hash code equals a fixed value, or when a certificate's subject equals the
 * Android debug subject. It counts as not development otherwise, or when the package cannot be
 * found.
 */
package jp.co.sylalio.bepal.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class ConfigurationUtils {
    /**
     * Constant values
     */

    // Subject of the Android debug certificate
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    /**
     * Cached value
     */

    private static Boolean _isDevelopmentBuild = null;

    /**
     * Static methods
     */

    public static boolean isDevelopmentBuild(Context context) {
        // Only the first call reads package info. Later calls return the cached answer, even when
        // given another context.
        if (_isDevelopmentBuild == null) {
            try {
                // Verify signatures and if something is wrong, set the value
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                Signature signatures[] = packageInfo.signatures;

                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                    return true;
                }

                for (Signature signature : signatures) {
                    // Signature hash treated as a development build
                    if (signature.hashCode() == 348984625) {
                        _isDevelopmentBuild = true;
                        return true;
                    }

                    CertificateFactory cf;
                    try {
                        // A signature that does not parse as an X.509 certificate is skipped, and
                        // the loop moves on to the next one.
                        cf = CertificateFactory.getInstance("X.509");
                        InputStream stream = new ByteArrayInputStream(signature.toByteArray());
                        X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);

                        // X500Principal equality compares distinguished names in canonical form
                        // rather than as exact strings.
                        if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                            _isDevelopmentBuild = true;
                            return true;
                        }
                    } catch (CertificateException e) {
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
                return false;
            }

            _isDevelopmentBuild = false;
        }

        return _isDevelopmentBuild;
    }
}
