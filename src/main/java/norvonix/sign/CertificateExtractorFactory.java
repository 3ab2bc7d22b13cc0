/*
 * Maps a type name, ignoring case, to an extractor; only PKCS7 builds one, from signedData, and
 * every other type gives null.
 */
package norvonix.sign;

public class CertificateExtractorFactory {

	private CertificateExtractorFactory() {
	}

	public static CertificateExtractor getInstance(String type,
			String originalContent, byte[] signedData) {
		 if (type.equalsIgnoreCase(CertificateExtractor.PKCS7)) {
			return new PKCS7CertificateExtractor(signedData);
		}

		return null;
	}

}
