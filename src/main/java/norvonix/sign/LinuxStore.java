/*
 * Finds a PKCS#11 hardware token on Linux by trying a fixed list of native libraries through the
 * SunPKCS11 provider, then serves certificates, private keys and aliases from the keystore it
 * loaded. init must run first: it keeps the PIN, tries each library configuration in turn, and at
 * the first keystore that loads it keeps that provider and keystore in fields. getTableEntries
 * loads a new keystore from the same provider and PIN, hands it to Util for listing and records
 * the aliases it returns. Key, entry and certificate lookups all read loadedKeyStore, so they work
 * only after an init attempt has succeeded.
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

public class LinuxStore {

    
     /**
      * Keystore type requested from every provider built here; SunPKCS11 serves a token's keys and
      * certificates under this type.
      */
     private static String keyStoreType = "PKCS11";    
     /**
      * Filled only by a getTableEntries call that succeeds; null until then, and left as it was
      * when a listing fails.
      */
     private List<String> aliasesList=null;
     /**
      * Keystore behind all key, entry and certificate lookups; set by each successful init attempt
      * and replaced by each successful getTableEntries.
      */
     private KeyStore loadedKeyStore=null;
	/**
	 * Written only by getTableEntries; init declares a local of the same name, so its loads never
	 * reach this field.
	 */
	KeyStore keystore = null;
        /**
         * PIN from the latest init call, used again by getTableEntries to log in when it loads the
         * token a second time.
         */
        char[] pin = null;
	/**
	 * Guards each attempt in init: set true before an attempt and reset to false when it fails, so
	 * it stays true only after a success, and later init calls then skip every attempt.
	 */
	boolean tokenpresent = false;
        /**
         * Provider of the attempt that succeeded; keeps its earlier value when every attempt
         * fails.
         */
        Provider initProvider=null;
	/**
	 * Configuration text of the latest attempt, overwritten by each one.
	 */
	String pkcs11ConfigSettings;
	String pkcs11ConfigSettingsWs;
	byte[] pkcs11ConfigBytesWs;
	ByteArrayInputStream confStreamWs;
	/**
	 * Provider of the latest attempt, nulled before each one; getTableEntries builds its keystore
	 * from whatever the last attempt left here.
	 */
	Provider pkcs11Provider = null;

    /**
     * Null until an init attempt succeeds.
     */
    public Provider getInitProvider() {
        return initProvider;
    }
    
    
    /**
     * Needs init first, for pkcs11Provider and pin. Each call loads the token again instead of
     * reusing loadedKeyStore, then passes the new keystore and the filter arguments to
     * Util.getTableEntries. Any failure, including a certificate error during load, gives null and
     * leaves aliasesList and loadedKeyStore as they were.
     */
    public TableEntriesBean getTableEntries(String certDetails,boolean enableExpiryCheck, String  regexFilterIssuerName, String certType, String certClass,StringBuffer logData)
    { 
        try {
            System.out.println("++Inside LinuxStore getTableEntries++");
            // A null pkcs11Provider makes getInstance throw IllegalArgumentException, which the
            // last catch turns into a null result.
            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            try {
                // Null stream, since the contents come from the token itself; pin is used to log
                // in.
                keystore.load(null, pin);
            } catch (CertificateException ex) {
                return null;
            }
                    System.out.println("++After keystore load++");
                    System.out.println("++Before Util.getTableEntries++");
                    TableEntriesBean tableEntries=Util.getTableEntries(certDetails,keystore,enableExpiryCheck,regexFilterIssuerName,certType,certClass);
                    System.out.println("++After Util.getTableEntries++");
                    // Aliases and keystore are recorded only after the listing is built, so both
                    // match the entries returned.
                    aliasesList=tableEntries.getAliases();
                    loadedKeyStore=keystore;
                    System.out.println("++Before:LinuxStore return tableEntries++");
                    return tableEntries;
                } catch (IOException ex) {
            ex.printStackTrace();
                }
        catch ( NoSuchAlgorithmException  ex) {
            ex.printStackTrace();
        }
         catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    } 
    
    
   
    /**
     * Looks the alias up in loadedKeyStore with a null password, relying on the login done when
     * the keystore was loaded. Returns null for a missing alias, for a key that is not a
     * PrivateKey (the cast throws and is caught), and when no keystore is loaded yet.
     */
    public PrivateKey getPrivateKey(String alias) {
		try {
			Key key = loadedKeyStore.getKey(alias, null);
			if (key == null) {
				return null;
			}
			return (PrivateKey) key;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
    
    /**
     * Result of the latest init attempt; returned as it stands when init skips every attempt.
     */
    String status=null;
    /**
     * Tries the token libraries one after another in a fixed order and stops at the first whose
     * keystore loads with the given PIN, returning "success". A failure whose message is exactly
     * "load failed" stops the chain at the next check and returns that message; other failures
     * move on to the next library. When all fail the result is "fail". If an earlier call already
     * succeeded, tokenpresent skips every attempt and the stored status comes back.
     */
    public String init(char[] password,StringBuffer logData)
    {
		System.out.println("inside init");
                logData.append("inside init \n");
		// Kept for getTableEntries, which logs in again with it.
		pin = password;

		// Local keystore, separate from the field of the same name.
		KeyStore keystore = null;
                // Message of the most recent failed attempt; null while none has failed.
                String errormsg=null;
                System.out.println("Loading inside Linux Store....");
                logData.append("Loading inside Linux Store....\n");
		// First library in the order.
		if (!tokenpresent) {
				// START -------------> Watchdata
				tokenpresent = true;
				System.out
						.println("Loading Watchdata Token store inside Linux...");
                                logData.append("Loading Watchdata Token store inside Linux...\n");
				pkcs11ConfigSettings = "name = SmartCard"
						+ "\nlibrary =/usr/lib/WatchData/eMudhra_3.4.3/lib/libwdpkcs_eMudhra_343.so";

                System.out.println("Configuration settings. \n"+pkcs11ConfigSettings);
                                logData.append("Configuration settings. \n"+pkcs11ConfigSettings+"\n");

				pkcs11Provider = null;

                                
				try {
                                   
					// The installed SunPKCS11 provider makes a new one for this configuration; a
					// text starting with "--" is read as the configuration itself.
					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

					// Any exception from configure, getInstance or load, the last of which logs in
					// with pin, lands in the catch below.
					keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
					keystore.load(null,pin);
					// These fields are set only on success, so a later failed attempt never
					// replaces them.
					loadedKeyStore = keystore;
					initProvider = pkcs11Provider;
                                        status="success";
					return status;
				} catch (Exception e) {
					status="fail";
					tokenpresent = false;
					System.out
							.println("Failed for Watchdata check in Linux - "
									+ e);
					logData.append("Failed for Watchdata check in Linux - "
									+ e+"\n");
                    // Only this message is tested by the checks that follow; the exception itself
                    // is printed and logged only.
                    errormsg=e.getMessage();
                    System.out.println("error msg==>>"+errormsg);
                                    logData.append("error msg==>>"+errormsg+"\n");
				}

				// START -------------> Trustkey
			}
            System.out.println("check==>>"+errormsg);
                            logData.append("check==>>"+errormsg+"\n");
                    // Exact, case-sensitive match; an exception with a null message never matches,
                    // and the chain goes on.
                    if("load failed".equals(errormsg)){
                        System.out.println("returning status");
			logData.append("returning status \n");
                        return  errormsg;
                            }
			// Second library, reached only while no attempt has succeeded.
			if (!tokenpresent) {
				tokenpresent = true;
                                System.out
						.println("Loading Trustkey Token store inside Linux...");
				logData.append("Loading Trustkey Token store inside Linux...\n");
                pkcs11ConfigSettings = "name = SmartCard"
						+ "\nlibrary =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";

                System.out.println("Configuration settings. \n"+pkcs11ConfigSettings);

				pkcs11Provider = null;

				try {
					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

					keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
                                        keystore.load(null,pin);
					loadedKeyStore = keystore;
					initProvider = pkcs11Provider;
                    status="success";
			return status;
			} 
                    catch (Exception e) {
					status="fail";
						tokenpresent = false;
						System.out
								.println("Failed for Trustkey check in Linux - "
										+ e);
						logData.append("Failed for Trustkey check in Linux - "
										+ e+"\n");
                        errormsg=e.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                                    logData.append("error msg==>>"+errormsg+"\n");
					}
                            }
			
             if("load failed".equals(errormsg)){
                    System.out.println("returning status");
			logData.append("returning status \n");
                    return errormsg;
                }
			// Third library, with the same single-line configuration layout.
			if (!tokenpresent) {
				// START -------------> Linux store
				tokenpresent = true;
				System.out
						.println("Loading Linux store inside Linux for WDProxkey...");
				logData.append("Loading Linux store inside Linux for WDProxkey...\n");
				pkcs11ConfigSettings = "name = SmartCard"
						+ "\nlibrary =/usr/lib/WatchData/ProxKey/lib/libpkcs11wrapper.so";

                System.out.println("Configuration settings. \n"+pkcs11ConfigSettings);

				pkcs11Provider = null;

				try {
					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

					keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
					keystore.load(null,pin);
					loadedKeyStore = keystore;
					initProvider = pkcs11Provider;
                    status="success";
			return status;
				} catch (Exception e) {
					status="fail";
					tokenpresent = false;
					System.out
							.println("Failed for WDProxkey check in MAC - "
									+ e);
					logData.append("Failed for WDProxkey check in MAC - "
									+ e+"\n");
                    errormsg=e.getMessage();
                    System.out.println("error msg==>>"+errormsg);
                    logData.append("error msg==>>"+errormsg+"\n");
				}
                              }
            if("load failed".equals(errormsg)){
                    System.out.println("returning status");
			        logData.append("returning status \n"); 
                    return errormsg;
                }
							
				// Fourth library; its configuration is built from parts: the name with spaces
				// turned into underscores, the library path, slot 1, compatibility attributes and
				// a default attributes block.
				if (!tokenpresent) {
				tokenpresent = true;
				System.out
						.println("Loading ePass2003 v1.0 Token store inside Linux...");
                            logData.append("Loading ePass2003 v1.0 Token store inside Linux...\n");
				String pkcs11LibName = "libcastle.so.1.0.0";
				String name = "ePass2003";
				String PKCS11Library = "/usr/lib/redist/" + pkcs11LibName;
				String ext = "attributes(*,*,*)="
						+ "\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
				
				pkcs11ConfigSettings = "name = "
						+ name.replace(' ', '_')
						+ "\nlibrary = "
						+ PKCS11Library
						+ "\n slot = 1 \n attributes = compatibility \n"
						+ ext;
				pkcs11Provider = null;
				
					try {
						pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

						keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
                        keystore.load(null,pin);
						loadedKeyStore = keystore;
						initProvider = pkcs11Provider;
                    status="success";
			return status;
					} catch (Exception e) {
						status="fail";
							tokenpresent = false;
					System.out
							.println("Failed for epass2003 v1.0 check in Linux env"
									+ e);
					logData.append("Failed for epass2003 check in Linux env"
									+ e+"\n");
                        errormsg=e.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                                    logData.append("error msg==>>"+errormsg+"\n");
					}					
				}
		
			// Fifth library: same layout as the fourth, with a different library file.
			if (!tokenpresent) {
				tokenpresent = true;
				System.out
						.println("Loading ePass2003 v2 Token store inside Linux");
				logData.append("Loading ePass2003 v2 Token store inside Linux\n");
				String pkcs11LibName = "libcastle_v2.so.1.0.0";
				String name = "ePass2003";
				String PKCS11Library = "/usr/lib/redist/" + pkcs11LibName;
				String ext = "attributes(*,*,*)="
						+ "\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";

				pkcs11ConfigSettings = "name = "
						+ name.replace(' ', '_')
						+ "\nlibrary = "
						+ PKCS11Library
						+ "\n slot = 1 \n attributes = compatibility \n"
						+ ext;
				pkcs11Provider = null;

				try {
					pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

					keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
					keystore.load(null, pin);
					loadedKeyStore = keystore;
					initProvider = pkcs11Provider;
                    status="success";
			return status;
				} catch (Exception e) {
					status="fail";
						tokenpresent = false;
						System.out
								.println("Failed for epass2003 check in Linux"
										+ e);
						logData.append("Failed for epass2003 check in Linux"
										+ e+"\n");
                        errormsg=e.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                                    logData.append("error msg==>>"+errormsg+"\n");
					}					
				}
				

			
			// One check covers both preceding attempts, so it sees the message of whichever failed
			// last.
			if("load failed".equals(errormsg)){
                    System.out.println("returning status");
			logData.append("returning status \n");
                    return errormsg;
                }
             // Aladdin eToken, trying slots 0 to 3
		boolean alpresent = false;
			// Last library, tried on slot 0 first; the slot 1 to 3 retries sit inside the slot 0
			// catch, so they run only after slot 0 fails.
			if (!tokenpresent) {
				tokenpresent = true;
                                alpresent=true;
			String name = "eToken";
			String lname = "/usr/lib/libeTPkcs11.so";
			String attr1 = "";
			String attr2 = "";
			String attr3 = "";
			attr1 = "attributes = compatibility";
			attr2 = "attributes(*, *, *) = {";
			attr3 = "CKA_TOKEN = true" + '\n' + '}';
                // Same text as the retries below, which differ only in the slot line.
                pkcs11ConfigSettings =  "name = "+name +'\n'+ 
                                        "library = "+lname +'\n'+
                                      attr1 +'\n'+attr2+'\n'+attr3 +'\n'+
                                      "slot = 0";
                System.out.println("Loading eToken store inside Linux...");
                logData.append("Loading eToken store inside Linux...\n");
				pkcs11Provider = null;
				try {
                                    pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
						keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
                        keystore.load(null,pin);
						loadedKeyStore = keystore;
						initProvider = pkcs11Provider;
                        status="success";
			return status;
				} catch (Exception e)
    		{
                        System.out.println("Exception inside Linux Tokenstore..."+e);
						alpresent = false;
						tokenpresent = false;
                        status="fail";
                        errormsg=e.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                                    logData.append("error msg==>>"+errormsg+"\n");
                // A "load failed" message from slot 0 returns before any other slot is tried.
                if("load failed".equals(errormsg)){
                        System.out.println("returning status");
			logData.append("returning status \n");
                        return errormsg;
                }
                  // alpresent was just cleared in this catch, so slot 1 is always tried at this
                  // point.
                  if(!alpresent){
                      alpresent = true;
                     pkcs11ConfigSettings = "name = eToken"+'\n'+
                                                    "library = /usr/lib/libeTPkcs11.so"+'\n'+
                                                    "attributes = compatibility"+'\n'+
                                                    "attributes(*, *, *) = {"+'\n'+
                                                    "CKA_TOKEN = true"+'\n'+
                                                    "}"+'\n'+"slot = 1";
                     System.out.println("Loading for Aladdin slot 1 ..."); 
                     logData.append("Loading for Aladdin slot 1 ...\n");
                     pkcs11Provider = null;
                                     try{
                                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                                                keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
                                                keystore.load(null,pin);
                                                loadedKeyStore = keystore;
                                                initProvider = pkcs11Provider;
                                                status="success";
                return status;
                                        }
                                    catch (Exception e1)
                            {
                                            System.out.println("Exception inside Linux token store..."+e1);
                                                    alpresent = false;
						tokenpresent = false;
                        status="fail";
                        errormsg=e1.getMessage();
                        System.out.println("error msg==>>"+errormsg);
                                    logData.append("error msg==>>"+errormsg+"\n");
                            }
                      }
                      // A "load failed" message from slot 1 returns here, before slot 2.
                      if("load failed".equals(errormsg)){
                            System.out.println("returning status");
			logData.append("returning status \n");
                            return errormsg;
                        }
                  // Reached only when slot 1 failed, since its success returns.
                  if (!alpresent) {
                  alpresent = true;
                  pkcs11ConfigSettings = "name = eToken"+'\n'+
                                          "library = /usr/lib/libeTPkcs11.so"+'\n'+
                                          "attributes = compatibility"+'\n'+
                                          "attributes(*, *, *) = {"+'\n'+
                                          "CKA_TOKEN = true"+'\n'+
                                          "}"+'\n'+"slot = 2";
                  System.out.println("Loading in Linux for Aladdin slot 2 ...");
                   logData.append("Loading in Linux for Aladdin slot 2 ...\n");
                  pkcs11Provider = null;
                                try {
                                        pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                                        keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
                                        keystore.load(null,pin);
                                        loadedKeyStore = keystore;
                                        initProvider = pkcs11Provider;
                                        status="success";
                             return status;
                              }
                    catch (Exception e1) {
                                        System.out.println("Exception inside Linux token store..."+e1);
                                          alpresent = false;
                                          tokenpresent = false;
                                          status="fail";
                                          errormsg=e1.getMessage();
                                          System.out.println("error msg==>>"+errormsg);
                                          logData.append("error msg==>>"+errormsg+"\n");
                                                    }
                                                    }
                                // A "load failed" message from slot 2 returns here, before slot 3.
                                if("load failed".equals(errormsg)){
                                              System.out.println("returning status");
			logData.append("returning status \n");
                                            return errormsg;
                                          }
      // Slot 3 is the last attempt; its failure has no "load failed" check, so init then returns
      // "fail" whatever the message.
      if (!alpresent) {
          
                alpresent = true;
                pkcs11ConfigSettings = "name = eToken"+'\n'+
                                        "library = /usr/lib/libeTPkcs11.so"+'\n'+
                                        "attributes = compatibility"+'\n'+
                                        "attributes(*, *, *) = {"+'\n'+
                                        "CKA_TOKEN = true"+'\n'+
                                        "}"+'\n'+"slot = 3";
                System.out.println("Loading in Linux for Aladdin slot 3 ...");
                logData.append("Loading in Linux for Aladdin slot 3 ...\n");
                pkcs11Provider = null;
                        try {
                                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
                                keystore = KeyStore.getInstance(keyStoreType,pkcs11Provider);
                                 keystore.load(null,pin);
                                 loadedKeyStore = keystore;
                                 initProvider = pkcs11Provider;
                                 status="success";
                return status;
                     }
                     catch (Exception e1) 
                    {
                        System.out.println("Exception inside Linux token store..."+e1);
                            alpresent = false;
                            tokenpresent = false;
                                status="fail";
                            errormsg=e1.getMessage();
                                System.out.println("error msg==>>"+errormsg);
                        logData.append("error msg==>>"+errormsg+"\n");
                        }
                }   
		}
			}
            // Reached after every attempt failed, giving "fail", or when tokenpresent made init
            // skip all of them, giving the status stored by an earlier call.
            return  status;
    }

        
    /**
     * Null until getTableEntries succeeds.
     */
    public List<String> getAliasesList() {
        return aliasesList;
    }
    
    /**
     * Pairs loadedKeyStore and the alias in a new entry and attaches the key from getPrivateKey,
     * which is null when the alias has no private key or no keystore is loaded.
     */
    public KeystoreEntry getKeyStoreEntry(String password, String alias, JDialog parentFrame) {
        KeystoreEntry keystoreEntry =new KeystoreEntry(loadedKeyStore,alias);
        if(keystoreEntry!=null)
        {
            keystoreEntry.setPrivateKey(getPrivateKey(alias));           
            return keystoreEntry;
        }else{
            return null;
        }
    }
    
     /**
      * Builds the entry the same way as the three-argument form.
      */
     public KeystoreEntry getKeyStoreEntry(String alias) {
         
        KeystoreEntry keystoreEntry =new KeystoreEntry(loadedKeyStore,alias);
        if(keystoreEntry!=null)
        {
            keystoreEntry.setPrivateKey(getPrivateKey(alias));           
            return keystoreEntry;
        }else{
            return null;
        }
    }
     
         /**
          * Returns null when the alias is absent; a KeyStoreException is logged and also gives
          * null. Needs a keystore loaded by init, as only KeyStoreException is caught here.
          */
         public Certificate getCertificate(String alias) {    
        Certificate certificate=null; 
        try {
            certificate=loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(WindowsStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }
}
