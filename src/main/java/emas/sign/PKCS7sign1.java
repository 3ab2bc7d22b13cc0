/*
 * Builds a PKCS#7 (CMS SignedData) signature over the bytes of a string with one SHA-256 signer
 * and returns its DER encoding. The given provider is installed for the call and removed again
 * only if this call installed it. Progress and errors are appended to the caller's log buffer.
 * Store and generator setup failures surface as CertStoreException, and a signing failure also
 * ends in one after the provider is removed.
 */
package emas.sign;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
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

public class PKCS7sign1 {
	/**
	 * Steps run in a fixed order: install the provider, add the signer, add the certificate store,
	 * sign, then encode. The returned array is null when encoding throws IOException.
	 */
	public byte[] generatePKCS7(String alias,PrivateKey privateKey,  String tbs, X509Certificate certificate, Certificate[] certificateChain, Provider provider, boolean textOrFile, StringBuffer logData)
			throws CertStoreException {
		
		if(null != alias && null != alias  && (alias.trim().length() == 0)){ 	 			
			
		}
		
		// Stays -1 if addProvider throws, so neither provider removal below runs in that case.
		int position = -1;
		try{
			// addProvider leaves an already installed provider as it is and returns -1; the
			// removal at the end then leaves it installed too.
			position = Security.addProvider(provider);
		
		}catch(Exception ex){
			
			System.out.println(ex.getLocalizedMessage());
			logData.append(ex+"\n");
		} 
		
		CMSSignedDataGenerator   generator    = new CMSSignedDataGenerator();
		// The signature is made with privateKey, and certificate identifies the signer in the
		// SignerInfo; digest is SHA-256.
		generator.addSigner(privateKey, certificate, CMSSignedDataGenerator.DIGEST_SHA256);
		logData.append("Adding the certificate chain..\n");
		ArrayList certList = new ArrayList();

		// Only the first chain element goes into the store, so the output carries one certificate;
		// an empty array throws ArrayIndexOutOfBoundsException here.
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
			// The caught exception is not attached, so only the CertStoreException type reaches
			// the caller.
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
		
		// getBytes uses the platform default charset, so the signed bytes depend on the JVM's
		// setting; a null tbs throws NullPointerException here.
		CMSProcessable      content = new CMSProcessableByteArray (tbs.getBytes());

		CMSSignedData signedData =null;
		
		try
		{
			logData.append("Generating the signed data (SHA-256)...\n");
			// The boolean is the encapsulate flag: true embeds the content in the SignedData,
			// false produces a detached signature.
			signedData = generator.generate(content, textOrFile,
					provider);

		} catch ( Exception e ){
			e.printStackTrace();
			logData.append("SHA-256 signing failed: " + e + "\n");
		}

		byte[]            pkcs7         = null;

		// Removes the provider only when this call added it, then throws, so this path never hands
		// a null signature back to the caller.
		if ( null == signedData )
		{
			logData.append("signedData is null - signing failed (see exception logged above)\n");
			if (position != -1)
				Security.removeProvider(provider.getName());
			throw new CertStoreException("Signing failed: CMSSignedData is null (generator.generate threw - see logged exception)");
		}
		try {
			// On IOException pkcs7 stays null, and that null is what the method returns.
			pkcs7 = signedData.getEncoded();
		} catch ( IOException e ){
			logData.append("errror while getting pkcs7 bytes from signed data \n");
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
		try{
			// Reached only when nothing above has thrown. A failed signing removes the provider
			// above; an exception before signing leaves it installed.
			if (position != -1)
				Security.removeProvider(provider.getName());
		}catch(Exception ex){
			
			System.out.println(ex.getLocalizedMessage());
			logData.append(ex+"\n");
		} 
		// Returns the DER-encoded SignedData bytes.
		return pkcs7;

	}
}
