/*
 * Maps the type attribute of an action element, ignoring case, to its Action subclass.
 */
package com.solmevo.smartchoice;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActionFactory {
	
	final static Action createAction(Node n, Choice choice) {
		
		Action a = null;
		Element e = (Element)n;
		
		// Types are compared one by one, so type="GOTO" builds a GotoAction. An unknown or missing
		// type returns null, and callers then skip that element.
		if(e.hasAttribute("type")) {
			if (e.getAttribute("type").equalsIgnoreCase("nop")) {
				a = new EmptyAction(n, choice);
			}
			if (e.getAttribute("type").equalsIgnoreCase("goto")) {
				a = new GotoAction(n, choice);
			}
			if (e.getAttribute("type").equalsIgnoreCase("sms-auto")) {
				a = new SmsAction(n, choice);
			}
			if (e.getAttribute("type").equalsIgnoreCase("visit-url")) {
				a = new UrlAction(n, choice);
			}
			if (e.getAttribute("type").equalsIgnoreCase("enter-code")) {
				a = new CodeAction(n, choice);
			}
			if (e.getAttribute("type").equalsIgnoreCase("in-app-billing")) {
				a = new BillingAction(n, choice);
			}
		}
		
		return a;
	}

}
