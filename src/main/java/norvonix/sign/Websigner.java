/*
 * Runs a modal Swing dialog that lists the certificates of one key store, signs the request's data
 * with the chosen one and reports the outcome through the response object. The constructor copies
 * the request values, picks a store from the prefix of os.name ("Windows", then "Mac", otherwise
 * the Linux store), fills the certificate table and shows the dialog. The Sign button maps the
 * selected row to an alias and KeystoreEntry in that same store. It then checks the certificate's
 * subject serial number against a SHA-256 hex digest of the request's PAN and builds a PKCS#7
 * signature. If signatureVerify accepts it, the signature and certificate details are copied into
 * the response. Almost every step appends to logData, the response's own buffer, and the paths
 * that close the dialog write it back together with a final action.
 */
package norvonix.sign;

import com.sun.org.apache.xerces.internal.impl.dv.util.HexBin;

import emascertviewer.CertViewer;

import norvonix.PKCS7Loader;
import norvonix.WebsignerRequest;
import norvonix.WebsignerResponse;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerValue;
import sun.security.x509.X500Name;

public class Websigner extends JDialog {
  /**
   * Text to sign, copied from the request; with sign type "3" it may hold two payloads joined by
   * "##".
   */
  private String toBeSignedData;
  /**
   * Base64 signature text from the latest Sign attempt; failure paths reset it to "" and the
   * success path hands it to the response.
   */
  private String pkcs7Base64Encoded;
  private WebsignerRequest websignerRequest;
  private WebsignerResponse websignerResponse;
  /**
   * Only the store that matches os.name is created, so the Sign and View handlers must branch on
   * osName the same way the constructor does.
   */
  private WindowsStore windowsStore;
  private LinuxStore linuxStore;
  private MACStore macStore;
  /**
   * Holds the viewer most recently opened by the View Certificate button.
   */
  CertViewer certViewer = null;
  /**
   * Copied from the request in the constructor; the table filters read the type and class from the
   * request again rather than from these two fields.
   */
  private final String certificateType;
  private final String certificateClass;
  /**
   * "1" signs with PKCS7Generator_1 and "3" with PKCS7Generator; with any other value the Sign
   * handler never assigns a signature and ends in its empty-signature branch.
   */
  private String signType;
  /**
   * Progress window that is shown only while the Windows store loads and is hidden before the
   * dialog appears.
   */
  PKCS7Loader loader;
  
  
  /**
   * Read once in the constructor; every handler tests its prefix in the order Windows, Mac, then
   * anything else.
   */
  String osName=null;
  /**
   * Reset to null by mac() and linux(); the Sign handler works with a local variable of the same
   * name instead.
   */
  KeystoreEntry keystoreEntry=null;
  /**
   * Set to true when the password dialog is cancelled or submitted empty, and to false once a
   * non-empty password is submitted.
   */
  boolean statuscheck=false;
  /**
   * When non-null, signing happens only if the certificate's subject serialNumber attribute equals
   * the SHA-256 hex digest of this value.
   */
  private String panNumberDSC=null;
  /**
   * The same StringBuffer object the response returned, so appends here are seen by the response
   * even before setLogData is called.
   */
  StringBuffer logData;
  
  /**
   * Runs the whole setup and, because the dialog is modal, usually blocks inside setVisible(true)
   * until Sign or Cancel hides it. The Windows store path shows or hides the loader itself, and
   * mac() or linux() ask for the token password first.
   */
  public Websigner(WebsignerRequest request, WebsignerResponse response, PKCS7Loader loader) {
    this.loader=loader;
    // The icon is looked up through Util's class loader, so the image path is relative to the
    // classpath root.
    URL url = Util.class.getClassLoader().getResource("images/GSTNSymbol.png");
    this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
    websignerRequest = request;
    websignerResponse = response;
    osName=System.getProperty("os.name");
    certificateType = request.getCertificateType();
    certificateClass = request.getCertificateClass();
    toBeSignedData=request.getTbs();
    signType=request.getSignType();
    panNumberDSC=request.getPanNo();
    
    // Taken before anything is logged; the response must already hold a non-null buffer, which is
    // why main sets a fresh one.
    logData=websignerResponse.getLogData();
    System.out.println("signType-->"+signType);
    logData.append("signType-->"+signType+"\n");
    
    // Marks the request as started and registers this dialog with the response before any store is
    // opened.
    websignerResponse.setFinalaction("start");
    websignerResponse.setWebsigner(this);
   
    System.out.println("osName-"+osName);
    logData.append("osName-"+osName+"\n");
    // The Windows look and feel is applied only on Windows; if that fails, the error is logged and
    // the default look stays.
    if(osName.startsWith("Windows"))
    try {
      javax.swing.UIManager.setLookAndFeel(new com.sun.java.swing.plaf.windows.WindowsLookAndFeel());
    } catch (Exception ex) {
      Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
    }
    
    // Background image for the painted content pane, drawn 240 pixels left of the pane's origin.
    ImageIcon background = new ImageIcon(this.getClass().getResource("/images/GSTNSymbol.png"));
    // The content pane is replaced before initComponents, so the GroupLayout built there is
    // attached to this painted panel.
    setContentPane(new JPanel(){@Override
    public void paintComponent(Graphics g){
    super.paintComponent(g);
    g.drawImage(background.getImage(),-240,0,null);
    }});
    initComponents();
    jScrollPane3=null;
    // Modal mode makes each later setVisible(true) block the caller until the dialog is hidden.
    setModal(true);

    jTextField1.setText("Data to sign");
    url = Util.class.getClassLoader().getResource("images/GSTNSymbol.png");      
    if (url != null) {
      setIconImage(Toolkit.getDefaultToolkit().getImage(url));
    }
    
    // Windows path: the store is opened with no password, and the loader stays up while the
    // certificates are read.
    if(osName.startsWith("Windows")){
      loader.setVisible(true);
      loader.change("Initiating Signing request....");
      windowsStore = new WindowsStore();
      String initStatus = windowsStore.init(null, null);
      // A null init status leaves a message row in the table and returns without ever showing the
      // dialog.
      if (initStatus == null) {
        jTableCertificates.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
        return;
      }    
      // The certificate details, expiry check flag, issuer regex, type and class from the request
      // decide which certificates become rows.
      TableEntriesBean tableEntries = windowsStore.getTableEntries(websignerRequest.getCertificateDetails(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass());        
      // With no matching certificate the dialog is disposed and an error is shown; the response
      // gets the log, but its final action stays "start".
      if (tableEntries == null || tableEntries.getAliases().size()<=0) {
	dispose();
	loader.setVisible(false);
	JOptionPane.showMessageDialog( this, "Sorry! Digital Signature Certificate Missing Please plugin the token & click on process to proceed with signing","GSTSigner",JOptionPane.ERROR_MESSAGE);
	logData.append("Sorry! Digital Signature Certificate Missing Please plugin the token & click on process to proceed with signing \n" );
	websignerResponse.setLogData(logData);
	return;
	}
      jTableCertificates.setModel(tableEntries.getTableModel());    
      // Centers the dialog using the size that pack() gave it, e.g. a 1920x1080 screen and a
      // 560x360 dialog give the position (680, 360).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation(screenSize.width/2 - this.getWidth()/2,
                  screenSize.height/2 - this.getHeight()/2);
      
      loader.setVisible(false);
      // Blocks here until the Sign or Cancel handling hides the dialog.
      setVisible(true);}
    
    else if(osName.startsWith("Mac")){
      // Token stores on Mac and other systems need a password, so the loader is hidden before the
      // password prompt appears.
      loader.setVisible(false);
      System.out.println("entering to Mac");
      logData.append("entering to Mac \n");
      mac();
    }
    else{
      loader.setVisible(false);
      System.out.println("entering to linux");
      logData.append("entering to linux \n");
      linux();
      
    }}
  
