/*
 * Builds a PKCS#7 (CMS SignedData) signature over the bytes of a string with one SHA-256 signer
 * and returns its DER encoding. The provider object is passed straight to the generator without
 * being installed, and no log is kept. Every setup or signing failure is thrown as
 * CertStoreException, while an encoding failure yields a null result.
 */
package emas.sign;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

public class PKCS7sign2 {
	
	/**
	 * textOrFile is the encapsulate flag: true embeds the signed content in the output, false
	 * gives a detached signature.
	 */
	public byte[] generatePKCS7(String alias, PrivateKey privateKey,  String tbs, X509Certificate certificate, Certificate[] certificateChain, Provider provider, boolean textOrFile)
			throws CertStoreException {
	
		if(null != alias && null != alias  && (alias.trim().length() == 0)){ 	 			
			
		}
		
		CMSSignedDataGenerator   generator    = new CMSSignedDataGenerator();
		// Signs with privateKey; certificate identifies the signer in the SignerInfo.
		generator.addSigner(privateKey, certificate, CMSSignedDataGenerator.DIGEST_SHA256);
		ArrayList certList = new ArrayList();

		// Only the first chain element is stored, so the output carries one certificate; an empty
		// array throws ArrayIndexOutOfBoundsException here.
		certList.add(certificateChain[0]);
		CertStore           certStore         = null;
		try {
			certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
			if ( null == certStore )
			{
				throw new CertStoreException();
			}
			} catch ( InvalidAlgorithmParameterException e )
		{
			// Setup failures reach the caller without the caught exception attached.
			throw new CertStoreException();
		} catch ( NoSuchAlgorithmException e )
		{
			throw new CertStoreException();
		}

		try {
			generator.addCertificatesAndCRLs (certStore);
		} catch ( CMSException e )
		{
			throw new CertStoreException();
		}
		
		if(null != tbs && null != tbs  && (tbs.trim().length() == 0)){ 	 			
			
		}
		
		// getBytes uses the platform default charset; a null tbs throws NullPointerException here.
		CMSProcessable      content = new CMSProcessableByteArray (tbs.getBytes());

		CMSSignedData signedData =null;
		
		
		try
		{
			// Both exceptions are thrown on as a CertStoreException that carries the cause.
			signedData = generator.generate(content, textOrFile,
					provider);

		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new CertStoreException(e);
		}
		catch ( CMSException e )
		{
			throw new CertStoreException(e);
		}
		
	byte[]            pkcs7         = null;

		try
		{
			// An IOException leaves pkcs7 null, and null is returned.
			pkcs7 = signedData.getEncoded();
		}
		catch ( IOException e )
		{
		}

		Base64.encodeBase64String(pkcs7);

		@SuppressWarnings("deprecation")
		X509Name name = new X509Name(certificate.getSubjectDN().getName());

		String E = name.getValues(X509Name.E).size()>0?name.getValues(X509Name.E).get(0).toString():null;

		String ST = name.getValues(X509Name.ST).size()>0?name.getValues(X509Name.ST).get(0).toString():null;

		String L = name.getValues(X509Name.L).size()>0?name.getValues(X509Name.L).get(0).toString():null;

		String   CN = name.getValues(X509Name.CN).size()>0?name.getValues(X509Name.CN).get(0).toString():null; 

		String  OU = name.getValues(X509Name.OU).size()>0?name.getValues(X509Name.OU).get(0).toString():null;

		String O = name.getValues(X509Name.O).size()>0?name.getValues(X509Name.O).get(0).toString():null;

		// Returns the DER bytes, or null when encoding failed.
		return pkcs7;

	}
}
