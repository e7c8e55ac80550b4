/*
 * A button of a choice, parsed from a button element. A button with requires-platformclass becomes
 * a stub that is never displayed and has no actions. Otherwise, pressing it jumps to the choice
 * named by choise; with no such attribute, it runs its own action elements in order.
 */
package com.solmevo.smartchoice;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Button extends ActiveWizardElement {
	
	public static final int ALIGN_NONE	= 0;
	public static final int ALIGN_LEFT	= 1;
	public static final int ALIGN_RIGHT	= 2;
	
	private boolean stub = false;
	
	private final Choice parent;
	private final ArrayList<Action> actionList = new ArrayList<Action>();
	private String destinationChoiceName;
	private String requirements;
	public int align;
	
	public Button(Node n, Choice parent) {
		this.parent = parent;
		Element e = (Element)n;
		if (e.hasAttribute("requires-platformclass")) {
			stub = true;
		} else	{
			if(e.hasAttribute("requires"))
				requirements = e.getAttribute("requires");
			if(e.hasAttribute("choise"))
				destinationChoiceName = e.getAttribute("choise");
			// Any align value other than left, including an empty one, means right; no attribute
			// means none.
			if (e.hasAttribute("align")) {
				if ("left".equals(e.getAttribute("align")))
					align = ALIGN_LEFT;
				else
					align = ALIGN_RIGHT;
			} else {
				align = ALIGN_NONE;
			}
			//Messages
			localizator = new Localizator(n);
			// getElementsByTagName finds every descendant action, not only direct children. The
			// actions get the enclosing choice, so they read its smart choice's variables.
			NodeList actionNodeList = e.getElementsByTagName("action");
			for(int actionIndex=0; actionIndex < actionNodeList.getLength(); actionIndex++) {
				Action a = ActionFactory.createAction(actionNodeList.item(actionIndex), parent);
				if(a != null) {
					actionList.add(a);
				}
			}
		}
	}
	
	
	private boolean meetsRequirements(HashMap<String,String> variables) {
		return requirements == null ? true : DSLUtils.meetsRequirements(requirements, variables);
	}
	
	public boolean needToBeDisplayed() {
		return !stub && meetsRequirements(parent.parent.variables);
	}
	
	public String getLocalizedMessage() {
		return localizator.getElement("message", parent.parent.variables);
	}
	
	public void runInWizard(Wizard context) {
		// The button's let and set variables are applied first, so the requirements of its actions
		// and of the target choice see them.
		defineVariables(parent.parent);
		if(destinationChoiceName == null) {
			boolean stop = false;
			// Actions run in document order. A stopping action ends the list only when its
			// requirements were met and it ran.
			for(int actIndex=0; actIndex < actionList.size() && !stop; actIndex++) {
				Action ca = actionList.get(actIndex);
				if(ca.meetsRequirements(parent.parent.variables)) {
					ca.runInWizard(context);
					stop = ca.stopAfterExecution();
				}
			}
		} else {
			parent.parent.getChoiceByName(destinationChoiceName).runInWizard(context);
		}
	}


	public boolean needActivity() {
		return true;
	}

}
