/*
 * Creates the signer window for one request inside a privileged block. A static field keeps the
 * latest Websigner for all instances, so each run disposes the previous window before building the
 * next.
 */
package norvonix;

import norvonix.sign.Websigner;

import java.security.PrivilegedAction;

public class WebsignerPrivilegedAction implements PrivilegedAction {

	/**
	 * Shared across all instances and replaced on every run.
	 */
	private static Websigner websigner;
	WebsignerRequest websignerRequest;
	WebsignerResponse websignerResponse;
	PKCS7Loader loader;

	public WebsignerPrivilegedAction(WebsignerRequest websignerRequest,
			WebsignerResponse websignerResponse,PKCS7Loader loader) {
		this.websignerRequest = websignerRequest;
		this.websignerResponse = websignerResponse;
		this.loader=loader;
	}

	@Override
	public Object run() {
		if (websigner != null) {
			System.out.println("websigner is not null.. disposing");

			
			websigner.dispose();
		}
		System.out.println("Creating new instance");
		// Requires a non-null log buffer on the response; SignPKCS7.open sets it before this runs.
		websignerResponse.setLogData(websignerResponse.getLogData().append("Creating new instance\n"));
		websigner = new Websigner(this.websignerRequest, this.websignerResponse,this.loader);
		return websigner;
	}
}
