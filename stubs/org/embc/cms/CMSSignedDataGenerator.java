/*
 * Stand-in for org.embc.cms.CMSSignedDataGenerator, outside code that no registry serves: Bouncy
 * Castle's CMSSignedDataGenerator plus customgenerate, which signs raw bytes. Bouncy Castle does
 * the signing.
 */
package org.embc.cms;

import org.bouncycastle.cms.CMSProcessableByteArray;

public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {

    /**
     * Signs content with the signers added before, their signatures made by the named provider.
     * The content is carried inside the result unless detached is true.
     */
    public CMSSignedData customgenerate(byte[] content, boolean detached, String providerName) throws Exception {
        return new CMSSignedData(generate(new CMSProcessableByteArray(content), !detached, providerName).getContentInfo());
    }
}
