/*
 * Applet entry point that takes signing input from the page, hands it to a signer window and
 * exposes the results through getters. open checks the input, builds a WebsignerRequest and a
 * fresh WebsignerResponse, and runs WebsignerPrivilegedAction through
 * AccessController.doPrivileged, which creates the Websigner. Every getter reads the current
 * response, so open must be called first; before that the response field is null and the getters
 * throw NullPointerException. One log buffer lives for the applet's lifetime and is shared with
 * each response.
 */
package norvonix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class SignPKCS7 extends JApplet {
	private String jsSubmit = null, jsCancel = null;
	/**
	 * The request is rebuilt only when input passes the checks in open, while the response is
	 * replaced on every open call.
	 */
	WebsignerRequest websignerRequest;
	WebsignerResponse websignerResponse;
	/**
	 * Created once and handed to every session's action, so all sessions share the same loader.
	 */
	PKCS7Loader loader= new PKCS7Loader();
	boolean paramEnableExpiryCheck;
	String paramRegexFilterIssuerName;
	String certificateClass;
	String certificateType;
	
	
	public SignPKCS7() {
	}

	@Override
	public void init() {
		super.init();

		System.out.println("Init of Applet");

	}

	/**
	 * Never cleared, so entries from every open call accumulate and getLogData returns the whole
	 * history.
	 */
	StringBuffer logData = new StringBuffer();

	/**
	 * Whitespace-only tbs or panNo passes the checks below, because only null and empty strings
	 * are rejected.
	 */
	public void open(String uID,String tbs, String panNo, String signType, boolean expirycheck,
			String issuername, String certificateClass, String certificateType) {
		System.out.println("Initiating Signing request....");
		logData.append("Initiating Signing request....\n");
		String java = System.getProperty("java.version");
		System.out.println("java-- " + java);

		// The earlier session's signer is found through its response, before that is replaced.
		System.out.println("checking if applet is open");
		if (websignerResponse != null && websignerResponse.getWebsigner() != null) {
			try {
				websignerResponse.getWebsigner().setVisible(false);
				websignerResponse.getWebsigner().dispose();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Each call replaces the response, so the getters report only the latest session.
		websignerResponse = new WebsignerResponse(this);
		// On rejection the response records "canceled" and the log, and no request or signer is
		// created, so getGeneratedSignature then returns an empty string.
		if (tbs == null || tbs.isEmpty() || tbs.equals("")) {
			JOptionPane.showMessageDialog(
					this,
					"Input data can't be empty, Please provide valid input data to sign.");
			websignerResponse.setFinalaction("canceled");
			logData.append("Input data can't be empty, Please provide valid input data to sign. \n");
			websignerResponse.setLogData(logData);
			return;
		}
		if (panNo == null || panNo.isEmpty() || panNo.equals("")) {
			JOptionPane.showMessageDialog(
					this,
					"PAN No can't be empty, Please provide valid PAN no to sign.");
			websignerResponse.setFinalaction("canceled");
			logData.append("PAN No can't be empty, Please provide valid PAN no to sign. \n");
			websignerResponse.setLogData(logData);
			return;
		}

		paramEnableExpiryCheck = expirycheck;
		paramRegexFilterIssuerName = issuername;
		
		
		websignerRequest = new WebsignerRequest(tbs);
		websignerRequest.setSignType(signType);
		websignerRequest.setEnableExpiryCheck(paramEnableExpiryCheck);
		websignerRequest.setCertificateType(certificateType);
		websignerRequest.setCertificateClass(certificateClass);
		websignerRequest.setPanNo(panNo);
		// A null or blank filter leaves the request's issuer filter null.
		if (paramRegexFilterIssuerName != null
				&& paramRegexFilterIssuerName.trim().length() > 0) {
			websignerRequest.setRegexFilterIssuerName(paramRegexFilterIssuerName);
		}
		websignerResponse.setLogData(logData);
		websignerResponse.setuID(uID);
		WebsignerPrivilegedAction websignerPrivilegedAction = new WebsignerPrivilegedAction(
				this.websignerRequest, this.websignerResponse,this.loader);

		// run() executes on this thread before doPrivileged returns; its return value, the new
		// Websigner, is not kept here, and results come back through the response.
		AccessController.doPrivileged(websignerPrivilegedAction);
	}

	/**
	 * gets the generated signature
	 *
	 * @return the signature, or an empty string if none is available
	 */

	public String getGeneratedSignature() {
		// Unlike the other getters, this returns an empty string instead of null when there is no
		// signature.
		if (null != this.websignerResponse.getSignature()) {
			return this.websignerResponse.getSignature();
		}
		return "";
	}
	
	public String getFinalStatus(){
		if(null != this.websignerResponse.getFinalaction()){
			return this.websignerResponse.getFinalaction();
		}else{	  
			return null;
		}
		
	}
	
	public String getuID(){
		if(null != this.websignerResponse.getuID()){
			return this.websignerResponse.getuID();
		}else{
			return null;
		}
	}

	/**
	 * closes the signer window if one is open
	 *
	 * @return a String "closed", or null if no signer window is open
	 */
	public String closeUI() {
		// Returns "closed" even when hiding or disposing throws, since the exception is only
		// printed.
		if (websignerResponse.getWebsigner() != null) {
			try {
				websignerResponse.getWebsigner().setVisible(false);
				websignerResponse.getWebsigner().dispose();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return "closed";
		}
		return null;
	}

	/**
	 * used to get the Common name of signer after signature is done
	 *
	 * @return the common name, or an empty string if none is available
	 */



	public String getCommonNameOfSigner() {
		if (null != this.websignerResponse.getCommonName()) {
			System.out.println("common name is : "+this.websignerResponse.getCommonName());
			return this.websignerResponse.getCommonName();
		}

		return "";
	}
	
	public String getSerialNumber(){
		if(null != this.websignerResponse.getSerialNumber()){
			return this.websignerResponse.getSerialNumber();
		}else{
			return null;
		}
		
	}
	
	public String getIssuerCommonName(){
		if(null != this.websignerResponse.getIssuerCommonName()){
			return this.websignerResponse.getIssuerCommonName();
		}else{
			return null;
		}
	}
	
	public String getIssuedDate(){
		if(null != this.websignerResponse.getIssuedDate()){
			return this.websignerResponse.getIssuedDate();
		}else{
			return null;
		}
		
	}
	
	
	public String getExpiryDate(){
		if(null != this.websignerResponse.getExpiryDate()){
			return this.websignerResponse.getExpiryDate();
		}else{
			return null;
		}
	}

	public String getCertificateClass(){
		if(null != this.websignerResponse.getCertificateClass()){
			return this.websignerResponse.getCertificateClass();
		}else{
			return null;
		}
	}
	
	public String getSignedDate(){
		if(null != this.websignerResponse.getSignedDate()){
			return this.websignerResponse.getSignedDate();
		}else{
			return null;
		}
		
	}
	
	/**
	 * Returns the shared buffer itself, not a copy, so later appends show through it.
	 */
	public StringBuffer getLogData(){
		if(null != this.websignerResponse.getLogData()){
			return this.websignerResponse.getLogData();
		}else{
			return null;
		}
	}
	
	public String getCertificateAliasName(){
		if(null != this.websignerResponse.getAlias()){
			return this.websignerResponse.getAlias();
		}else{
			return null;
		}
	}

	
	/**
	 * Runs one session with fixed sample values and writes whatever signature the response holds
	 * right after open returns; with none, the file is written empty.
	 */
	public static void main(String args[]) throws FileNotFoundException, IOException{
		SignPKCS7 websignerApplet = new SignPKCS7();
		
		websignerApplet.open("12345","test","ABCDE1234F","1",false,"","1|2|3","DSC");
		
		String finaloutput = websignerApplet.getGeneratedSignature();
		
		FileOutputStream fout = new FileOutputStream(new File("D:/signature.txt"));
		fout.write(finaloutput.getBytes());
		fout.close();
		
	}

}
