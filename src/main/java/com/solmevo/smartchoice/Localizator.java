/*
 * Builds per-language string tables from one XML element and resolves strings from them with
 * variable substitution. Each attribute of the element becomes a string under the "us" language,
 * and each direct "message" child supplies values for the same attribute names under the language
 * in its "langid" attribute. getElement picks the table for the requested or device language,
 * falls back to "us", then fills in %name% placeholders.
 */
package com.solmevo.smartchoice;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Localizator
{

    public static final String LANGUAGE_DEFAULT = "us";

    /**
     * Maps a language code to a map from attribute name to text.
     */
    protected final HashMap<String, HashMap<String, String>> strings = new HashMap<String, HashMap<String, String>>();

    public Localizator(Node node)
    {
        Element e = (Element) node;
        NamedNodeMap attributes = e.getAttributes();
        // For every attribute name, all message children are scanned again, so a message lacking
        // that attribute stores an empty string under it, as DOM getAttribute returns "" for a
        // missing attribute.
        for (int attIndex = 0; attIndex < attributes.getLength(); attIndex++)
        {
            String attName = attributes.item(attIndex).getNodeName();
            if (strings.containsKey(LANGUAGE_DEFAULT))
                strings.get(LANGUAGE_DEFAULT).put(attName, e.getAttribute(attName));
            else
            {
                HashMap<String, String> dict = new HashMap<String, String>();
                dict.put(attName, e.getAttribute(attName));
                strings.put(LANGUAGE_DEFAULT, dict);
            }

            NodeList localizations = e.getElementsByTagName("message");
            for (int locIndex = 0; locIndex < localizations.getLength(); locIndex++)
            {
                // getElementsByTagName also returns deeper descendants; this parent check keeps
                // only the direct children of this element.
                if (localizations.item(locIndex).getParentNode() == node)
                {
                    Element localization = (Element) localizations.item(locIndex);
                    String attValue = localization.getAttribute(attName);
                    if (strings.containsKey(localization.getAttribute("langid")))
                        strings.get(localization.getAttribute("langid")).put(attName, attValue);
                    else
                    {
                        HashMap<String, String> dict = new HashMap<String, String>();
                        dict.put(attName, attValue);
                        strings.put(localization.getAttribute("langid"), dict);
                    }
                }
            }
        }
    }

    public String getElement(String name, HashMap<String, String> variables,
            String language)
    {
        String res = null;
        final String languageCode;
        if (language == null)
            languageCode = Locale.getDefault().getLanguage();
        else
            languageCode = language;
        // An empty code yields null. A code with no table falls back to "us", but a code whose
        // table lacks this name yields null rather than falling back.
        if (languageCode.length() != 0 && strings.containsKey(languageCode))
            res = strings.get(languageCode).get(name);
        else if (languageCode.length() != 0 && strings.containsKey(LANGUAGE_DEFAULT))
            res = strings.get(LANGUAGE_DEFAULT).get(name);
        // With variables {price=5}, "Pay %price% now %x%" becomes "Pay 5 now %x%", and the cleanup
        // below then removes "%x%".
        if (variables != null && res != null){
            for (String varname : variables.keySet()){
                res = res.replace("%"+varname+"%", variables.get(varname));
            }
        }
        if (res != null){
        	// Drops any leftover placeholder made of lowercase letters and hyphens, and turns each
        	// literal backslash-r pair into a newline.
        	res = res.replaceAll("%[a-z-]*%","").replace("\\r", "\n");
        }
        return res;
    }

    public String getDefaultElement(String name, HashMap<String, String> variables)
    {
        return this.getElement(name, variables, LANGUAGE_DEFAULT);
    }

    public String getElement(String name, HashMap<String, String> variables)
    {
        return this.getElement(name, variables, null);
    }

}
