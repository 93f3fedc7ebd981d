/*
 * Base SAX handler whose subclasses read attributes with a default value. Strings are trimmed. The
 * numeric readers pass the default through as text and then parse it, so a missing or unparsable
 * attribute both yield the default.
 */
package com.weltevio.bustracker.parse;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML parse handler base class
 */
public class BaseXmlHandler extends DefaultHandler {

    /**
     * Any exception from the lookup is swallowed and the default is returned as given, untrimmed.
     */
    protected String getStringAttr(Attributes attributes, String name, String defVal) {
        try {
            String value = attributes.getValue(name);
            if (value != null)
                defVal = value.trim();
        } catch (Exception e) {
            // ignore
        }
        return defVal;
    }

    protected int getIntAttr(Attributes attrs, String attrName, int defVal) {
        // Example: " 12 " is trimmed to "12" and parsed to 12, while "abc" fails to parse and
        // leaves defVal.
        String value = getStringAttr(attrs, attrName, Integer.toString(defVal));
        try {
            defVal = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        return defVal;
    }

    protected double getDoubleAttr(Attributes attrs, String attrName, double defVal) {
        String value = getStringAttr(attrs, attrName, Double.toString(defVal));
        try {
            defVal = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        return defVal;
    }
}
