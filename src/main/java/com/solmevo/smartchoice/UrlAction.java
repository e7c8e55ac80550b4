/*
 * Opens a URL from the "url" attribute with an ACTION_VIEW intent, after filling in %name%
 * placeholders from the SmartChoice variables.
 */
package com.solmevo.smartchoice;

import android.content.Intent;
import android.net.Uri;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UrlAction extends Action
{

    private String url;

    public UrlAction(Node node, Choice choice)
    {
        super(node, choice);
        Element e = (Element) node;
        url = e.getAttribute("url");
    }

    @Override
    public void runInWizard(Wizard wizard)
    {
        String res = url;
        for (String varname : choice.parent.variables.keySet()){
            res = res.replace("%"+varname+"%", choice.parent.variables.get(varname));
        }
        // Leftover lowercase placeholders are dropped before parsing, so "?id=%uid%" with no uid
        // variable becomes "?id=".
        res = res.replaceAll("%[a-z-]*%","").replace("\\r", "\n");
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(res));
        wizard.startActivity(viewIntent);
    }
}
