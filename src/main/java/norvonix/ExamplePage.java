package norvonix;

/**
 * Does what the web page's script did with the applet: calls open with the page's eight values,
 * then reads the results through the getters. Browsers no longer run applets, so this is the
 * program's start.
 * <p>
 * Arguments: uID tbs panNo signType expirycheck issuername certificateClass certificateType
 */
public class ExamplePage {

    public static void main(String[] args) {
        if (args.length != 8) {
            System.err.println("usage: ExamplePage uID tbs panNo signType expirycheck issuername certificateClass certificateType");
            System.exit(2);
        }
        SignPKCS7 signer = new SignPKCS7();
        signer.init();
        signer.open(args[0], args[1], args[2], args[3], Boolean.parseBoolean(args[4]), args[5], args[6], args[7]);

        System.out.println("finalStatus: " + signer.getFinalStatus());
        System.out.println("uID: " + signer.getuID());
        System.out.println("signature: " + signer.getGeneratedSignature());
        System.out.println("commonName: " + signer.getCommonNameOfSigner());
        System.out.println("serialNumber: " + signer.getSerialNumber());
        System.out.println("issuerCommonName: " + signer.getIssuerCommonName());
        System.out.println("issuedDate: " + signer.getIssuedDate());
        System.out.println("expiryDate: " + signer.getExpiryDate());
        System.out.println("certificateClass: " + signer.getCertificateClass());
        System.out.println("signedDate: " + signer.getSignedDate());
        System.out.println("alias: " + signer.getCertificateAliasName());
        System.out.println("log:\n" + signer.getLogData());
        // The page is done: close the signer's windows with it.
        System.exit(0);
    }
}
