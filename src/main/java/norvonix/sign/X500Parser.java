package norvonix.sign;

import java.util.List;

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
            // RFC 2253 lists the most specific attribute first, so the first CN of that string wins.
            // getRdns() lists the RDNs from the right, so it is walked from its end.
            List<Rdn> rdns = new LdapName(principal.getName(X500Principal.RFC2253)).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = rdns.get(i);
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
