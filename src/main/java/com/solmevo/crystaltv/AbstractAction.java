/*
 * Base for actions that subclasses build from an XML node and then run against an activity,
 * exposing a type and a localized message.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Node;

public abstract class AbstractAction {
    protected String type; 
    protected final HashMap<String,HashMap<String, String>> strings = new HashMap<String, HashMap<String, String>>();

    public abstract void constructFromNode(Context con, Node root);

    public abstract void performInActivity(Activity a);

    public String getType() {
        return type;
    }
    
    public String getMessage() {
        String language = Locale.getDefault().getLanguage();
        String res;
        // Uses the strings stored under the default locale's language when present, else the "us"
        // entry; each inner map is read by its "message" key.
        if (language.length() != 0 && strings.containsKey(language)) 
            res = strings.get(language).get("message");
        else res = strings.get("us").get("message");
        return res;
    }
}