   /**
    * Asks for the token password and opens a fresh MACStore with it. An init status of "" or
    * "fail" shows a token error and returns. A status containing "load failed" is treated as a
    * wrong password and calls mac() again from the start. Any other status fills the table and
    * shows the dialog modally. Cancel stores the log without showing the dialog, and OK with an
    * empty password shows a message and asks again.
    */
   public void mac(){
     keystoreEntry=null;
     macStore = new MACStore();
     PasswordDialog pwd=new PasswordDialog(this, "Enter password if token is inserted");
     pwd.setVisible(true);
     char[] pass=pwd.getPassword();
     // A null or empty password falls through to the later branches; a selected option other than
     // OK or CANCEL matches no branch, and the method then does nothing more.
     if(pwd.getSelectedOption().equalsIgnoreCase("OK") && pass!=null && pass.length!=0){  
     statuscheck=false;
     String initStatus = macStore.init(pass,logData);
     // The "" and "fail" checks come first, so those statuses never reach the "load failed" test.
     if (initStatus.equals("") || initStatus.equals("fail")) {
       System.out.println("MAC Store init failed");
       logData.append("MAC Store init failed\n");
      JOptionPane.showMessageDialog( this, "Unable to load the token.","Token Error",JOptionPane.ERROR_MESSAGE);
    return;
     }else if(initStatus.contains("load failed")){
       logData.append("wrong password entered\n");
       JOptionPane.showMessageDialog( this, "Wrong password. Please enter correct password.","Password Error",JOptionPane.ERROR_MESSAGE);
       System.out.println("again calling mac");
       logData.append("again calling mac \n");
       // The nested call runs the whole prompt again with a new store; the return stops this call
       // from filling the table as well.
       mac();
return;
    }
   System.out.println("reaching tableEntries");
   logData.append("reaching tableEntries\n");
     TableEntriesBean tableEntries = macStore.getTableEntries(websignerRequest.getCertificateDetails(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass(), logData);
     // Without table entries a single message row is shown, and the dialog still opens so the user
     // can cancel.
     if(tableEntries!=null){
     jTableCertificates.setModel(tableEntries.getTableModel());}
  else
      jTableCertificates.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from Token store"));
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation(screenSize.width/2 - this.getWidth()/2,screenSize.height/2 - this.getHeight()/2);
      setVisible(true);
    }
    else if(pwd.getSelectedOption().equalsIgnoreCase("CANCEL")){
      pwd.setVisible(false);
      statuscheck=true;
      websignerResponse.setLogData(logData);}
   else if(pwd.getSelectedOption().equalsIgnoreCase("OK") && pass.length==0){
            pwd.setVisible(false);
            statuscheck=true;
            JOptionPane.showMessageDialog( this, "Password cannot be empty, Kindly enter token password.");
            System.out.println("again calling mac");
            logData.append("again calling mac \n");
            mac();
        } 
     
   }
  
   /**
    * Same password, init and retry flow as mac(), but with a fresh LinuxStore and its own
    * messages; statuses of "" or "fail" end the flow, and "load failed" prompts again.
    */
   public void linux(){
   keystoreEntry=null;  
   linuxStore = new LinuxStore();
   PasswordDialog pwd=new PasswordDialog(this, "Enter password if token is inserted");
   pwd.setVisible(true);
   char[] pass=pwd.getPassword();
   if(pwd.getSelectedOption().equalsIgnoreCase("OK") && pass!=null && pass.length!=0){  
    statuscheck=false;  
    // The shared log buffer is passed in so the store's own steps appear in the response log.
    String initStatus = linuxStore.init(pass,logData);
    if (initStatus.equals("") || initStatus.equals("fail")) {
       System.out.println("Linux Store init failed");
       logData.append("Linux Store init failed\n");
      JOptionPane.showMessageDialog( this, "Unable to load the crypto token","Token Error",JOptionPane.ERROR_MESSAGE);
      return ;
     }else if(initStatus.contains("load failed")){
       logData.append("wrong password entered\n");
       JOptionPane.showMessageDialog( this, "Wrong password. Please enter correct password.","Password Error",JOptionPane.ERROR_MESSAGE);
       System.out.println("again calling linux");
       logData.append("again calling linux\n");
       linux();
return;
    }
   System.out.println("reaching tableEntries");
   logData.append("reaching tableEntries \n");
    TableEntriesBean tableEntries = linuxStore.getTableEntries(websignerRequest.getCertificateDetails(), websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), websignerRequest.getCertificateType(), websignerRequest.getCertificateClass(),logData);
    System.out.println("++websigner:After linuxStore.getTableEntries++");
    // A null result leaves a single error row in the table, and the dialog is still shown below.
    if(tableEntries!=null){
    System.out.println("++Inside jTableCertificates.setModel++");
    jTableCertificates.setModel(tableEntries.getTableModel());}
   else{
     System.out.println("++Could't get the certificate from Token store");
      jTableCertificates.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from Token store"));
   }        
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation(screenSize.width/2 - this.getWidth()/2,screenSize.height/2 - this.getHeight()/2);
      System.out.println("++Before:setVisible");
      setVisible(true);
     System.out.println("++After:setVisible");
     }
       
     else if(pwd.getSelectedOption().equalsIgnoreCase("CANCEL")){
       pwd.setVisible(false);
         statuscheck=true;
         websignerResponse.setLogData(logData);}
     else if(pwd.getSelectedOption().equalsIgnoreCase("OK") && pass.length==0){
         System.out.println("++Re-enter token password clause++");
         pwd.setVisible(false);
         statuscheck=true;
          JOptionPane.showMessageDialog( this, "Password cannot be empty, Kindly enter token password.");
          System.out.println("again calling linux");
          logData.append("again calling linux \n");
          linux();
      }    
      
   }
    
   
  /**
   * Only later reads see the new request, such as the table filters in a repeated mac() or linux()
   * prompt; the signing data, sign type and PAN copied in the constructor keep their old values.
   */
  public void setWebsignerRequest(WebsignerRequest websignerRequest) {
    this.websignerRequest = websignerRequest;
  }

