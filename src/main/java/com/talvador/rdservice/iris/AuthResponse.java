/*
 * Simple XML mapping for a TalvadorResp element with RESPONSE, TS, HMAC, Ver and Ret children.
 * None is marked optional, so every child must be present to parse.
 */
package com.talvador.rdservice.iris;

import org.simpleframework.xml.Element;

@Element(name = "TalvadorResp")
public class AuthResponse {

    @Element(name = "RESPONSE")
    String response;

    @Element(name = "TS")
    String timestamp;

    @Element(name = "HMAC")
    String hmac;

    @Element(name = "Ver")
    String version;

    @Element(name = "Ret")
    String ret;

    public String getResponse() {
        return response;
    }

    public String getRet() {
        return ret;
    }
}
