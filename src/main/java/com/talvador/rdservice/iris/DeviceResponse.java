/*
 * Simple XML mapping for a TalvadorResponse element with code, dynamic code, signed device public
 * key, UUID, days, idhash, MI, DPID, ret, Info, Cmode and three thumbprint children. Every child
 * is marked optional, so a missing element leaves its field null instead of failing the parse.
 * ret, info, cmode and the thumbprints have no getters, so other code can reach them only through
 * package access.
 */
package com.talvador.rdservice.iris;

import org.simpleframework.xml.Element;

@Element(name = "TalvadorResponse")
public class DeviceResponse {

    @Element(name = "Code", required = false)
    String code;

    @Element(name = "DynamicCode", required = false)
    String dynamicCode;

    @Element(name = "SignedDevicePublicKey", required = false)
    String signedDevicePublicKey;

    @Element(name = "UUID", required = false)
    String uuid;

    @Element(name = "Days", required = false)
    String days;

    @Element(name = "idhash", required = false)
    String idHash;

    @Element(name = "MI", required = false)
    String mi;

    @Element(name = "DPID", required = false)
    String dpid;

    @Element(name = "ret", required = false)
    String ret;

    @Element(name = "Info", required = false)
    String info;

    @Element(name = "Cmode", required = false)
    String cmode;

    @Element(name = "ProdThumprint", required = false)
    String prodThumprint;

    @Element(name = "PreThumprint", required = false)
    String preThumprint;

    @Element(name = "StageThumprint", required = false)
    String stageThumprint;

    public String getMi() {
        return mi;
    }

    public String getDpid() {
        return dpid;
    }

    public String getCode() {
        return code;
    }

    public String getDynamicCode() {
        return dynamicCode;
    }

    public String getSignedDevicePublicKey() {
        return signedDevicePublicKey;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDays() {
        return days;
    }

    public String getIdHash() {
        return idHash;
    }
}
