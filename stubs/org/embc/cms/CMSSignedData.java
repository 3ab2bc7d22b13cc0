/*
 * Stand-in for org.embc.cms.CMSSignedData, outside code that no registry serves: the result of
 * customgenerate, Bouncy Castle's CMSSignedData under this name.
 */
package org.embc.cms;

import org.bouncycastle.asn1.cms.ContentInfo;

public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

    public CMSSignedData(ContentInfo contentInfo) {
        super(contentInfo);
    }
}
