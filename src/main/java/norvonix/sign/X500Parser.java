package norvonix.sign;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads attribute values out of an X.500 name.
 */
public class X500Parser {

    private final X500Principal principal;

    public X500Parser(X500Principal principal) {
        this.principal = principal;
    }

    /**
     * The CN value of the name, or an empty string when it has none.
     */
    public String getCN() {
        try {
            // RFC 2253 lists the most specific attribute first, so the first CN found wins.
            for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253)).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            e.printStackTrace();
        }
        return "";
    }
}
