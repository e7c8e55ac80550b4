/*
 * Action that only applies its let and set variables. It shows nothing, so it never needs an
 * activity.
 */
package com.solmevo.smartchoice;

import org.w3c.dom.Node;

public class EmptyAction extends Action {

	public EmptyAction(Node n, Choice choice) {
		super(n, choice);
	}

	@Override
	public void runInWizard(Wizard context) {
		defineVariables(choice.parent);
	}

	@Override
	public String toString() {
		// Joins the default and localized let strings; Choice writes this text to its debug log.
		return type + "->" + localizator.getDefaultElement("let", choice.parent.variables) + " " + localizator.getElement("let", choice.parent.variables);
	}

	public boolean needActivity() {
		defineVariables(choice.parent);
		return false;
	}
}
