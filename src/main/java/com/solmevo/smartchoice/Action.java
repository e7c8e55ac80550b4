/*
 * Base for actions parsed from an action element of a choice: it reads the type and the optional
 * requires expression and builds a localizator for the action's text.
 */
package com.solmevo.smartchoice;

import com.evnezo.crashreporter.MemLog;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Action extends ActiveWizardElement{
	public final String type;
	protected String requirements;
	protected final Choice choice;
	public Action(Node n, Choice choice) {
		Element e = (Element)n;
		
		type = e.getAttribute("type");
		
		MemLog.d("ctv", "Smartchoice " + choice.parent.pkg + " choice " + choice.name + " action " + type);
		
		if(e.hasAttribute("requires"))
			requirements = e.getAttribute("requires");

		localizator = new Localizator(n);
		this.choice = choice;
	}
	/**
	 * An action with no requires attribute always qualifies; otherwise DSLUtils evaluates the
	 * expression against the current variables.
	 */
	public boolean meetsRequirements(HashMap<String,String> variables) {
		return requirements == null ? true : DSLUtils.meetsRequirements(requirements, variables);
	}
	public String getLocalizedMessage() {
		return localizator.getElement("message", choice.parent.variables);
	}
	/**
	 * Defaults for subclasses: later actions keep running, and an activity is needed.
	 */
	public boolean stopAfterExecution() {
		return false;
	}
	public boolean needActivity() {
		return true;
	}
}
