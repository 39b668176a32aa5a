package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Represents the properties of one web service binding.
 */
final class WebServiceBinding extends Configuration {

    /**
     * The authentication realm name to use for the web service binding.
     */
    public String authenticationRealmName;

    /**
     * Gets a String representation of this configuration.
     *
     * @return a String representation of this configuration.
     */
    @Override
    public String toString() {
        // The realm name has no default, so an unset value prints as null.
        return "WebServiceBinding [authenticationRealmName=" + authenticationRealmName + "]";
    }
}
