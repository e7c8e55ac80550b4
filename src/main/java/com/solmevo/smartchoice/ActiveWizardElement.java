/*
 * Common base for the choices, buttons and actions the wizard runs; it holds their localizator and
 * applies the variables they define.
 */
package com.solmevo.smartchoice;

public abstract class ActiveWizardElement implements Localized {

	abstract void runInWizard(Wizard context);
	
	protected Localizator localizator;
	protected void defineVariables(SmartChoice smartChoice) {
		defineForAttribute("let", smartChoice, false);
		defineForAttribute("set", smartChoice, true);
	}
	
	/**
	 * The default-language value is parsed first and the localized one last. set passes persistent
	 * as true and let passes false.
	 */
	private void defineForAttribute(String name, SmartChoice smartChoice, boolean persistent) {
		String varStr = localizator.getDefaultElement(name, smartChoice.variables);
		smartChoice.parseVariables(varStr, persistent);
		varStr = localizator.getElement(name, smartChoice.variables);
		smartChoice.parseVariables(varStr, persistent);
	}

	public abstract boolean needActivity();
}
