/*
 * Base for certificate extractors over signed bytes, naming PDF, XML and PKCS7 types; by default
 * it gives an empty array and a null chain.
 */
package norvonix.sign;

import java.security.cert.Certificate;
import java.util.List;

public abstract class CertificateExtractor {
	protected byte[] signedBytes;

	public static final String PDF = "pdf";
	public static final String XML = "xml";
	public static final String PKCS7 = "pkcs7";

	public Certificate[] extract() {
		return new Certificate[0];
	}

	public List<Certificate> extractChain() {
		return null;
	}
}
