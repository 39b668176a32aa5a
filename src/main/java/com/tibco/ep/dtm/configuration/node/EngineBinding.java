/*
 * Binds an engine to a fragment identifier, which is mandatory, with an empty configuration list
 * by default; toString prints only that list's length.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class EngineBinding extends Configuration
{
    @Mandatory
    String fragmentIdentifier;
    String[] configuration = new String[0];

    @Override
    public String toString()
    {
        return "EngineBinding [fragmentIdentifier=" + fragmentIdentifier + "configuration count=" + configuration.length + "]";
    }
}
