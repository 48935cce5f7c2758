/*
 * Stores mail certificates and checks server certificate chains. Public certificates are keyed by
 * e-mail address, and private PKCS#12 key stores are keyed by row id; both are kept encrypted in
 * the settings database and cached in memory after their first load. CertEntry subclasses turn
 * rows into parsed certificates and back, and their CertItem nodes show entries in the certificate
 * list, with per-account trust toggles and deletion. The nested trust manager reorders a server
 * chain and finds a trust anchor in its own cache or in the device's shipped, added and removed CA
 * directories. It then runs PKIX validation with an extended key usage check. Methods that touch
 * the caches are synchronized on the instance.
 */
package app.cert;

import app.actionbar.ActionItemBar;
import app.actions.Dialogs;
import app.asn1.Asn1Decoder;
import app.asn1.Asn1Object;
import app.base.Utils;
import app.util.AppUtils;
import app.x500.DnUtils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.DbObject;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.DbUtils;
import com.elnerel.PM.Fragment.CertificateListFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CertificateStore {
	/**
	 * Shared X.509 factory used by the reader, the entries and the trust manager. It is created
	 * once in the static block below, and a failure there throws AssertionError, so class
	 * initialization fails without it.
	 */
	public static final CertificateFactory certFactory;

	private final ProfiMailApp app;
	/**
	 * Private entries cached by Long row id. The load and save methods fill it, and delete removes
	 * single entries.
	 */
	private final Map privateCache = new HashMap();
	/**
	 * Public entries cached by e-mail address, matching the by-email lookup in getPublicCert.
	 */
	private final Map publicCache = new HashMap();
	/**
	 * The order matters: the Cursor constructors read email at index 0, _id at 1 and data at 2.
	 */
	private static final String[] columns = {"email", "_id", "data"};
	/**
	 * Created lazily by getTrustManager. It stays null while construction fails, so each call
	 * retries.
	 */
	private TrustManager trustManager;

	static {
		try {
			certFactory = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			throw new AssertionError("Can't initiate X.509 certificate factory");
		}
	}

	/**
	 * Holds the whole input in memory, so readCertificate can first scan it as PEM text and, if
	 * that finds nothing, hand the same bytes to the factory.
	 */
	public static class CertificateReader {
		private final byte[] data;

		public CertificateReader(InputStream is) throws IOException {
			data = Utils.readBytes(is, -1);
		}

		/**
		 * Collects the base64 lines after a BEGIN header up to the line containing endMarker,
		 * skipping Version: lines and trimming whitespace. Reaching end of input without the
		 * marker throws IOException. Everything from the first '=' on is cut off before decoding,
		 * so padding and any trailing text in the block are dropped.
		 */
		private static byte[] readPemBody(BufferedReader r, String endMarker) throws IOException {
			StringBuilder sb = new StringBuilder();
			String s;
			while ((s = r.readLine()) != null) {
				if (s.contains(endMarker)) break;
				if (s.startsWith("Version:")) continue;
				sb.append(s.trim());
			}
			if (s == null) throw new IOException(endMarker + " not found");

			String body = sb.toString();
			int eq = body.indexOf('=');
			if (eq != -1) body = body.substring(0, eq);
			return Base64.decode(body, Base64.DEFAULT);
		}

		/**
		 * Turns parse failures into IOException with a fixed message, so callers see one exception
		 * type for bad PEM structure and for bad certificate bytes alike.
		 */
		private static X509Certificate parseCertificate(byte[] bytes) throws IOException {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(bytes);
				return (X509Certificate) certFactory.generateCertificate(is);
			} catch (CertificateException e) {
				throw new IOException("Failed to import X.509 certificate");
			}
		}

		/**
		 * Returns the first PEM block of type CERTIFICATE or X509 CERTIFICATE. Other blocks are
		 * read through to their END line and skipped. If there is no matching block, the whole
		 * buffer is parsed as is, which covers binary DER input.
		 */
		public X509Certificate readCertificate() throws IOException {
			BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data)));
			while (true) {
				String s = r.readLine();
				if (s == null) break;
				// A header must start with '-----BEGIN ' and end with five dashes. Because the
				// prefix ends in a space, any accepted line has at least 16 characters, so the
				// substring below never gets a negative range.
				if (!s.startsWith("-----BEGIN ") || !s.endsWith("-----")) continue;
				// 11 is the length of '-----BEGIN ' and 5 is the length of the closing dashes. For
				// example, '-----BEGIN CERTIFICATE-----' has 27 characters, and substring(11, 22)
				// gives 'CERTIFICATE'.
				String type = s.substring(11, s.length() - 5);
				byte[] bytes = readPemBody(r, "-----END " + type + "-----");
				if (type.equals("CERTIFICATE") || type.equals("X509 CERTIFICATE"))
					return parseCertificate(bytes);
			}
			return parseCertificate(data);
		}
	}

	/**
	 * checkValidity false means validity dates are not checked against the current time.
	 */
	public interface TrustManager {
		void checkServerTrusted(X509Certificate[] chain, boolean checkValidity) throws CertificateException;
	}

	/**
	 * Validates chains with PKIX. Anchors come from SystemCertStore lookups and from certificates
	 * already accepted, which are kept in anchorCache for as long as this instance lives.
	 */
	private static class AndroidTrustManager implements TrustManager {

		private final TrustAnchorCache anchorCache = new TrustAnchorCache();
		private final SystemCertStore systemStore;
		private final KeyStore androidCaStore;
		private final CertificateFactory certFactory;
		private final CertPathValidator validator;

		/**
		 * Failure to load the key store or get the PKIX validator propagates; getTrustManager
		 * turns that into a null result.
		 */
		AndroidTrustManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
			systemStore = new SystemCertStore();
			androidCaStore = KeyStore.getInstance("AndroidCAStore");
			androidCaStore.load(null, null);
			certFactory = CertificateStore.certFactory;
			validator = CertPathValidator.getInstance("PKIX");
		}

		/**
		 * Reorders the chain so each certificate is followed by its issuer, matched by issuer and
		 * subject DN, and stops at the first certificate whose issuer is missing. When the loop
		 * ends, i is the index of the last linked certificate. The caller's array is cloned before
		 * the first swap and is never modified. Example: [leaf, root, intermediate] becomes [leaf,
		 * intermediate, root] with i = 2.
		 */
		private List buildChain(X509Certificate[] chain, Set anchors) {
			X509Certificate[] ch = chain;
			int i = 0;
			for (int j = 0; j < ch.length; i = j) {
				j = i + 1;
				int ju = j;
				boolean match = false;
				while (ju < ch.length) {
					if (ch[i].getIssuerDN().equals(ch[ju].getSubjectDN())) {
						match = true;
						if (ju != j) {
							if (ch == chain) {
								ch = chain.clone();
							}
							X509Certificate cu = ch[ju];
							ch[ju] = ch[j];
							ch[j] = cu;
						}
						break;
					}
					ju++;
				}
				if (!match) {
					break;
				}
			}
			// Finds the first linked certificate that is itself a trust anchor and cuts the path
			// just before it, since PKIX takes the anchor separately. If the root at index 2 is an
			// anchor, the path is [leaf, intermediate]. If the leaf itself is an anchor, k = 0 and
			// the path is empty.
			int k = 0;
			while (k <= i) {
				TrustAnchor anchor = findAnchorInStore(ch[k]);
				if (anchor != null) {
					anchors.add(anchor);
					break;
				}
				k++;
			}

			// When no anchor was found, k is i + 1, so this also drops trailing certificates that
			// did not link into the chain.
			if (k != ch.length)
				ch = Arrays.copyOf(ch, k);

			// No certificate in the path is an anchor, so look for one that issued the last kept
			// certificate, first in the cache and then in the system directories.
			if (anchors.isEmpty()) {
				TrustAnchor anchor = findTrustAnchor(ch[k - 1]);
				if (anchor != null)
					anchors.add(anchor);
			}

			return Arrays.asList(ch);
		}

		/**
		 * Checks the cache first. A hit in the system store is added to the cache, so later
		 * lookups for the same issuer skip the file scan.
		 */
		private TrustAnchor findTrustAnchor(X509Certificate certificate) {
			TrustAnchor anchor = anchorCache.findByIssuer(certificate);
			if (anchor != null) return anchor;
			certificate = systemStore.findIssuer(certificate);
		  	if (certificate != null) return anchorCache.addAnchor(certificate);
			return null;
		}

		/**
		 * Treats cert as an anchor when the cache holds a same-subject anchor with the same public
		 * key, or when the system store lists it. Hits from the store are cached.
		 */
		private TrustAnchor findAnchorInStore(X509Certificate cert) {
			TrustAnchor anchor = anchorCache.findBySubject(cert);
			if (anchor != null) return anchor;
			if (systemStore == null) return null;
			if (systemStore.isTrustAnchor(cert)) {
				return anchorCache.addAnchor(cert);
			}
			return null;
		}

		/**
		 * Builds the path, requires an anchor unless the path is empty, then runs PKIX. An empty
		 * path means the first certificate is itself an anchor, so the method returns without
		 * further checks.
		 */
		@Override
		public void checkServerTrusted(X509Certificate[] chain, boolean checkValidity) throws CertificateException {
			Set anchors = new HashSet();
			List certPathChain = buildChain(chain, anchors);

			List fullChain = new ArrayList<>(certPathChain);
			for (Iterator it = anchors.iterator(); it.hasNext();) {
				TrustAnchor anchor = (TrustAnchor) it.next();
			  	fullChain.add(anchor.getTrustedCert());
		  	}

			X509Certificate cert = (X509Certificate) fullChain.get(fullChain.size() - 1);
			while (true) {
				TrustAnchor anchor = anchorCache.findByIssuer(cert);
				if (anchor == null) break;
				X509Certificate ca = anchor.getTrustedCert();
				if (ca != cert) fullChain.add(cert = ca);
				else break;
			}

			CertPath path = certFactory.generateCertPath(certPathChain);
			if (!certPathChain.isEmpty()) {
				if (anchors.isEmpty()) {
					// An index of -1 reports that no particular certificate in the path failed.
					CertPathValidatorException cause = new CertPathValidatorException(
							"Trust anchor for certification path not found.", null, path, -1);
					throw new CertificateException(cause);
				}
				try {
					PKIXParameters params = new PKIXParameters(anchors);
					// Revocation is not checked, so the validator needs no CRL or OCSP data.
					params.setRevocationEnabled(false);
					cert = (X509Certificate) certPathChain.get(0);
					// With checkValidity off, every certificate is checked at the leaf's expiry
					// instant instead of now. An expired leaf still passes, but a certificate that
					// was not valid at that instant fails.
					if (!checkValidity) {
						params.setDate(cert.getNotAfter());
					}
					// A new checker is made per call because it compares against this particular
					// leaf by identity.
					ExtendedKeyUsageChecker keyUsageChecker = new ExtendedKeyUsageChecker(cert);
					params.addCertPathChecker(keyUsageChecker);
					validator.validate(path, params);
					// After success, each certificate above the leaf is cached as an anchor. A
					// later chain issued by one of them is then anchored there without reaching
					// the system store.
					for (int i = 1; i < certPathChain.size(); i++) {
						anchorCache.addAnchor((X509Certificate) certPathChain.get(i));
					}
				} catch (InvalidAlgorithmParameterException e) {
					throw new CertificateException(e);
				} catch (CertPathValidatorException e) {
					throw new CertificateException(e);
				}
			}
		}

		/**
		 * Declares the extended key usage extension as handled, so PKIX does not reject a leaf
		 * where it is marked critical. Instead the leaf is accepted only when its usage list
		 * contains the any-purpose usage OID or the e-mail protection OID. Certificates other than
		 * the leaf, and a leaf without the extension, pass unchecked.
		 */
		private static class ExtendedKeyUsageChecker extends PKIXCertPathChecker {

			private static final Set criticalExtensions;

			static {
				criticalExtensions = Collections.unmodifiableSet(
						new HashSet(Collections.singletonList("2.5.29.37")));
			}

			private final X509Certificate endEntity;

			ExtendedKeyUsageChecker(X509Certificate endEntity) {
				this.endEntity = endEntity;
			}

			@Override
			public void check(Certificate cert, Collection unresolvedCritExts)
					throws CertPathValidatorException {
				// Reference comparison: the validator passes the objects the path was built from,
				// so only the leaf matches.
				if (cert == endEntity) {
					List ext;
					try {
						ext = endEntity.getExtendedKeyUsage();
					} catch (CertificateParsingException e) {
						throw new CertPathValidatorException(e);
					}
					if (ext != null) {
						for (Iterator it = ext.iterator(); it.hasNext();) {
							String oid = (String) it.next();
							if (oid.equals("2.5.29.37.0") ||
								oid.equals("1.3.6.1.5.5.7.3.4"))
							{
						  		// Marking the extension as resolved keeps the validator from
						  		// failing the leaf on an unprocessed critical extension.
						  		unresolvedCritExts.remove("2.5.29.37");
						  		return;
							}
						}
						throw new CertPathValidatorException(
								"End-entity certificate does not have a valid extendedKeyUsage.");
					}
				}
			}

			@Override
			public Set getSupportedExtensions() {
				return criticalExtensions;
			}

			/**
			 * No state is kept between certificates, so there is nothing to reset.
			 */
			@Override
			public void init(boolean forward) { }

			/**
			 * Returning true allows the checker to be used for forward checking as well.
			 */
			@Override
			public boolean isForwardCheckingSupported() {
				return true;
			}
		}

		/**
		 * Anchors indexed by subject X500Principal, with a list per subject because different CAs
		 * can share a name. Every access locks the map.
		 */
		private static final class TrustAnchorCache {
			private final Map anchorsBySubject = new HashMap();

			/**
			 * Matches by public key. An anchor built from a bare key is compared by its CA key,
			 * and anchors whose key cannot be read are skipped.
			 */
			static TrustAnchor findMatchingAnchor(X509Certificate certificate, Collection anchors) {
				PublicKey pk = certificate.getPublicKey();
				for (Iterator it = anchors.iterator(); it.hasNext();) {
					TrustAnchor anchor = (TrustAnchor) it.next();
					try {
						Certificate caCert = anchor.getTrustedCert();
						if (((caCert != null) ? caCert.getPublicKey() : anchor.getCAPublicKey()).equals(pk))
							return anchor;
					} catch (Exception e) {
					}
				}
				return null;
			}

			/**
			 * Looks up anchors whose subject is the certificate's issuer and returns the first
			 * whose key verifies the certificate's signature. A failed verify moves on to the next
			 * candidate.
			 */
			TrustAnchor findByIssuer(X509Certificate certificate) {
				X500Principal issuer = certificate.getIssuerX500Principal();
				synchronized(anchorsBySubject) {
					List anchors = (List) anchorsBySubject.get(issuer);
					if (anchors != null) {
						for (Iterator it = anchors.iterator(); it.hasNext();) {
							TrustAnchor ta = (TrustAnchor) it.next();
							try {
								certificate.verify(ta.getTrustedCert().getPublicKey());
								return ta;
							} catch (Exception e) {
							}
						}
					}
				}
				return null;
			}

			/**
			 * The same subject name and the same public key count as the same anchor, even if
			 * other certificate fields differ.
			 */
			TrustAnchor findBySubject(X509Certificate certificate) {
				X500Principal subject = certificate.getSubjectX500Principal();
				synchronized(anchorsBySubject) {
					List anchors = (List) anchorsBySubject.get(subject);
					if (anchors != null) {
						return findMatchingAnchor(certificate, anchors);
					}
				}
			  	return null;
			}

			/**
			 * Wraps the certificate with no name constraints and appends it to the list for its
			 * subject, creating the list on first use.
			 */
			TrustAnchor addAnchor(X509Certificate cert) {
				TrustAnchor anchor = new TrustAnchor(cert, null);
				X500Principal subject = cert.getSubjectX500Principal();
				synchronized(anchorsBySubject) {
					List roots = (List) anchorsBySubject.get(subject);
					if (roots == null) {
						anchorsBySubject.put(subject, roots = new ArrayList(1));
					}
					roots.add(anchor);
				}
				return anchor;
			}
		}

		/**
		 * Reads the device's CA directories. Certificates in addedDir count as trusted. A
		 * certificate in systemDir counts as trusted unless an exact copy exists in removedDir.
		 * Files are named by an eight-hex-digit subject hash plus a '.index' suffix.
		 */
		private static final class SystemCertStore {
			private final File systemDir;
			private final File addedDir;
			private final File removedDir;

			private static final CertificateFactory certFactory = CertificateStore.certFactory;
			private static final File systemCertsDir;
			private static final File addedCertsDir;
			private static final File removedCertsDir;

			SystemCertStore() {
				this(systemCertsDir, addedCertsDir, removedCertsDir);
			}

			private static File certFile(File dir, String subjectHash, int index) {
				return new File(dir, subjectHash + "." + index);
			}

			/**
			 * Probes hash.0, hash.1 and so on in order, stopping at the first missing index, so a
			 * gap ends the scan. Empty files are skipped but still advance the index, and
			 * unreadable files count as non-matching. The result depends on clazz: on a match it
			 * is the certificate, TRUE or its file; with no match it is null, FALSE or the first
			 * missing file name.
			 */
			private static Object findCert(File dir, X500Principal subject, CertMatcher matcher, Class clazz) {
				String subjectHash = subjectHash(subject);
				File fd = null;
				int i = 0;
				while (true) {
					fd = certFile(dir, subjectHash, i++);
					if (!fd.isFile()) break;
					if (isEmptyFile(fd)) continue;

					X509Certificate cert = readCertFile(fd);
					if (cert != null && matcher.matches(cert)) {
						if (clazz == X509Certificate.class) {
							return cert;
						} else if (clazz == Boolean.class) {
							return Boolean.TRUE;
						} else if (clazz == File.class) {
							return fd;
						} else {
							throw new AssertionError();
						}
					}
				}
				if (clazz == Boolean.class) {
					return Boolean.FALSE;
				} else if (clazz == File.class) {
					return fd;
				} else {
					return null;
				}
			}

			/**
			 * Find the certificate file in the given dir that refers to the given cert.
			 * Scans the files named after the subject hash and returns the one with an exact
			 * match, or the first missing file name if there is none.
			 */
			static File findFileForCert(File dir, X509Certificate cert) {
				// Exact certificate equality, not just the same subject.
				CertMatcher matcher = new CertMatcher() {
					public boolean matches(X509Certificate c) {
						return c.equals(cert);
					}
				};
			  	return (File) findCert(dir, cert.getSubjectX500Principal(), matcher, File.class);
			}

			/**
			 * Takes the MD5 digest of the encoded subject and reads its first four bytes
			 * little-endian as an int, printed as eight lowercase hex digits. Example: digest
			 * bytes 0x12 0x34 0x56 0x78 give 0x78563412, so the files are 78563412.0, 78563412.1
			 * and so on.
			 */
			private static String subjectHash(X500Principal subject) {
				try {
					MessageDigest md = MessageDigest.getInstance("MD5");
					byte[] digest = md.digest(subject.getEncoded());
					int h = ((((digest[3] & 255) << 24) | ((digest[2] & 255) << 16)) | ((digest[1] & 255) << 8)) | (digest[0] & 255);
					return String.format("%08x", new Object[]{Integer.valueOf(h)});
				} catch (NoSuchAlgorithmException e) {
					// MD5 is a MessageDigest algorithm every Java platform must provide, so this
					// branch is not expected to run.
					throw new AssertionError(e);
				}
			}

			/**
			 * Check if a file is empty.
			 */
			static boolean isEmptyFile(File in) {
				return in.length() == 0;
			}

			/**
			 * Read a certificate from a file. Return null if the file does not exist,
			 * does not contain a certificate, or contains invalid data.
			 */
			static X509Certificate readCertFile(File file) {
				// Returns null for a missing file and for unreadable or unparsable data. The
				// stream is closed on every path, and only unexpected errors propagate.
				if (!file.isFile()) {
					return null;
				}
				BufferedInputStream bis = null;
				X509Certificate cert;
				try {
					bis = new BufferedInputStream(new FileInputStream(file));
					cert = (X509Certificate) certFactory.generateCertificate(bis);
				} catch (IOException e) {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e2) {
						}
					}
					return null;
				} catch (java.security.cert.CertificateException e3) {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e4) {
						}
					}
					return null;
				} catch (Throwable th) {
					if (bis != null) {
						try {
							bis.close();
						} catch (IOException e5) {
						}
					}
					throw th;
				}
				try {
					bis.close();
				} catch (IOException e6) {
				}
				return cert;
			}

			/**
			 * Find the issuer certificate in the added store, or else in the system store
			 * unless it has been removed there.
			 */
			X509Certificate findIssuer(X509Certificate subjectCa) {
				// A candidate matches when its public key verifies the signature of subjectCa, so
				// a same-named CA with a different key is passed over.
				final X509Certificate cert = subjectCa;
				CertMatcher matcher = new CertMatcher() {
					public boolean matches(X509Certificate ca) {
						try {
							cert.verify(ca.getPublicKey());
							return true;
						} catch (Exception e) {
							return false;
						}
					}
				};
				X500Principal issuer = cert.getIssuerX500Principal();
				// Certificates from addedDir are returned without checking removedDir.
				// Certificates from systemDir are returned only when no removed copy exists.
				X509Certificate ca = (X509Certificate) findCert(addedDir, issuer, matcher, X509Certificate.class);
				if (ca == null) {
					ca = (X509Certificate) findCert(systemDir, issuer, matcher, X509Certificate.class);
					if (ca != null && !isRemoved((X509Certificate) ca)) {
						return ca;
					}
					ca = null;
				}
				return ca;
			}

			/**
			 * Check if a cert has been removed from the store.
			 */
			boolean isRemoved(X509Certificate cert) {
				// removed -> has a file
				return findFileForCert(removedDir, cert).exists();
			}

			/**
			 * Check if a cert should be a TrustAnchor when searching the KeyStore.
			 */
			boolean isTrustAnchor(final X509Certificate cert) {
				// Matches by public key among files with the same subject hash, rather than by
				// whole-certificate equality.
				CertMatcher matcher = new CertMatcher() {
					public boolean matches(X509Certificate ca) {
						return ca.getPublicKey().equals(cert.getPublicKey());
					}
				};
				X500Principal subject = cert.getSubjectX500Principal();

				// if cert has been added, cert is a trust anchor
				Boolean isTrusted = (Boolean) findCert(addedDir, subject, matcher, Boolean.class);
				if (isTrusted == Boolean.TRUE) {
					return true;
				}

				// if cert has been removed, cert is not a trust anchor
				X509Certificate system = (X509Certificate) findCert(systemDir, subject, matcher, X509Certificate.class);
				// A shipped certificate stays trusted only while removedDir holds no exact copy of
				// it.
				if (system != null && !isRemoved(system)) {
					return true;
				}
				return false;
			}

			SystemCertStore(File systemDir, File addedDir, File removedDir) {
				this.systemDir = systemDir;
				this.addedDir = addedDir;
				this.removedDir = removedDir;
			}

			static {
				// The three paths are built once, when the class loads, from environment
				// variables.
				String rootDir = System.getenv("ANDROID_ROOT");
				String dataDir = System.getenv("ANDROID_DATA");
				systemCertsDir = new File(rootDir + "/etc/security/cacerts");
				addedCertsDir = new File(dataDir + "/misc/keychain/cacerts-added");
				removedCertsDir = new File(dataDir + "/misc/keychain/cacerts-removed");
			}

			private interface CertMatcher {
				boolean matches(X509Certificate cert);
			}
		}

	}

	/**
	 * A database row holding one certificate. Subclasses choose the table and how the certificate
	 * is serialized into the data column. saveWithEmail sets rowId, which deletes and account
	 * links then use.
	 */
	static abstract public class CertEntry extends DbObject {
		public X509Certificate certificate;
		protected final ProfiMailApp app;

		abstract public boolean isPrivate();

		CertEntry(ProfiMailApp app) {
			this.app = app;
		}

		@Override
		protected SQLiteDatabase getDatabase() {
			return app.getSettingsDatabase();
		}

		abstract void putData(ContentValues values) throws IOException;

		/**
		 * Refuses a certificate for which getEmailAddress finds no address, then inserts the data
		 * and the given email as a new row. The stored email is the argument, which may differ
		 * from the certificate's own address. rowId receives the insert result, which is -1 if the
		 * insert failed.
		 */
		public void saveWithEmail(String email) throws IOException, CertificateException {
			String err = null;
			if (getEmailAddress(certificate) == null)
				err = "Error: subject doesn't contain e-mail address.";
			if (err != null)
			    throw new CertificateException("This certificate is not intended for mail protection.\n" + err);
			
			ContentValues values = new ContentValues();
			putData(values);
			values.put("email", email);
			rowId = getDatabase().insert(getTableName(), null, values);
		}

		/**
		 * A node in the certificate list tree. For a private entry, its only child is the next
		 * certificate in the key store chain, so expanding a node walks up the chain one issuer at
		 * a time. Public entries have no children.
		 */
		public class CertItem extends TreeNode.CheckableTreeNode {
			private String title;
			private String subtitle;
			private final boolean expired;
			private final X509Certificate issuerCert;
			private final CertificateListFragment fragment;
			public final X509Certificate certificate;

			public CertItem(CertificateListFragment fragment, X509Certificate certificate, boolean getSubtitles) {
				this.fragment = fragment;
				this.certificate = certificate;
				if (CertEntry.this.isPrivate())
					issuerCert = ((PrivateCertEntry)getValue()).getNextInChain(certificate);
				else
					issuerCert = null;

				// The title is the subject CN. With getSubtitles set, the e-mail address becomes
				// the title when there is no CN and the subtitle otherwise, and the issuer's O is
				// appended as ' - O'.
				Map dnMap = DnUtils.parseDn(certificate.getSubjectDN().getName());
				title = (String) dnMap.get("CN");
				if (getSubtitles) {
					String email = getEmailAddress(certificate);
					if (title == null)
				  		title = email;
					else
						subtitle = email;
				}
				if (getSubtitles) {
					Principal issuer = certificate.getIssuerDN();
					if (issuer != null) {
						String O = (String) DnUtils.parseDn(issuer.getName()).get("O");
						if (O != null)
							title += " - " + O;
					}
				}
				// Any validity failure, including a certificate that is not yet valid, marks the
				// item as expired.
				boolean expired = true;
				try {
					certificate.checkValidity();
					expired = false;
				} catch (GeneralSecurityException ignored) {
				}
				this.expired = expired;
			}

			public CertItem(CertificateListFragment fragment, PrivateCertEntry certEntry) {
				this(fragment, certEntry.certificate, true);
			}

			@Override
			public CertEntry getValue() {
				return CertEntry.this;
			}

			@Override
			public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
				return new CertViewHolder(parent);
			}

			/**
			 * The trusted-by submenu appears only in the private certificate list. It reloads
			 * accounts each time it opens and offers a toggle for each enabled account. Delete is
			 * always offered.
			 */
			@Override
			public ActionItemBar.ItemList getFragmentInfo(Fragment f) {
				ActionItemBar.ItemList res = new ActionItemBar.ItemList();
				if (fragment.privateCerts) {
					res.add(new ActionItemBar.SubmenuItem(R.string.trusted_by, R.drawable.color_security) {
						@Override
						public ActionItemBar.ItemList getSubmenu() {
							ActionItemBar.ItemList res = new ActionItemBar.ItemList();
							ProfiMailApp app = CertItem.this.fragment.getApp();
							app.loadAccounts();
							for (Account ac : (List<Account>) app.accounts) {
								if (ac.enabled)
									res.add(new TrustToggleAction(ac));
							}
							return res;
						}
					});
				}
				res.add(new DeleteCertAction());
				return res;
			}
			@Override
			public CharSequence getTitle() {
				return title;
			}

			/**
			 * Only nodes that have an issuer child can be selected.
			 */
			@Override
			public boolean isSelectable() {
				return issuerCert != null;
			}

			@Override
			public byte getTypeCode() {
				return 0;
			}

			/**
			 * A new child node is built on each call; null means there are no children.
			 */
			@Override
			public Iterator iterateChildren() {
				if (issuerCert != null) {
					CertItem issuerItem = new CertItem(fragment, issuerCert, false);
					List list = Collections.singletonList(issuerItem);
					return list.iterator();
				}
				return null;
			}

			@Override
			public int getViewType() {
				return R.layout.certificate_list_item;
			}

			/**
			 * Links an account to this private entry through the account's privateCert row id. The
			 * toggle starts checked when the account already points at this entry.
			 */
			private class TrustToggleAction extends ActionItemBar.CheckableItem {
				private final Account dbEntry;

				TrustToggleAction(Account entry) {
					super(entry.name, 0);
					dbEntry = entry;
					// Keeps the menu open, so several accounts can be toggled in one visit.
					dismissOnClick = false;
					setIcon2(entry.getIcon());
					checked = entry.privateCert == CertItem.this.getValue().rowId;
				}

				/**
				 * Unchecking stores 0, which links no certificate. The in-memory value changes at
				 * once, and the database write runs in the background.
				 */
				@Override
				protected void onCheckedChanged(boolean value) {
					dbEntry.privateCert = (value ? CertItem.this.getValue().rowId : 0);
					AppUtils.runInBackground(this::saveTrust);
				}

				private void saveTrust() {
					dbEntry.setLong("private_cert", dbEntry.privateCert);
				}
			}

			/**
			 * Asks for confirmation using the item's title. On OK it clears the list selection
			 * before handing the item to the fragment for deletion.
			 */
			private class DeleteCertAction extends Dialogs implements Dialogs.OkCancelDialog.OkCancelCallback {
				DeleteCertAction() {
					super(CertItem.this.fragment, R.string.delete, R.drawable.color_trash);
				}

				@Override
				public void run() {
					showOkCancelDialog(((CertificateListFragment) fragment).getParentFragmentManager(), this,
							((CertificateListFragment) fragment).getString(R.string.msg_confirm_delete_item, CertItem.this.getTitle()));
				}

				@Override
				public void onOk() {
					((CertificateListFragment) fragment).clearSelection();
					CertItem.this.fragment.deleteItem(CertItem.this);
				}
			}
		}

		/**
		 * Both bind paths draw the same state through bindCert.
		 */
		private static class CertViewHolder extends TreeNode.TreeNodeHolder {
			CertViewHolder(ViewGroup parent) {
				super(parent);
			}

			@Override
			public void bind(ListItem treeNode) {
				bindCert((CertItem) treeNode);
			}

			@Override
			public void bindState(TreeNode.CheckableTreeNode treeNode) {
				bindCert((CertItem) treeNode);
			}

			public void bindCert(CertItem ci) {
				super.bindState(ci);
				CertItem item = (CertItem) node;
				// The checkbox is shown only on top-level entries, not on issuer children.
				toggleBox.setVisibility((item.indentLevel == 0 ? (View.VISIBLE) : (View.GONE)));
				iconView.setImageResource(item.fragment.privateCerts ? R.drawable.color_cert : R.drawable.color_std_cert);
				CharSequence subtitle;
				// An expired item replaces its subtitle with an 'expired on' line in opaque red,
				// formatted with the device's date format.
				if (item.expired) {
					Context cx = itemView.getContext();
					java.text.DateFormat df = DateFormat.getDateFormat(cx);
					String expireDate = df.format(item.certificate.getNotAfter());
					String expireStr = cx.getString(R.string.expired_on, expireDate);
					SpannableStringBuilder str = new SpannableStringBuilder(expireStr);
					str.setSpan(new ForegroundColorSpan(0xffff0000), 0, str.length(), 0);
					subtitle = str;
				} else {
					subtitle = item.subtitle;
				}
				setSubtitle2(subtitle);
			}
		}
	}

	/**
	 * A certificate received for an e-mail address, stored DER-encoded and encrypted in
	 * certs_public.
	 */
	public static class PublicCertEntry extends CertEntry {
		public final String email;

		public PublicCertEntry(ProfiMailApp app, String email) {
			super(app);
			this.email = email;
		}

		public PublicCertEntry(ProfiMailApp app, X509Certificate certificate, String email) {
			this(app, email);
			this.certificate = certificate;
		}

		/**
		 * The cursor must follow the columns array order. A decryption or parse failure throws,
		 * and the callers delete such rows.
		 */
		PublicCertEntry(ProfiMailApp app, Cursor c) throws CertificateException {
			super(app);
			email = c.getString(0);
			rowId = c.getLong(1);
			byte[] data = c.getBlob(2);
			data = AppUtils.decrypt(data);

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			this.certificate = (X509Certificate) certFactory.generateCertificate(bis);
		}

		/**
		 * A throwaway entry carrying only the row id is enough for delete2 to remove the row.
		 */
		static void deleteById(ProfiMailApp app, long rowId) {
			PublicCertEntry e = new PublicCertEntry(app, (String) null);
			e.rowId = rowId;
			e.delete2();
		}

		@Override
		public boolean isPrivate() {
			return false;
		}

		@Override
		protected String getTableName() {
			return "certs_public";
		}

		/**
		 * Encoding failures become IOException, so saveWithEmail callers handle a single I/O
		 * exception type.
		 */
		@Override
		protected void putData(ContentValues values) throws IOException {
			byte[] data;
			try {
				data = certificate.getEncoded();
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
			data = AppUtils.encrypt(data);
			values.put("data", data);
		}
	}

	/**
	 * A PKCS#12 key store plus the alias, private key, certificate and chain that loadKeyStore
	 * extracts from its first key entry.
	 */
	static public class PrivateCertEntry extends CertEntry {
		public KeyStore keyStore;
		public X509Certificate[] chain;
		public PrivateKey privateKey;
		public String alias;

		static void deleteById(ProfiMailApp app, long rowId) {
			PrivateCertEntry e = new PrivateCertEntry(app);
			e.rowId = rowId;
			e.delete2();
		}

		/**
		 * Takes the first alias holding a key, copies its chain into an X509Certificate array,
		 * reads the key with the same password and returns. A store with no key entry throws
		 * GeneralSecurityException.
		 */
		private void loadKeyStore(InputStream in, String password) throws IOException, GeneralSecurityException {
			keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password.toCharArray());
			for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
				String alias = e.nextElement();
				if ( keyStore.isKeyEntry(alias)) {
					this.alias = alias;
					certificate = (X509Certificate) keyStore.getCertificate(alias);
					Certificate[] ch1 = keyStore.getCertificateChain(alias);
					X509Certificate[] ch2 = new X509Certificate[ch1.length];
					System.arraycopy(ch1, 0, ch2, 0, ch1.length);
					chain = ch2;

					// When the certificate lists no subject alternative names, it is decoded again
					// through the shared factory. The result replaces both certificate and
					// chain[0], which assumes the chain starts with the entry's own certificate.
					if (certificate.getSubjectAlternativeNames() == null) {
						ByteArrayInputStream is = new ByteArrayInputStream(certificate.getEncoded());
						certificate = chain[0] = (X509Certificate) certFactory.generateCertificate(is);
					}

					privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
					return;
				}
			}
			throw new GeneralSecurityException("No private key found");
		}

		PrivateCertEntry(ProfiMailApp app) {
			super(app);
		}

		/**
		 * Import path: password is the one protecting the supplied PKCS#12 data.
		 */
		public PrivateCertEntry(ProfiMailApp app, InputStream in, String password) throws IOException, GeneralSecurityException {
			super(app);
			loadKeyStore(in, password);
		}

		/**
		 * putData saves stored rows with an empty password, so they are loaded with the empty
		 * password here; the two must stay in step.
		 */
		PrivateCertEntry(ProfiMailApp app, Cursor c) throws IOException, GeneralSecurityException {
			super(app);
			rowId = c.getLong(1);
			byte[] data = c.getBlob(2);
			data = AppUtils.decrypt(data);
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			loadKeyStore(bis, "");
		}

		@Override
		public boolean isPrivate() {
			return true;
		}

		/**
		 * Returns the certificate after cert in chain, or null when cert is absent, is last, or
		 * the chain is unset. Example: for [leaf, intermediate, root], leaf gives intermediate and
		 * root gives null.
		 */
		public X509Certificate getNextInChain(X509Certificate cert) {
			X509Certificate nextCert = null;
			if (chain != null) {
				int certIdx = AppUtils.indexOfElement(chain, cert);
				if (certIdx != -1) {
					if (++certIdx < chain.length) {
						nextCert = chain[certIdx];
					}
				}
			}
			return nextCert;
		}

		@Override
		protected String getTableName() {
			return "certs_private";
		}

		/**
		 * Saves the whole key store again with an empty password, then passes the bytes through
		 * AppUtils.encrypt before storing them.
		 */
		@Override
		protected void putData(ContentValues values) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				keyStore.store(bos, "".toCharArray());
			} catch (GeneralSecurityException e) {
				throw new IOException(e.getMessage());
			}
			byte[] data = bos.toByteArray();
			data = AppUtils.encrypt(data);
			values.put("data", data);
		}

		/**
		 * Entries are equal when alias, certificate, private key and every chain element match in
		 * order.
		 */
		@Override
		public boolean equals(Object o) {
			if ( o instanceof PrivateCertEntry) {
				PrivateCertEntry co = (PrivateCertEntry) o;
				if ( alias.equals(co.alias))
					if ( chain.length == co.chain.length)
						if ( certificate.equals(co.certificate))
							if ( privateKey.equals(co.privateKey)) {
								int i = chain.length;
								while ( --i >= 0) {
									if ( ! chain[i].equals(co.chain[i]))
										return false;
								}
								return true;
							}
			}
			return false;
		}
	}

	public CertificateStore(ProfiMailApp app) {
		this.app = app;
	}

	/**
	 * Within one transaction, accounts pointing at this entry are unlinked and the row is deleted,
	 * so both changes apply together or not at all. Afterwards the loaded Account objects are
	 * updated to match the database.
	 */
	public synchronized void deletePrivateCert(PrivateCertEntry e) {
		privateCache.remove(e.rowId);
		SQLiteDatabase db = app.getSettingsDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("private_cert", 0);
			db.update("accounts", values, "private_cert=" + e.rowId, null);
			e.delete2();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		app.loadAccounts();
		for (Account ac : (List<Account>) this.app.accounts) {
			if (ac.privateCert == e.rowId)
				ac.privateCert = 0;
		}
	}

	/**
	 * Public entries are cached by e-mail, so the entry's email field is the cache key.
	 */
	public synchronized void deletePublicCert(PublicCertEntry entry) {
		publicCache.remove(entry.email);
		entry.delete2();
	}

	/**
	 * Returns all private entries, reusing cached objects by row id. A row that fails to decrypt
	 * or load is deleted from the database and left out, so one bad row does not block the list.
	 */
	public synchronized List getPrivateCerts() {
		List result = new ArrayList();
		SQLiteDatabase db = this.app.getSettingsDatabase();
		Cursor c = db.query("certs_private", columns, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				long rowId = c.getLong(1);
				Long key = rowId;
				PrivateCertEntry e = (PrivateCertEntry) privateCache.get(key);
				if (e == null) {
					try {
						e = new PrivateCertEntry(app, c);
						privateCache.put(key, e);
					} catch (Exception e1) {
						PrivateCertEntry.deleteById(app, rowId);
					}
				}
				if (e != null)
					result.add(e);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Works like getPrivateCerts but caches by e-mail. A failing row is deleted by its _id.
	 */
	public synchronized List getPublicCerts() {
		List result = new ArrayList();
		SQLiteDatabase db = this.app.getSettingsDatabase();
		Cursor c = db.query("certs_public", columns, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				String email = c.getString(0);
				PublicCertEntry e = (PublicCertEntry) publicCache.get(email);
				if (e == null) {
					try {
						e = new PublicCertEntry(this.app, c);
						publicCache.put(email, e);
					} catch (Exception e1) {
						PublicCertEntry.deleteById(this.app, c.getLong(1));
					}
				}
				if (e != null)
					result.add(e);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Reads only the email column, without decrypting or caching entries.
	 */
	public synchronized Collection getPublicEmails() {
		SQLiteDatabase db = app.getSettingsDatabase();
		Cursor c = db.query("certs_public", new String[]{"email"}, null, null, null, null, null);
		Collection result = new ArrayList(c.getCount());
		try {
			while (c.moveToNext())
				result.add(c.getString(0));
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Returns null when no row has that id. A row that cannot be loaded is deleted before the
	 * error is rethrown, with IOException converted to GeneralSecurityException.
	 */
	public synchronized PrivateCertEntry getPrivateCert(long rowId) throws GeneralSecurityException {
		PrivateCertEntry e = (PrivateCertEntry) privateCache.get(rowId);
		if (e == null) {
			SQLiteDatabase db = app.getSettingsDatabase();
			Cursor c = db.query("certs_private", columns, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null);
			try {
				if (c.moveToFirst()) {
					e = new PrivateCertEntry(app, c);
					privateCache.put(rowId, e);
				}
			} catch (GeneralSecurityException ex) {
				PrivateCertEntry.deleteById(app, rowId);
				throw ex;
			} catch (IOException ex) {
				PrivateCertEntry.deleteById(app, rowId);
				throw new GeneralSecurityException(ex.getMessage());
			} finally {
				c.close();
			}
		}
		return e;
	}

	/**
	 * Reads ids straight from the database, without the cache or the instance lock.
	 */
	public Set getPrivateIdsForEmail(String email) {
		Set result = new HashSet();
		SQLiteDatabase db = this.app.getSettingsDatabase();
		Cursor c = db.query("certs_private", DbUtils.ID_COLUMNS, "email=?", new String[]{email}, null, null, null);
		try {
			while (c.moveToNext())
				result.add(c.getLong(0));
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * A null email returns null. If several rows share an address, only the first is loaded. An
	 * unparsable row is deleted and the CertificateException rethrown.
	 */
	public synchronized PublicCertEntry getPublicCert(String email) throws CertificateException {
	if ( email == null)
		return null;
	PublicCertEntry e = (PublicCertEntry) publicCache.get(email);
	if (e == null) {
			SQLiteDatabase db = this.app.getSettingsDatabase();
			Cursor c = db.query("certs_public", columns, "email=?", new String[]{email}, null, null, null);
			try {
				if (c.moveToFirst()) {
					e = new PublicCertEntry(this.app, c);
					publicCache.put(email, e);
				}
			} catch (CertificateException ex) {
				PublicCertEntry.deleteById(app, c.getLong(1));
				throw ex;
			} finally {
				c.close();
			}
		}
		return e;
	}

	/**
	 * On failure, null is returned and an error is logged; the next call tries again.
	 */
	public synchronized TrustManager getTrustManager() {
		if (trustManager == null) {
			try {
				trustManager = new AndroidTrustManager();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (trustManager == null)
				AppUtils.logError("Can't initialize Android's trust manager");
		}
		return trustManager;
	}

	/**
	 * Runs only when auto-saving is on. Expired certificates are skipped, but not-yet-valid ones
	 * are kept. An existing certificate for the address is replaced only when the new one expires
	 * strictly later; equal expiry keeps the old one. The old row is deleted only after the insert
	 * returned a row id, so a failed save leaves the old certificate in place.
	 */
	public synchronized void saveCertificate(X509Certificate cert, String email) {
		if (app.config.autoSavePublicCerts) {
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				AppUtils.logDebug("Not saving certificate of %s expired on %s", email, cert.getNotAfter().toString());
				return;
			} catch (CertificateNotYetValidException ignored) {
			}
			PublicCertEntry oldCert = null;
			try {
				// If the stored row fails to parse, getPublicCert deletes it and the exception
				// lands here. oldCert stays null, so the new certificate is saved as if none
				// existed.
				oldCert = getPublicCert(email);
				if (oldCert != null) {
					Date oldTime = oldCert.certificate.getNotAfter();
					Date newTime = cert.getNotAfter();
					if (oldTime.getTime() < newTime.getTime()) {
						AppUtils.logDebug("Replacing public certificate for %s", email);
					} else {
						return;
					}
				}
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
			PublicCertEntry newCert = new PublicCertEntry(app, cert, email);
			try {
				savePublicCert(newCert, email);
				if (oldCert != null && newCert.rowId != -1)
					deletePublicCert(oldCert);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * saveWithEmail must run first, because the cache key is the row id it assigns.
	 */
	public synchronized void savePrivateCert(PrivateCertEntry e, String email) throws IOException, CertificateException {
		e.saveWithEmail(email);
		privateCache.put(e.rowId, e);
	}

	public synchronized void savePublicCert(PublicCertEntry e, String email) throws IOException, CertificateException {
		e.saveWithEmail(email);
		publicCache.put(email, e);
	}

	/**
	 * Returns the first e-mail entry (type 1) among the subject alternative names. If the
	 * certificate has alternative names but none is an e-mail, the result is null and the subject
	 * is not consulted. Without alternative names, it reads E and then the e-mail address
	 * attribute by OID from the subject DN. Any exception yields null.
	 */
	static public String getEmailAddress(X509Certificate certificate) {
		try {
			Collection altNames = certificate.getSubjectAlternativeNames();
			if ( altNames != null) {
				for (Iterator<List> it = altNames.iterator(); it.hasNext(); ) {
					List<Comparable> n = it.next();
					// Entries are [type, value] lists; shorter ones are skipped.
					if ( n.size() >= 2) {
					if (((Integer) n.get(0)).intValue() == 1) // type 1: E-mail address
						return (String) n.get(1);
				}
			}
		} else {
			// No alternative names, fall back to the subject
			Principal subject = certificate.getSubjectX500Principal();
			if (subject != null) {
				Map dnMap = DnUtils.parseDn(subject.getName());

				String email = (String) dnMap.get("E");
				if (email == null) {
					email = (String) dnMap.get(DnUtils.EMAIL_ADDRESS.getOid());
					// A value starting with '#' is the hex form of the attribute's DER encoding.
					// It is decoded and parsed as ASN.1, and replaced by text only when it decodes
					// to a string object.
					if (email != null && email.startsWith("#")) {
						byte[] bytes = AppUtils.hexToBytes(email.substring(1));
						if (bytes != null) {
							Asn1Decoder.Reader reader = new Asn1Decoder.Reader(new ByteArrayInputStream(bytes));
							Asn1Object item = reader.readObject();
							if (item instanceof Asn1Object.StringObject)
								email = ((Asn1Object.StringObject) item).getString();
						}
					}
				}
				// Subject values without '@' are not treated as addresses.
				if (email != null && email.indexOf('@') != -1)
					return email;
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}
}
