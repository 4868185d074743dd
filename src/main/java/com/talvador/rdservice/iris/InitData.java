/*
 * Simple XML mapping for a TalvadorInit element whose Code, info and Certificate children are all
 * optional; only the certificate has a getter.
 */
package com.talvador.rdservice.iris;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.Element;

@Element(name = "TalvadorInit")
@Default
public class InitData {

    @Element(name = "Code", required = false)
    String code;

    @Element(name = "info", required = false)
    String info;

    @Element(name = "Certificate", required = false)
    String certificate;

    public String getCertificate() {
        return certificate;
    }
}
