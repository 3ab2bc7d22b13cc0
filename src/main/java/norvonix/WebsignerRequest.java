/*
 * Holds the input for one signing request: the text to sign, set only through the constructor,
 * plus options for signature type, expiry checking, issuer filtering, certificate type and class,
 * PAN and PDF signing. Fields start null or false and are filled by setters before the request is
 * handed to the signer. The class itself performs no checks on any value.
 */
package norvonix;

public class WebsignerRequest {

	/**
	 * Has no setter, so it is fixed once the request is constructed.
	 */
	String tbs;
	String tbd;
	String signType;
	boolean enableExpiryCheck;
	/**
	 * Stays null unless SignPKCS7.open receives a non-blank filter.
	 */
	String regexFilterIssuerName;
	private String certificateType;
	private String certificateClass;
	private String certificateDetails;
	String panNo;
	
	String pdfTBS;
	String pdfOutputFile;
	String toBeDisplayed;
	String pdfSignType;
	String pageNo;
	
	//cosign related variables
	boolean cosign;
	
	
	
	
	/**
	 * Reads pdfCoordinate, which is declared further down next to action.
	 */
	public String getPDFCoordinate() {
		return pdfCoordinate;
	}
	public void setPDFCoordinate(String Coordinate) {
		this.pdfCoordinate = Coordinate;
	}



	String action;
	String pdfCoordinate;
	/**
	 * The PDF action accessors read and write the field named action.
	 */
	public String getPDFAction() {
		return action;
	}
	public void setPDFAction(String action) {
		this.action = action;
	}
	
	
	public String getPDFSignType() {
		return pdfSignType;
	}
	public void setPDFSignType(String SignType) {
		this.pdfSignType = SignType;
	}
	
	
		
	/**
	 * Lowercase-prefixed accessor pair for pdfTBS, kept separate from tbs.
	 */
	public void setpdfTBS(String pdfTBSData){
		this.pdfTBS=pdfTBSData;
	
	}
	
	public String getpdfTBS(){

		return this.pdfTBS;
	}
	
	public String getToBeDisplayed() {
		return toBeDisplayed;
	}
	public void setToBeDisplayed(String toBeDisplayed) {
		this.toBeDisplayed = toBeDisplayed;
	}
	
	public String getPdfOutputFile() {
		return pdfOutputFile;
	}
	public void setPdfOutputFile(String pdfOutputFile) {
		this.pdfOutputFile = pdfOutputFile;
	}
	public boolean isCosign() {
		return cosign;
	}
	public void setCosign(boolean cosign) {
		this.cosign = cosign;
	}
	public String getPageNo() {
		return pageNo;
	}
	public void setPageNo(String pageNo) {
		this.pageNo = pageNo;
	}
	public String getPanNo() {
		return panNo;
	}
	public void setPanNo(String panNo) {
		this.panNo = panNo;
	}
	public String getSignType() {
		return signType;
	}
	public void setSignType(String signType) {
		this.signType = signType;
	}
	
	public void setTbd(String tbd) {
		this.tbd = tbd;
	}
	public String getTbd() {
		return tbd;
	}
	public void setCertificateDetails(String certificateDetails) {
		this.certificateDetails = certificateDetails;
	}
	public String getCertificateDetails() {
		return certificateDetails;
	}
	public WebsignerRequest(String tbs) {
		super();
		this.tbs = tbs;
	}
	public String getTbs() {
		return tbs;
	}
	public String getRegexFilterIssuerName() {
		return regexFilterIssuerName;
	}
	public boolean isEnableExpiryCheck() {
		return enableExpiryCheck;
	}
	public void setEnableExpiryCheck(boolean enableExpiryCheck) {
		this.enableExpiryCheck = enableExpiryCheck;
	}
	public void setRegexFilterIssuerName(String regexFilterIssuerName) {
		this.regexFilterIssuerName = regexFilterIssuerName;
	}
	public String getCertificateType() {
		return certificateType;
	}
	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}
	public String getCertificateClass() {
		return certificateClass;
	}
	public void setCertificateClass(String certClass) {
		this.certificateClass = certClass;
	}
	
}
