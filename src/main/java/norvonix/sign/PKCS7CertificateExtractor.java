/*
 * Pulls the signer certificates out of a PKCS#7/CMS signed blob with Bouncy Castle and keeps only
 * those whose signer signature verifies. extract parses the bytes, takes the embedded certificate
 * store, looks up each signer's certificates by signer ID and checks the signature against each
 * one. Any parse, lookup or verification error gives an empty array, and extractChain is left to
 * the inherited implementation.
 */
package norvonix.sign;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKCS7CertificateExtractor extends CertificateExtractor {
    
   
    /**
     * The bytes go into the inherited signedBytes field that extract parses; nothing is checked
     * until extract runs.
     */
    public PKCS7CertificateExtractor(byte[] pkcs7Bytes){
        this.signedBytes = pkcs7Bytes;
    }

    @Override
    public Certificate[] extract() {
       // Installs the provider that the "BC" lookups below name; Security.addProvider ignores a
       // provider of the same name that is already installed, so repeat calls add nothing.
       Security.addProvider(new BouncyCastleProvider());

       ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

       CMSSignedData signedData;
       try{
         signedData = new CMSSignedData(signedBytes);
        }catch(CMSException e1){
            e1.printStackTrace();
            return new Certificate[0];
        }

       CertStore certStore;
       try{
           certStore = signedData.getCertificatesAndCRLs("Collection", "BC");
       }catch(NoSuchAlgorithmException e){
           return new Certificate[0];
       }catch(NoSuchProviderException e){
           return new Certificate[0];
       }catch(CMSException e){
           return new Certificate[0];
       }
        

       SignerInformationStore signers = signedData.getSignerInfos();
       Collection c = signers.getSigners();
       Iterator it = c.iterator();
       Collection certsCol;

       while (it.hasNext())
       {
           SignerInformation   signer = (SignerInformation)it.next();
           
           try{
            // Selects certificates matching the signer's identifier; a signer with no match is
            // skipped by the check below.
            certsCol = certStore.getCertificates(signer.getSID());
           }catch(CertStoreException e){
               return new Certificate[0];
           }
           
           if(certsCol.isEmpty()){
                continue;
           }

           Iterator        certIt = certsCol.iterator();
           
           while (certIt.hasNext()){
               X509Certificate cert = (X509Certificate)certIt.next();
               try{
            // Checks the signer's signature with this certificate's public key; an expired or
            // not-yet-valid certificate throws rather than returning false.
            if (signer.verify(cert, "BC"))
                {
                    certificates.add(cert);
                }
               }catch(CertificateExpiredException e){
                   return new Certificate[0];
               }catch(CertificateNotYetValidException e){
                   return new Certificate[0];
               }catch(NoSuchAlgorithmException e){
                   return new Certificate[0];
               }catch(NoSuchProviderException e){
                   return new Certificate[0];
               }catch (CMSException e){
                   return new Certificate[0];
               }catch (Exception e){
                   return new Certificate[0];
               }
           }
       }
       
        // Each signer must contribute exactly one verified certificate. Example: with two signers
        // where one has no matching certificate, one certificate stands against two signers, so
        // the result is empty; a signer matched by two verifying certificates also breaks the
        // count.
        if(c.size() != certificates.size()){
            return new Certificate[0];
        }

       return certificates.toArray(new Certificate[certificates.size()]);
    }

    @Override
    public List<Certificate> extractChain() {
       return super.extractChain();
    }


}
