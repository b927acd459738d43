/*
 * Reads a login response as XML and fills an EBayProfile with the id, email and token of the
 * user-login entry. Each value is fetched with a namespace-prefixed XPath through the inherited
 * getStringValue.
 */
package com.ebay.kijiji.parser.profile;

import android.content.Context;

import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.parser.xml.EBayXMLParser;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * @implNote To parse login response from the platform
 */
public class EBayProfileXMLParser extends EBayXMLParser {

    public EBayProfileXMLParser(Context context) {
        super(context);
    }

    /**
     * parse must run first because each lookup evaluates against its root element; other profile
     * fields stay as a new EBayProfile sets them.
     */
    public EBayProfile parseProfile(final InputStream stream, final String result ) throws EBayResponseException, IOException {
        final Element documentElement = parse(stream, result);

        EBayProfile profile = new EBayProfile();

        profile.setId(getStringValue("/user:user-logins/user:user-login/user:id", documentElement));
        profile.setEmail(getStringValue("/user:user-logins/user:user-login/user:email", documentElement));
        profile.setToken(getStringValue("/user:user-logins/user:user-login/user:token", documentElement));

        return profile;
    }
}
