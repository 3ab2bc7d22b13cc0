/*
 * Mutable result holder for one signing session, filled by setters and read by SignPKCS7's
 * getters. The applet reference is fixed at construction, and the log buffer is held by reference
 * and shared with the applet. The websigner field is how the applet later finds the window it
 * hides and disposes. Every other field stays null until its setter is called.
 */
package norvonix;

import norvonix.sign.Websigner;

public class WebsignerResponse {
	SignPKCS7 applet;
	String signature;
	String commonName;
	private String expiryDate;
	private String issuedDate;
	private String issuerCommonName;
	private String serialNumber;
	String finalaction;
	String certificateClass;
	String signedDate;
	/**
	 * Holds the caller's buffer, not a copy; appends through either reference are seen by both.
	 */
	StringBuffer logData;
	/**
	 * Read by SignPKCS7.open and closeUI to hide and dispose the window; null until setWebsigner
	 * is called.
	 */
	Websigner websigner;
	String uID;
	
	String pdfSignatureResponse;
	String alias;
	
	public String getuID() {
		return uID;
	}
	public void setuID(String uID) {
		this.uID = uID;
	}
	public Websigner getWebsigner() {
		return websigner;
	}
	public void setWebsigner(Websigner websigner) {
		this.websigner = websigner;
	}
	public StringBuffer getLogData() {
		return logData;
	}
	public void setLogData(StringBuffer logData) {
		this.logData = logData;
	}
	public String getSignedDate() {
		return signedDate;
	}
	public void setSignedDate(String signedDate) {
		this.signedDate = signedDate;
	}
	public String getCertificateClass() {
		return certificateClass;
	}
	public void setCertificateClass(String certificateClass) {
		this.certificateClass = certificateClass;
	}
	public String getFinalaction() {
		return finalaction;
	}
	public void setFinalaction(String finalaction) {
		this.finalaction = finalaction;
	}


	public String getCommonName() {
		return commonName;
	}
	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	/**
	 * Only the applet is set here; all result fields begin null.
	 */
	public WebsignerResponse(SignPKCS7 applet) {
		super();
		this.applet = applet;
	}
	public SignPKCS7 getApplet() {
		return applet;
	}

	public String getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public String getIssuedDate() {
		return issuedDate;
	}
	public void setIssuedDate(String issuedDate) {
		this.issuedDate = issuedDate;
	}
	public String getIssuerCommonName() {
		return issuerCommonName;
	}
	public void setIssuerCommonName(String issuerCommonName) {
		this.issuerCommonName = issuerCommonName;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setAlias(String als){
		alias=als;
	}
	public String getAlias() {
		return alias;
	}

	
}
