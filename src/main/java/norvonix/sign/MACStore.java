/*
 * Opens a PKCS#11 hardware token keystore by trying a fixed series of .dylib driver libraries
 * through the SunPKCS11 provider, then serves keys, certificates and alias listings from whichever
 * keystore loaded. init must run first: it stores the pin, picks the provider and sets
 * loadedKeyStore and initProvider. getTableEntries then reopens the keystore through that same
 * provider and pin, and caches the aliases and the keystore it used. getPrivateKey, getCertificate
 * and both getKeyStoreEntry methods read only loadedKeyStore, so they give null or fail until a
 * load has succeeded.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

public class MACStore {
    
    
    /**
     * Keystore type passed to KeyStore.getInstance by both init and getTableEntries; with a
     * SunPKCS11 provider it selects the token-backed keystore.
     */
    private static String keyStoreType = "PKCS11";
    /**
     * Aliases from the last successful getTableEntries; stays null until then.
     */
    private List<String> aliasesList = null;
    /**
     * Keystore that every lookup reads; set by a successful init attempt and replaced by each
     * successful getTableEntries.
     */
    private KeyStore      loadedKeyStore = null;
    /**
     * Written only by getTableEntries; init declares a local of the same name that hides this
     * field.
     */
    KeyStore keystore = null;
    /**
     * Pin saved by init and reused by getTableEntries to log in again; init stores the caller's
     * array itself, not a copy.
     */
    char[] pin=null;
    /**
     * Set true before each driver attempt and back to false when it fails, so it ends true only
     * after a load has succeeded; a later init call then tries nothing and returns the earlier
     * status, though it still replaces pin, which getTableEntries uses.
     */
    boolean tokenpresent = false;
    /**
     * Provider of the last driver that loaded; stays null until one does.
     */
    Provider initProvider =null;
    public Provider getInitProvider(){
        return initProvider ;
    }
    
    /**
     * SunPKCS11 configuration text of the driver most recently tried, kept after init returns.
     */
    String pkcs11ConfigSettings;
    String pkcs11ConfigSettingsWs;
    byte[] pkcs11ConfigBytesWs;
    ByteArrayInputStream confStreamWs;
    /**
     * Provider of the current attempt, cleared to null before each one so a failed configure
     * leaves no earlier provider here; getTableEntries reads it.
     */
    Provider pkcs11Provider = null;
    /**
     * Holds "success", "fail" or null before any attempt; init returns it when no attempt returns
     * directly.
     */
    String status=null;
    
    
    /**
     * Reopens the token keystore with the provider and pin that init left behind, hands it to
     * Util.getTableEntries, and on success caches the aliases and makes this keystore the one
     * later lookups read. Any failure returns null: a CertificateException quietly, others after
     * printing a stack trace. Called before init, pkcs11Provider is null, getInstance throws
     * IllegalArgumentException and the final catch returns null.
     */
    public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, final String regexFilterIssuerName,String certType,String certClass, StringBuffer logData){
        try{
            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            try{
                 // With a null stream and the pin, a PKCS11 keystore logs in to the token instead
                 // of reading stored data.
                 keystore.load(null, pin);
            }
            catch(CertificateException ex){
                return null;
            }
        TableEntriesBean tableEntries = Util.getTableEntries(certDetails,keystore, enableExpiryCheck, regexFilterIssuerName,certType,certClass);
        // Aliases and keystore are cached only after Util returns, so a failure leaves the earlier
        // cache in place.
        aliasesList = tableEntries.getAliases();
        loadedKeyStore = keystore;
        return tableEntries;
        }
        catch(IOException ex){ex.printStackTrace();}
        catch(NoSuchAlgorithmException ex){ex.printStackTrace();}
        catch(KeyStoreException ex){ex.printStackTrace();}
        catch(Exception e){e.printStackTrace();}
        return null;
    }
    /**
     * Looks up alias in loadedKeyStore with no key password, relying on the login done when the
     * keystore was loaded. Returns null when the alias has no key; a null keystore, a key that is
     * not a PrivateKey (a secret key, say) or any keystore error is printed and also gives null.
     */
    public PrivateKey getPrivateKey(String alias)  {
        PrivateKey privateKey = null;
        try {
            Key key = loadedKeyStore.getKey(alias, null);
        
            if (key == null) return null;
            privateKey = (PrivateKey)key;
        } catch (Exception ex) { ex.printStackTrace(); }
        return privateKey;
    }
    // Tries each known token driver in turn until one loads; stops early when the token reports "load failed".
    public String init(char[] password,StringBuffer logData){
        // The pin is stored before any attempt so getTableEntries can log in again later with the
        // same characters. The result is "success" from the first driver that loads, "fail" when
        // every attempt made fails, or errormsg from an early stop.
        pin=password;
        // Hides the field keystore; init only ever writes loadedKeyStore.
        KeyStore keystore = null;
        // Holds the message of the most recent failed attempt; null until one fails, or when the
        // exception carries no message.
        String errormsg = null;
        System.out.println("Loading inside MAC Store....");
        logData.append("Loading inside MAC Store....\n");
        // First driver; each later block is guarded the same way, so it runs only while no earlier
        // attempt in this call has succeeded.
        if(!tokenpresent){
            tokenpresent =true;
             System.out.println("Loading windows store inside MAC for watchdata...");
             logData.append("Loading windows store inside MAC for watchdata...\n");
             // Minimal SunPKCS11 configuration of a provider name and the driver library; with no
             // slot given, the provider uses the first slot in the library's slot list.
             pkcs11ConfigSettings = "name = SmartCard" + "\n" +
                       "library =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.dylib";
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
             logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            
            pkcs11Provider = null;
            
             try {
              // The installed SunPKCS11 provider makes a new one for this configuration; a text
              // starting with "--" is read as the configuration itself. A failure is caught below
              // and counts as this driver failing.
              pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
              // The provider is passed directly rather than registered with Security, so it serves
              // only this keystore and whoever gets it from getInitProvider.
              keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
              // Throws when the library is missing, no token is present or the pin is rejected;
              // any such exception moves on to the next driver.
              keystore.load(null, pin);
             // loadedKeyStore and initProvider are set only after load succeeds, so a failed
             // attempt never replaces an earlier working pair.
             loadedKeyStore = keystore;
             initProvider = pkcs11Provider;
                status = "success";
                return status;
            
          } catch (Exception e) {
              status="fail";
              // Reset so that the next driver's guard lets it run.
              tokenpresent =false;
              System.out.println("Failed for Watchdata check in MAC - "+e);
              logData.append("Failed for Watchdata check in MAC - "+e+"\n");
              errormsg=e.getMessage();
              System.out.println("error msg==>>"+errormsg);
              logData.append("error msg==>>"+errormsg+"\n");
          } 
        }
        if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status\n");
                                return errormsg;
                            } 
        
        // Second driver, reached only when the first failed.
        if(!tokenpresent){
            tokenpresent =true;
             System.out.println("Loading windows store inside MAC for trustkey...");
             logData.append("Loading windows store inside MAC for trustkey...\n");
             
              pkcs11ConfigSettings = "name = SmartCard" + "\n" +
                       "library =/usr/local/lib/TrustKeyP11_ND_v3.4.dylib";  
            
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
             logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            
            pkcs11Provider = null;
            
             try {
              pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
              keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
              keystore.load(null, pin);
             loadedKeyStore = keystore;
             initProvider = pkcs11Provider;
                status = "success";
                return status;
            
          } catch (Exception e) {
              status="fail";
              tokenpresent =false;
              System.out.println("Failed for Trustkey check in MAC - "+e);
              logData.append("Failed for Trustkey check in MAC - "+e+"\n");
              errormsg=e.getMessage();
              System.out.println("error msg==>>"+errormsg);
              logData.append("error msg==>>"+errormsg+"\n");
          } 
        }
        
        if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status\n");
                                return errormsg;
                            } 
        if(!tokenpresent){
            tokenpresent =true;
             System.out.println("Loading MAC store for epass2003...");
             logData.append("Loading MAC store for epass2003...\n");
              // This driver is tried twice with the same device name and slot 1, first with this
              // library file and then with a second file name.
              String pkcs11LibName = "libcastle.1.0.0.dylib";
              String name = "ePass2003";
              String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
              // Attribute template for every object class and key type the provider creates:
              // CKA_TOKEN true makes new objects persist on the token rather than last only for
              // the session, and CKA_LOCAL true marks them as generated on the token.
              String ext = "attributes(*,*,*)="+"\n"+
                      "{"+"\n"+
                      "CKA_TOKEN=true"+"\n"+
                      "CKA_LOCAL=true"+"\n"+
                      "}";
              // The name has no spaces, so replace leaves it unchanged; "attributes =
              // compatibility" adds SunPKCS11's built-in compatibility attribute set ahead of the
              // custom template.
              pkcs11ConfigSettings = "name = "+ name.replace(' ', '_')+"\n"+
                      "library = "+PKCS11Library + "\n slot = 1 \n attributes = compatibility \n" + ext ;
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            pkcs11Provider = null;
            
             try {
                 System.out.println("Inside ePass2003");
                 logData.append("Inside ePass2003\n");
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                 keystore.load(null, pin);
                 loadedKeyStore = keystore;
                 initProvider = pkcs11Provider;
                 status = "success";
                 System.out.println("Status ePass->" + status);
                 logData.append("Status ePass->" + status+"\n");
                 return status;
            
          } catch (Exception e) {
              status="fail";
              tokenpresent =false;
              System.out.println("Failed for epass2003 check in MAC - "+e);
              logData.append("Failed for epass2003 check in MAC - "+e+"\n");
              errormsg=e.getMessage();
              System.out.println("error msg==>>"+errormsg);
              logData.append("error msg==>>"+errormsg+"\n");
               
          } 
        }
        if(!tokenpresent){
            tokenpresent =true;
             System.out.println("Loading MAC store for epass2003...");
             logData.append("Loading MAC store for epass2003...\n");
              // Same settings as the previous block, differing only in the library file.
              String pkcs11LibName = "libcastle_v2.1.0.0.dylib";
              String name = "ePass2003";
              String PKCS11Library = "/usr/local/lib/"+pkcs11LibName;
              String ext = "attributes(*,*,*)="+"\n"+
                      "{"+"\n"+
                      "CKA_TOKEN=true"+"\n"+
                      "CKA_LOCAL=true"+"\n"+
                      "}";
              pkcs11ConfigSettings = "name = "+ name.replace(' ', '_')+"\n"+
                      "library = "+PKCS11Library + "\n slot = 1 \n attributes = compatibility \n" + ext ;
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            pkcs11Provider = null;
            
             try {
                 System.out.println("Inside ePass2003");
                 logData.append("Inside ePass2003\n");
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                 keystore.load(null, pin);
                 loadedKeyStore = keystore;
                 initProvider = pkcs11Provider;
                 status = "success";
                 System.out.println("Status ePass->" + status);
                 logData.append("Status ePass->" + status+"\n");
                 return status;
            
          } catch (Exception e) {
              status="fail";
              tokenpresent =false;
              System.out.println("Failed for epass2003 check in MAC - "+e);
              logData.append("Failed for epass2003 check in MAC - "+e+"\n");

              errormsg=e.getMessage();
              System.out.println("error msg==>>"+errormsg);
        logData.append("error msg==>>"+errormsg+"\n");
               
          } 
        }
        if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status\n");
                                return errormsg;
                            } 
       // Fourth driver, again with only a name and library, so the first slot in its list is used.
       if(!tokenpresent){
            tokenpresent =true;
             System.out.println("Loading windows store inside MAC for WDProxkey...");
             logData.append("Loading windows store inside MAC for WDProxkey...\n");
             
              pkcs11ConfigSettings = "name = SmartCard" + "\n" +
                       "library =/usr/local/lib/wdProxKeyUsbKeyTool/libwdpkcs_Proxkey.dylib"; 
            
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
             logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            
            pkcs11Provider = null;
            
             try {
              pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
              keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
              keystore.load(null, pin);
             loadedKeyStore = keystore;
             initProvider = pkcs11Provider;
                status = "success";
                return status;
            
          } catch (Exception e) {
              status="fail";
              tokenpresent =false;
              System.out.println("Failed for WDProxkey check in MAC - "+e);
              logData.append("Failed for WDProxkey check in MAC - "+e+"\n");
              errormsg=e.getMessage();
              System.out.println("error msg==>>"+errormsg);
              logData.append("error msg==>>"+errormsg+"\n");
          } 
        }
         if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status\n");
                                return errormsg;
                            } 
        // alpresent chains the four slot attempts of the last driver: it starts true, drops to
        // false when slot 0 fails, and each later slot block sets it true before trying and false
        // again on failure, so slots 1, 2 and 3 run in order only while the previous one failed.
        boolean alpresent = true;
        
        if(!tokenpresent){
            tokenpresent =true;
              // Same library for all four attempts; only the slot number changes, from 0 up to 3.
              pkcs11ConfigSettings = "name = eToken" + "\n" +
                      "library = /usr/local/lib/libeTPKCS11.dylib"+ "\n" +
                      "attributes = compatibility"+ "\n" +
                      "attributes(*, *, *) = {" + "\n" +
                      "CKA_TOKEN = true" + "\n" +
                      "}"+ "\n" +
                      "slot = 0";
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            System.out.println("Loading MAC store for Aladdin slot 0 ...");
            logData.append("Loading MAC store for Aladdin slot 0 ...\n");
            pkcs11Provider = null;
            try {
                System.out.println("Inside slot 1");
                logData.append("Inside slot 1\n");   
                
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                 keystore.load(null, pin);
                 loadedKeyStore = keystore;
                 initProvider = pkcs11Provider;
                 status = "success";
                 System.out.println("Aladdin slot0 status-->" + status);
                 logData.append("Aladdin slot0 status-->" + status+"\n");
                 return status;
            
          } catch (Exception e) {
              System.out.println("Exception inside MAC store..."+e);
              logData.append("Exception inside MAC store..."+e+"\n");
              alpresent = false;
              tokenpresent =false;
              status="fail";
              errormsg = e.getMessage();
              System.out.println("error msg==>>"+errormsg);
              logData.append("error msg==>>"+errormsg+"\n");
              if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status\n");
                                return errormsg;
                            }
          }
        // Nested inside the slot 0 block, like the slot 2 and slot 3 blocks, so no slot attempt
        // runs when an earlier driver already loaded. Trace: slot 0 throws, alpresent becomes
        // false and slot 1 is tried; if it throws, slot 2 follows, and if all four throw, status
        // is "fail" and control falls through to the final return.
        if(!alpresent){
            alpresent = true;
             pkcs11ConfigSettings = "name = eToken" + "\n" +
                      "library = /usr/local/lib/libeTPKCS11.dylib"+ "\n" +
                      "attributes = compatibility"+ "\n" +
                      "attributes(*, *, *) = {" + "\n" +
                      "CKA_TOKEN = true" + "\n" +
                      "}"+ "\n" +
                      "slot = 1";
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
             logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            System.out.println("Loading MAC store for Aladdin slot 1 ...");
             logData.append("Loading MAC store for Aladdin slot 1 ...\n");
            pkcs11Provider = null;
            try {
                 System.out.println("Inside slot 1");
                 logData.append("Inside slot 1\n");                
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                 keystore.load(null, pin);
                 loadedKeyStore = keystore;
                 initProvider = pkcs11Provider;
                 status = "success";
                 System.out.println("Aladdin slot2 status-->" + status);
                 logData.append("Aladdin slot2 status-->" + status+"\n");
                 return status;
            }  catch (Exception e) {
                  System.out.println("Exception inside MAC store..."+e);
                  alpresent = false;
                  tokenpresent =false;
                  status="fail";
                  errormsg = e.getMessage();
                  System.out.println("error msg==>>"+errormsg);
                  logData.append("error msg==>>"+errormsg+"\n");
            }
        }
        if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status \n");
                                return errormsg;
                            } 
        if(!alpresent){
            alpresent = true;
              pkcs11ConfigSettings = "name = eToken" + "\n" +
                      "library = /usr/local/lib/libeTPKCS11.dylib"+ "\n" +
                      "attributes = compatibility"+ "\n" +
                      "attributes(*, *, *) = {" + "\n" +
                      "CKA_TOKEN = true" + "\n" +
                      "}"+ "\n" +
                      "slot = 2";
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            System.out.println("Loading MAC store for Aladdin slot 2 ...");
            logData.append("Loading MAC store for Aladdin slot 2 ...\n");
            pkcs11Provider = null;
            try {
                 System.out.println("Inside slot 2");
                 logData.append("Inside slot 2 \n");                
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                 keystore.load(null, pin);
                 loadedKeyStore = keystore;
                 initProvider = pkcs11Provider;
                 status = "success";
                 System.out.println("Aladdin slot2 status-->" + status);
                  logData.append("Aladdin slot2 status-->" + status+"\n");
                 return status;
            }  catch (Exception e) {
                  System.out.println("Exception inside MAC store..."+e);
                  alpresent = false;
                  tokenpresent =false;
                  status="fail";
                  errormsg = e.getMessage();
                  System.out.println("error msg==>>"+errormsg);
                  logData.append("error msg==>>"+errormsg+"\n");      
            }
        }
        if(errormsg=="load failed"){
  
                                System.out.println("returning status");
                                logData.append("returning status \n");
                                return errormsg;
                            } 
        if(!alpresent){
            alpresent = true;
            pkcs11ConfigSettings = "name = eToken" + "\n" +
                      "library = /usr/local/lib/libeTPKCS11.dylib"+ "\n" +
                      "attributes = compatibility"+ "\n" +
                      "attributes(*, *, *) = {" + "\n" +
                      "CKA_TOKEN = true" + "\n" +
                      "}"+ "\n" +
                      "slot = 3";
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
            logData.append("Configuration settings. \n" + pkcs11ConfigSettings+"\n");
            System.out.println("Loading MAC store for Aladdin slot 3 ...");
            logData.append("Loading MAC store for Aladdin slot 3 ...\n");
            pkcs11Provider = null;
            try {
                 System.out.println("Inside slot 3");
                 logData.append("Inside slot 3 \n");                
                 pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                 keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
                 keystore.load(null, pin);
                 loadedKeyStore = keystore;
                 initProvider = pkcs11Provider;
                 status = "success";
                 System.out.println("Aladdin slot3 status-->" + status);
                 logData.append("Aladdin slot3 status-->" + status+"\n");
                 return status;
            }  catch (Exception e) {
                  System.out.println("Exception inside MAC store..."+e);
                  alpresent = false;
                  tokenpresent =false;
                  status="fail";
                  errormsg = e.getMessage();
                  System.out.println("error msg==>>"+errormsg);
                  logData.append("error msg==>>"+errormsg+"\n");
            }
        }
        }
        
        // Reached when every attempted driver failed, giving "fail", or when tokenpresent was
        // already true, so nothing was tried and the earlier "success" is returned.
        return status;
        
        
    }
    public List<String> getAliasesList(){

     return aliasesList;
     }
    /**
     * Wraps loadedKeyStore and alias in a new KeystoreEntry and attaches the private key from
     * getPrivateKey; that key is null whenever getPrivateKey finds none, so callers must check it.
     */
    public KeystoreEntry getKeyStoreEntry(String password, final String alias, final JDialog parentFrame){       

    KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore,alias);
        if(keystoreEntry != null){
                    keystoreEntry.setPrivateKey(getPrivateKey(alias));
                    return keystoreEntry;
                                    
        }
    return null;

    }
     /**
      * Gives the same result as the three-argument overload.
      */
     public KeystoreEntry getKeyStoreEntry(String alias){     

    KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore,alias);
    if(keystoreEntry != null){
                    keystoreEntry.setPrivateKey(getPrivateKey(alias));
                    return keystoreEntry;
                    
        }
    return null;

    }
     /**
      * Reads the certificate for alias from loadedKeyStore and returns null when the alias has
      * none or the keystore reports an error, which is logged at SEVERE. It needs init to have set
      * loadedKeyStore, since only KeyStoreException is caught.
      */
     public Certificate getCertificate(String alias) {
 
         Certificate certificate = null;
         try {
             certificate = loadedKeyStore.getCertificate(alias);
         } catch (KeyStoreException ex) {
             Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
         }
         
         return certificate;
     }
}