  /**
   * logData still refers to the buffer taken from the constructor's response, and later setLogData
   * calls hand that buffer to whichever response is set here.
   */
  public void setWebsignerResponse(WebsignerResponse websignerResponse) {
    this.websignerResponse = websignerResponse;
  }
  
  
  /**
   * Creates the widgets, wires their listeners and lays them out with GroupLayout on the current
   * content pane. pack() at the end fixes the dialog size that the constructor's centering uses.
   */
  private void initComponents() {
    
    viewCertificate = new javax.swing.JButton();
    jButtonSign = new javax.swing.JButton();
    jButtonCancel = new javax.swing.JButton();
    jLabellg = new javax.swing.JLabel();
    jLabel3 = new javax.swing.JLabel();
    jScrollPane3 = new javax.swing.JScrollPane();
    jTableCertificates = new javax.swing.JTable();
    jPanel1 = new javax.swing.JPanel();
    jLabel1 = new javax.swing.JLabel();
    jLabel2 = new javax.swing.JLabel();
    jLabel5 = new javax.swing.JLabel();
    jLabel6 = new javax.swing.JLabel();
    jTextField1 = new javax.swing.JTextField();
    jLabel4 = new javax.swing.JLabel();

    // The window close button does nothing by itself; the listener below routes it to
    // formWindowClosing, which asks for confirmation first.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setTitle("GST Digital Signature Signer");
    setResizable(false);
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt) {
        formWindowClosing(evt);
      }
    });

    viewCertificate.setBackground(new java.awt.Color(44, 78, 134));
    viewCertificate.setFont(new java.awt.Font("Calibri", java.awt.Font.BOLD, 13));
    viewCertificate.setForeground(new java.awt.Color(255, 255, 255));
    viewCertificate.setText("View Certificate");
    viewCertificate.setToolTipText("View Certificate Details");
    viewCertificate.setContentAreaFilled(false);
    viewCertificate.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    viewCertificate.setFocusable(false);
    viewCertificate.setOpaque(true);
    // Each button listener forwards to its handler method below.
    viewCertificate.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        viewCertificateActionPerformed(evt);
      }
    });

    jButtonSign.setBackground(new java.awt.Color(44, 78, 134));
    jButtonSign.setFont(new java.awt.Font("Calibri", java.awt.Font.BOLD, 13));
    jButtonSign.setForeground(new java.awt.Color(255, 255, 255));
    jButtonSign.setText("Sign");
    jButtonSign.setToolTipText("Click here to enroll");
    jButtonSign.setContentAreaFilled(false);
    jButtonSign.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    jButtonSign.setFocusable(false);
    jButtonSign.setOpaque(true);
    jButtonSign.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonSignActionPerformed(evt);
      }
    });

    jButtonCancel.setBackground(new java.awt.Color(204, 204, 204));
    jButtonCancel.setFont(new java.awt.Font("Calibri", java.awt.Font.BOLD, 13));
    jButtonCancel.setForeground(new java.awt.Color(51, 51, 51));
    jButtonCancel.setText("Cancel");
    jButtonCancel.setToolTipText("Click here to exit");
    jButtonCancel.setContentAreaFilled(false);
    jButtonCancel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
    jButtonCancel.setFocusable(false);
    jButtonCancel.setOpaque(true);
    jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jButtonCancelActionPerformed(evt);
      }
    });

    jLabel3.setFont(new java.awt.Font("Calibri", java.awt.Font.BOLD, 12));
    jLabel3.setText("Select Certificate ");

    jTableCertificates.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 12));
    jTableCertificates.setFocusable(false);
    // Single selection makes getSelectedRow identify exactly one alias for the Sign and View
    // handlers.
    jTableCertificates.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    jTableCertificates.getTableHeader().setReorderingAllowed(false);
    // All three mouse events go to handler methods that do nothing.
    jTableCertificates.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        jTableCertificatesMouseClicked(evt);
      }

      public void mousePressed(java.awt.event.MouseEvent evt) {
        jTableCertificatesMousePressed(evt);
      }

      public void mouseReleased(java.awt.event.MouseEvent evt) {
        jTableCertificatesMouseReleased(evt);
      }
    });
    jScrollPane3.setViewportView(jTableCertificates);
    jTableCertificates.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    jTableCertificates.getAccessibleContext().setAccessibleParent(null);

    jPanel1.setBackground(new java.awt.Color(0, 0, 153));

    jLabel1.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
    jLabel1.setForeground(new java.awt.Color(255, 255, 255));
    jLabel1.setText("Goods and Services Tax");

    jLabel2.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
    jLabel2.setForeground(new java.awt.Color(255, 255, 255));
    jLabel2.setText("Digital Signature Signer");

    jLabel5.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/India_Emblem.png")));

    // Header band with the emblem and the two title labels; the gap between them stretches to fill
    // the width.
    org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .addContainerGap()
        .add(jLabel5)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(jLabel1)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(jLabel2)
        .addContainerGap())
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(jLabel5, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 69, Short.MAX_VALUE)
      .add(jPanel1Layout.createSequentialGroup()
        .add(19, 19, 19)
        .add(jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(jLabel1)
          .add(jLabel2))
        .addContainerGap(org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    jLabel6.setText("Content To Sign");

    jTextField1.setEditable(false);

    jLabel4.setFont(new java.awt.Font("Calibri", java.awt.Font.PLAIN, 8));
    jLabel4.setText("Powered by Acme Trust Services.");

    // Main layout: the header at full width, then the content field, the certificate table (104
    // pixels high) and the button row, with 20-pixel side margins.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(org.jdesktop.layout.GroupLayout.TRAILING, jPanel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .add(layout.createSequentialGroup()
        .add(20, 20, 20)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(layout.createSequentialGroup()
            .add(jLabel6)
            .add(0, 0, Short.MAX_VALUE))
          .add(layout.createSequentialGroup()
            .add(jTextField1)
            .add(30, 30, 30)
            .add(jLabellg))
          .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
              .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane3, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 518, Short.MAX_VALUE)
              .add(org.jdesktop.layout.GroupLayout.LEADING, layout.createSequentialGroup()
                .add(jLabel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 158, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, Short.MAX_VALUE))
              .add(layout.createSequentialGroup()
                .add(jButtonCancel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 95, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(viewCertificate)
                .add(49, 49, 49)
                .add(jButtonSign, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 74, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
              .add(layout.createSequentialGroup()
                .add(0, 0, Short.MAX_VALUE)
                .add(jLabel4)))
            .add(0, 30, 30))))
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
      .add(layout.createSequentialGroup()
        .add(jPanel1, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
        .add(jLabel6)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
          .add(layout.createSequentialGroup()
            .add(jLabellg)
            .add(219, 219, 219))
          .add(layout.createSequentialGroup()
            .add(jTextField1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 39, Short.MAX_VALUE)
            .add(18, 18, 18)
            .add(jLabel3)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(jScrollPane3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 104, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(20, 20, 20)
            .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
              .add(jButtonCancel)
              .add(viewCertificate, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
              .add(jButtonSign, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 23, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(6, 6, 6)
            .add(jLabel4))))
    );

    // Gives the three buttons the same height.
    layout.linkSize(new java.awt.Component[] {jButtonCancel, jButtonSign, viewCertificate}, org.jdesktop.layout.GroupLayout.VERTICAL);

    pack();
  }

  
  /**
   * Maps the selected row to an alias and KeystoreEntry in the active store, then reads the
   * certificate's names, dates, subject serial number and class. Signing runs only when the PAN
   * digest matches. A signature that is empty or fails verification marks the response "failed"
   * and hides the dialog. A passing signature is copied into the response with the certificate
   * details before the dialog is hidden. Returns that happen before the final checks leave the
   * dialog open so the user can pick again.
   */
  private void jButtonSignActionPerformed(java.awt.event.ActionEvent evt) {                                            
         String alias = null;
         // Local entry that hides the field of the same name; each click resolves it afresh.
         KeystoreEntry keystoreEntry=null;
           if(osName.startsWith("Windows")){            
                System.out.println("Windows Tab Selected");
                logData.append("Windows Tab Selected\n");
                // Returns -1 when nothing is selected; table rows are matched to the alias list by
                // position, so the table model must list certificates in the alias order.
                int selectedRow = jTableCertificates.getSelectedRow();

              // Rejects no selection and rows past the alias list, such as a message row shown
              // when loading failed.
              if (selectedRow >= windowsStore.getAliasesList().size() || selectedRow<0) {
              System.out.println("Please select a valid certificate");
              logData.append("Please select a valid certificate\n");
              JOptionPane.showMessageDialog( this, "Please select the certificate");
              return;
          }
               alias = windowsStore.getAliasesList().get(selectedRow);
               // The three stores take different arguments: null here, the alias alone for Mac,
               // and a null, the alias and this dialog for Linux.
               keystoreEntry = windowsStore.getKeyStoreEntry(alias, null);
          }
          
           else if(osName.startsWith("Mac")){
               System.out.println("Mac Tab Selected");
               logData.append("Mac Tab Selected\n");
              int selectedRow = jTableCertificates.getSelectedRow();

          if (selectedRow >= macStore.getAliasesList().size() || selectedRow<0) {
              System.out.println("Please select a valid certificate");
              logData.append("Please select a valid certificate\n");
              JOptionPane.showMessageDialog( this, "Please select the certificate");
              return;
          }
          alias = macStore.getAliasesList().get(selectedRow);
                 keystoreEntry = macStore.getKeyStoreEntry(alias);
               }
          else{
                System.out.println("Linux tab selected");
                logData.append("Linux Tab Selected\n");       
                int selectedRow = jTableCertificates.getSelectedRow();

          if (selectedRow >= linuxStore.getAliasesList().size() || selectedRow<0) {
              System.out.println("Please select a valid certificate");
              logData.append("Please select a valid certificate\n");
               JOptionPane.showMessageDialog( this, "Please select the certificate");
               return;
          }
                alias = linuxStore.getAliasesList().get(selectedRow);
                System.out.println("Alias:: "+alias);
                logData.append("Alias:: "+alias+"\n");
                // This dialog is passed as the parent, so the Linux store can show its own prompts
                // over it.
                keystoreEntry=linuxStore.getKeyStoreEntry(null, alias,this);
                 
              }
                // A null or not-ready entry ends the click with a message; the response is not
                // touched.
                if (keystoreEntry == null) {            
              JOptionPane.showMessageDialog( this, "Unable to get the Keystore");
              return;
          }
          if (!keystoreEntry.isReady()) {
              JOptionPane.showMessageDialog( this, "Unable to get the Keystore");
              return;
          }
         // These locals are copied into the response on success; certificateClass hides the field
         // of the same name.
         String commonName=null, serialNumber=null, expiryDate=null, 
                    issuedDate=null, issuerCommonName=null, certificateClass=null, signedDate=null,signVerify=null;
          
         String serialNo=null;
                
          // Gives dates as a two-digit day, a short month name in the default locale and a
          // four-digit year.
          SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                if (keystoreEntry != null && keystoreEntry.getCertificate() != null) {
                  try {
                      X509Certificate cert = keystoreEntry.getCertificate();                           
                      // Parses the subject DN text and takes the first CN value, or a fixed
                      // message when the DN has no CN.
                      X509Name subjectName = new X509Name(cert.getSubjectDN().getName());
                      commonName = (subjectName.getValues(X509Name.CN).size() > 0? subjectName.getValues(X509Name.CN).get(0).toString():"Could not be retrieved");
                      serialNumber = cert.getSerialNumber().toString();                    
                      issuedDate = sdf.format(cert.getNotBefore());
                      expiryDate = sdf.format(cert.getNotAfter());
                      System.out.println(issuedDate +"subjectName"+expiryDate);
                      X509Name issuerX509Name = new X509Name(cert.getIssuerDN().getName());
                      
                      // Null when the issuer DN has no CN.
                      issuerCommonName = (issuerX509Name.getValues(X509Name.CN).size() > 0? issuerX509Name.getValues(X509Name.CN).get(0).toString():null);
                                       
                    Principal principal = cert.getSubjectX500Principal();
                    X500Name name = new X500Name(principal.getName());
                    DerValue derValue = name.findMostSpecificAttribute(X500Name.SERIALNUMBER_OID);
                    serialNo = derValue.getAsString();  
                    
                    
                    // The extension value is DER inside an OCTET STRING, so it is decoded twice:
                    // first the outer octet string, then the sequence of policy entries inside it.
                    byte[] extvalue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                    if(extvalue!=null){
                    try {                
                 DEROctetString oct = (DEROctetString)(new ASN1InputStream(new ByteArrayInputStream(extvalue)).readObject());
                 ASN1Sequence seq = (ASN1Sequence)(new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject());
                // Only the first policy entry is read.
                int pos = 0;
                 if (seq.size() < pos+1)
                   System.out.println("NULL AGAIN");
                PolicyInformation pol = new PolicyInformation((ASN1Sequence)seq.getObjectAt(pos));
                String id = pol.getPolicyIdentifier().getId();
                System.out.println("Certificate Policy id::"+id);
                // the class is taken from the last digit of the policy id
                String tempChar=id.substring(id.length()-1, id.length());
                // For example, a policy id ending in "2" gives class "2"; a final digit other than
                // 1, 2 or 3 leaves the class null.
                if(tempChar.equals("1"))
                    certificateClass="1";
                if(tempChar.equals("2"))
                    certificateClass="2";
                if(tempChar.equals("3"))
                    certificateClass="3";
                    
                } catch (IOException e) {
                e.printStackTrace();
            }}
                    else{
                    
                    // Used only when the certificate has no policy extension. The class is
                    // inferred from text in the issuer common name, and an issuer matching none of
                    // the patterns counts as class 3. Class III is tested first, then Class II:
                    // "Class I" is part of both.
                    if(issuerCommonName.contains("Class 3") || issuerCommonName.contains("Class III"))
                    certificateClass="3";
            else if(issuerCommonName.contains("Class 2") || issuerCommonName.contains("Class II"))
                certificateClass="2";
            else if(issuerCommonName.contains("Class 1") || issuerCommonName.contains("Class I"))
                certificateClass="1";
            else
               certificateClass="3";
                    }
                
                System.out.println("certificateClass::"+certificateClass);
                logData.append("certificateClass::"+certificateClass+"\n");
                  }  catch (Exception e){ 
                      e.printStackTrace();
                  }
              }
             // Hex SHA-256 of the trimmed PAN, 64 characters long, computed only when a PAN was
             // given.
             String panHash = "";
              /*Verify PAN Here*/
          if(panNumberDSC != null){
            try {
                // The PAN is turned into bytes with the platform default charset before hashing.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                panHash=HexBin.encode(md.digest(panNumberDSC.trim().getBytes()));
                System.out.println("serial no:"+serialNo);
                System.out.println("pan hash:"+panHash);
                System.out.println("panNumberDSC:"+panNumberDSC);
                logData.append("serial no:"+serialNo+"\n");
                logData.append("pan hash:"+panHash+"\n");
                logData.append("panNumberDSC:"+panNumberDSC+"\n");
                // A certificate without the serialNumber attribute is turned away and the dialog
                // stays open.
                if(serialNo == null){
                  JOptionPane.showMessageDialog( this, "Selected certificate is not a PAN based certificate, Please select the valid certificate to sign.");
                  logData.append("Selected certificate is not a PAN based certificate, Please select the valid certificate to sign. \n" );
                    return;
                }
                // Both sides are trimmed and lowercased, so hex letter case does not matter; the
                // byte comparison and equalsIgnoreCase must both agree.
                if(MessageDigest.isEqual(serialNo.trim().toLowerCase().getBytes(), panHash.trim().toLowerCase().getBytes())&&serialNo.trim().equalsIgnoreCase(panHash.trim())){
                  // Sign type "1" builds the signature through PKCS7Generator_1's generator
                  // method.
                  if(signType.equals("1")){
                    PKCS7Generator_1 pKCS7Generator = new PKCS7Generator_1(alias,toBeSignedData,keystoreEntry);
                    pkcs7Base64Encoded = pKCS7Generator.generator(logData);
                    signedDate = getSignatureDetail(pkcs7Base64Encoded);
                    signVerify = signatureVerify(pkcs7Base64Encoded);
                  }if(signType.equals("3")){
                    
                  // Only the first two "##" parts are signed and joined back with "##": "A##B##C"
                  // gives "sigA##sigB". Input with fewer than two parts throws on tbsData[1],
                  // which the catch below logs.
                  if(toBeSignedData.contains("##")){
                      String signedData="";
                      String [] tbsData=toBeSignedData.split("##");
                      for(int i=0;i<2;i++){                       
                    // A new generator is built for each payload, with the same alias and entry.
                    PKCS7Generator pKCS7Generator = new PKCS7Generator(alias,tbsData[i],keystoreEntry);                     
                       if(i==0)
                       signedData=signedData+pKCS7Generator.calculateSignature(logData)+"##";                    
                       if(i==1)
                       signedData=signedData+pKCS7Generator.calculateSignature(logData);
                     }

                      pkcs7Base64Encoded = signedData;
                      String[] dateData= pkcs7Base64Encoded.split("##");
                     // The signing time comes from the first signature; both are checked, so a
                     // second payload that failed to sign fails the whole request.
                     signedDate = getSignatureDetail(dateData[0]);
                     signVerify = signatureVerify(dateData[0]);
                     if(signVerify.equals("success"))
                       signVerify = signatureVerify(dateData[1]);
                  }else{
                    // A single payload, with no "##", gives one signature.
                    PKCS7Generator pKCS7Generator = new PKCS7Generator(alias,toBeSignedData,keystoreEntry);
                    pkcs7Base64Encoded = pKCS7Generator.calculateSignature(logData);
                    signedDate = getSignatureDetail(pkcs7Base64Encoded);
                    signVerify = signatureVerify(pkcs7Base64Encoded);
                   }
                  
                  }}
                                  else{
                  // On a mismatch the response is left unchanged and the dialog stays open for
                  // another choice.
                  System.out.println("PAN HASH Doesn't match");
                  logData.append("The DSC you are trying to affix does not match with the selected PAN. \n" );
                  JOptionPane.showMessageDialog( this, "The DSC you are trying to affix does not match with the selected PAN.");
                  return;
                }
            }catch (Exception ex) {
                ex.printStackTrace();
                logData.append(ex+"\n" );
            }
          
          }
        
          
          /*Verify PAN Ended*/
          if(pkcs7Base64Encoded==null || pkcs7Base64Encoded.trim().length()==0){
               // No signature from this attempt: the response is marked "failed", the dialog is
               // hidden and the stored signature is reset.
               JOptionPane.showMessageDialog( this, "Signature Cancelled/Failed");
               logData.append("Signature Cancelled/Failed \n" );
               websignerResponse.setFinalaction("failed");
               this.setVisible(false);
              pkcs7Base64Encoded="";
               websignerResponse.setLogData(logData);
              return;
          }
          // Checked here, after the failure branch above has already called setFinalaction on the
          // response.
          if(websignerResponse==null){
                System.out.println("WebsignerRespnose is null");
                JOptionPane.showMessageDialog( this, "WebsignerRespnose is null");
                return;                
          }
          // "failure" comes from signatureVerify and ends the attempt the same way as an empty
          // signature.
          if(signVerify.equals("failure")){
                 JOptionPane.showMessageDialog( this, "Signature Verification Failed");
                 logData.append("Signature Verification Failed \n" );
                 websignerResponse.setFinalaction("failed");
                 this.setVisible(false);
                 pkcs7Base64Encoded="";
                 websignerResponse.setLogData(logData);
                 return;
           }else if(pkcs7Base64Encoded!=null){
                    System.out.println("Signature Length: "+pkcs7Base64Encoded.length());
                    logData.append("Signature Length: "+pkcs7Base64Encoded.length()+"\n" );
                    websignerResponse.setSignature(pkcs7Base64Encoded);
                    websignerResponse.setCommonName(commonName);
                    websignerResponse.setSerialNumber(serialNumber);
                    websignerResponse.setIssuerCommonName(issuerCommonName);
                    websignerResponse.setIssuedDate(issuedDate);
                    websignerResponse.setExpiryDate(expiryDate);
                    websignerResponse.setCertificateClass(certificateClass);
                    websignerResponse.setSignedDate(signedDate);
                    websignerResponse.setAlias(alias);                    
                    }
          // Hiding the dialog releases the blocked setVisible call in the constructor or in mac()
          // or linux().
          websignerResponse.setLogData(logData);
                    this.setVisible(false);
  }  
  
  /**
   * Decodes the Base64 PKCS#7 and reads the first signer's SigningTime authenticated attribute. It
   * returns the attribute's string form without its first and last characters. Any error inside
   * the body is logged and yields "" instead of an exception.
   */
  public String getSignatureDetail(String signedData)
  throws CertificateException, IOException, CMSException,
            NoSuchAlgorithmException, NoSuchProviderException {

        String date="";
        try {            
            byte []decdata=Base64.decodeBase64(signedData);
            PKCS7 pkcs=new PKCS7(decdata);
            pkcs.getCertificates();
       SignerInfo []signerInfos=pkcs.getSignerInfos();
             date=signerInfos[0].getAuthenticatedAttributes().getAttribute("SigningTime").toString();          
             
             date=date.substring(1, date.length()-1);
                 System.out.println("date "+date);
                 logData.append("date "+date+"\n" );
        } catch (Exception ex) {           
            System.out.println("error "+ex.getLocalizedMessage());
            logData.append(ex+"\n" );
        }
        return date;
       
  }
  
  public String signatureVerify(String signedData) throws CertificateException, IOException, CMSException,NoSuchAlgorithmException, NoSuchProviderException {
   // Runs three checks in order, and the first one that fails returns "failure". The data must
   // parse as a PKCS7 object, then as a CMSSignedData, and then the extractor must return at least
   // one certificate.
   byte []decData=Base64.decodeBase64(signedData);
   logData.append("check for if signature data is not of the format PKCS7\n" );
            try{
               new PKCS7(decData);
            }catch (Exception e1) {
              logData.append("signature data is not of the format PKCS7.\n");
              System.out.println("signature data is not of the format PKCS7");
            return "failure";
          }            
            logData.append("getting new CMSSignedData\n");
            try {
              new CMSSignedData(decData);
             } catch (Exception e1) {
                 e1.printStackTrace();
              logData.append("excepion while getting CMSSignedData\n");
              System.out.println("excepion while getting CMSSignedData");
          return "failure";
           }
       try{
        logData.append("Check for if Certificate having problem with Algorithm, Provider or Expiration\n" );
       // The "pkcs7" extractor is given the decoded bytes; an empty certificate array and any
       // exception count as failure.
       CertificateExtractor certificateExtractor = CertificateExtractorFactory.getInstance("pkcs7", null, decData);
         Certificate[] certificates = certificateExtractor.extract();
            if(certificates.length == 0){
            logData.append("Certificate having problem with Algorithm, Provider or Expiration\n" );
        System.out.println("Certificate having problem with Algorithm, Provider or Expiration");
      return "failure";
              }              
        }catch (Exception e) {
           logData.append("Certificate having problem with Algorithm, Provider or Expiration\n" );
      System.out.println("Certificate having problem with Algorithm, Provider or Expiration");
          return "failure";
       }
       logData.append("Signature verification completed successfully.\n");
    System.out.println("Signature verification completed successfully.");
    return "success";              
  }

  /**
   * Asks for confirmation; "No" leaves the dialog open. "Yes" marks the response "canceled",
   * stores the log and hides and disposes the dialog, which ends the blocking setVisible call.
   */
  private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
    int result = JOptionPane.showConfirmDialog(this, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if(result == JOptionPane.YES_OPTION){
    System.out.println("wsin resp-->"+websignerResponse);
    if(websignerResponse==null){
                System.out.println("WebsignerRespnose is null");
                return;                
          }
          else{
                 websignerResponse.setFinalaction("canceled");
                 logData.append("Signing canceled \n");
                 websignerResponse.setLogData(logData);
                 setVisible(false);
                 dispose();
          }
    }
  }
   
  /**
   * Accepts directories and names ending in .p12 or .pfx written all in lower or all in upper
   * case, so "a.P12" passes and "a.Pfx" does not.
   */
  private static class P12Filter extends FileFilter {
    @Override
    public boolean accept(File f) {


      return f.getName().endsWith(".p12") || f.getName().endsWith(".P12") || f.getName().endsWith(".pfx") || f.getName().endsWith(".PFX") || f.isDirectory();
    }

    @Override
    public String getDescription() {
      return "P12/PFX Files";
    }
  }

  
  /**
   * Maps the selected row to an alias in the same way as the Sign handler, fetches that
   * certificate from the active store and opens it in a CertViewer. A fetch error is only printed
   * and leaves the certificate null.
   */
  private void viewCertificateActionPerformed(java.awt.event.ActionEvent evt) {     
    String alias = null;
        Certificate certificate=null;
       if(osName.startsWith("Windows")){
         
                int selectedRow = jTableCertificates.getSelectedRow();

          if (selectedRow >= windowsStore.getAliasesList().size() || selectedRow<0) {
              System.out.println("Please select a certificate");
              JOptionPane.showMessageDialog( this, "Please select the certificate");
              return;
          }
                alias = windowsStore.getAliasesList().get(selectedRow);
                try {
                  certificate = windowsStore.getCertificate(alias);
                  System.out.println("Alias:: "+alias);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
           else if(osName.startsWith("Mac")){
              int selectedRow = jTableCertificates.getSelectedRow();

          if (selectedRow >= macStore.getAliasesList().size() || selectedRow<0) {
              System.out.println("Please select a certificate");
              JOptionPane.showMessageDialog( this, "Please select the certificate");
              return;
          }
                alias = macStore.getAliasesList().get(selectedRow);
                try {
                  certificate = macStore.getCertificate(alias);
                } catch (Exception e) {
    System.out.println(e.getLocalizedMessage());
                }
          }
           else{
                int selectedRow = jTableCertificates.getSelectedRow();

          if (selectedRow >= linuxStore.getAliasesList().size() || selectedRow<0) {
              System.out.println("Please select a certificate");
              JOptionPane.showMessageDialog( this, "Please select the certificate");
              return;
          }
                alias = linuxStore.getAliasesList().get(selectedRow);
                try {
                  certificate = linuxStore.getCertificate(alias);
                } catch (Exception e) {
                  e.printStackTrace();
                }
          }  
    
    // A certificate that could not be read makes the button do nothing, without any message. The
    // viewer is only hidden on close, and the field certViewer holds the latest one.
    try {
        if (certificate == null) {
            
            return;
        }
          // The cast expects an X.509 certificate; any other type throws, and the catch below
          // prints the error.
          X509Certificate x509Certificate = (X509Certificate) certificate;
          // The viewer is created with no owner window.
          certViewer = new CertViewer(null, x509Certificate);          
        certViewer.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        certViewer.setVisible(false);
                }
            });
        certViewer.setVisible(true);
        }
     catch (Exception ex) {
      System.out.println(ex.getLocalizedMessage());
    }
  }
  
  /**
   * Does nothing; the table's mouse listener calls it on release.
   */
  private void jTableCertificatesMouseReleased(java.awt.event.MouseEvent evt) {
	   
	}

  private void jTableCertificatesMousePressed(java.awt.event.MouseEvent evt) {
	   
	}

  private void jTableCertificatesMouseClicked(java.awt.event.MouseEvent evt) {
           
	}
  
           
  /**
   * Reached because the default close operation does nothing, and it handles the outcome exactly
   * like the Cancel button.
   */
  private void formWindowClosing(java.awt.event.WindowEvent evt) {
    
    int result = JOptionPane.showConfirmDialog(this, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    if(result == JOptionPane.YES_OPTION){
    System.out.println("wsin resp-->"+websignerResponse);
    if(websignerResponse==null){
                System.out.println("WebsignerRespnose is null");
                return;                
          }
          else{
                 websignerResponse.setFinalaction("canceled");
                 logData.append("Signing canceled \n");
                 websignerResponse.setLogData(logData);
                 setVisible(false);
                 dispose();
          }
    }
  }

  /**
   * Starts the dialog on the event thread for a standalone run, with the text of a local file as
   * the data to sign. If the file cannot be read, the data stays "". The response gets a fresh log
   * buffer because the constructor reads it at once.
   */
  public static void main(String args[]) {
    java.awt.EventQueue.invokeLater(new Runnable() {
        @Override
      public void run() {                
        String data="";
                try{                    
                    FileInputStream fis = new FileInputStream(new File("E:/100KB.txt"));
                     // The buffer size comes from available(), and a single read call fills it.
                     byte [] content=new byte[fis.available()];
                     fis.read(content);
                     fis.close();
                     data=new String(content);
                } catch(Exception ex){
                   ex.printStackTrace();
                }        
        WebsignerResponse response = new WebsignerResponse(null);
        response.setLogData(new StringBuffer());
        // Because the dialog is modal, the constructor returns only after it is hidden, and
        // setVisible(true) then runs on the dialog again.
        new Websigner(new WebsignerRequest( data),response,new PKCS7Loader()).setVisible(true);
      }
    });
  }
          
  
            
  // Variables declaration
  private javax.swing.JButton jButtonCancel;
  private javax.swing.JButton jButtonSign;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel2;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JLabel jLabel5;
  private javax.swing.JLabel jLabel6;
  private javax.swing.JLabel jLabellg;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JScrollPane jScrollPane3;
  /**
   * Rows of this table are matched by position to the alias list of the active store.
   */
  private javax.swing.JTable jTableCertificates;
  private javax.swing.JTextField jTextField1;
  private javax.swing.JButton viewCertificate;
}
