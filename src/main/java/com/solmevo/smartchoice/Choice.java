/*
 * One step of the wizard, parsed from a choice element: a message, buttons and actions.
 * runInWizard makes it the current choice and applies its variables. It then shows its message and
 * the buttons whose requirements hold, and runs its actions in order. needActivity does the same
 * variable setup and asks the actions whether any of them needs an activity.
 */
package com.solmevo.smartchoice;

import com.evnezo.crashreporter.MemLog;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Choice extends ActiveWizardElement{
	
	private final ArrayList<Action> actionList = new ArrayList<Action>();
	private final ArrayList<Button> buttonList = new ArrayList<Button>();
	public final String name;
	public final SmartChoice parent;
	
	public Choice(String name, SmartChoice parent) {
		this.name = name;
		this.parent = parent;
	}
	
	public Choice(Node n, SmartChoice parent) {
		this.parent = parent;
		Element e = (Element)n;

		name = e.getAttribute("name");
		MemLog.d("ctv", "Smartchoice " + parent.pkg + " choice " + name);
		
		NodeList actionNodeList = e.getElementsByTagName("action");
		for(int actionIndex=0; actionIndex < actionNodeList.getLength(); actionIndex++) {
			// Only direct children are kept, because getElementsByTagName also returns actions
			// nested in buttons, and those buttons build their own.
			if(actionNodeList.item(actionIndex).getParentNode() != n)
				continue;
			Action a = ActionFactory.createAction(actionNodeList.item(actionIndex), this);
			if(a != null) {
				actionList.add(a);
			}
		}
		NodeList buttonNodes = e.getElementsByTagName("button");
		// Buttons are not filtered by parent, so buttons at any depth under the choice are
		// included.
		for(int buttonIndex = 0; buttonIndex < buttonNodes.getLength(); buttonIndex++) {
			Button button = new Button(buttonNodes.item(buttonIndex), this);
			buttonList.add(button);
		}
		// Initialize Localization
		localizator = new Localizator(n);
	}

	public String getLocalizedMessage() {
		return localizator.getElement("message", this.parent.variables);
	}
	
	public void runInWizard(Wizard context) {
		this.parent.setCurrentChoice(this);
		defineVariables(this.parent);
		context.setMessage(getLocalizedMessage());
		context.removeButons();
		// Buttons are filtered on every run, since variables set earlier can change which
		// requirements hold.
		ArrayList<Button> filteredButtons = new ArrayList<Button>();
		for (Button b : buttonList) {
			if (b.needToBeDisplayed()) {
				filteredButtons.add(b);
			}
		}
		context.addButtons(filteredButtons);
		for(int actIndex=0; actIndex < actionList.size(); actIndex++) {
			Action ca = actionList.get(actIndex);
			if(ca.meetsRequirements(this.parent.variables)) {
				MemLog.d("ctv", ca.requirements + " + " + this.parent.variables.toString());
				
				MemLog.d("ctv", "Choice " + name + " -> action " + ca.toString());
				ca.runInWizard(context);
			} else {
				MemLog.d("ctv", ca.requirements + " - " + this.parent.variables.toString());
				MemLog.d("ctv", "Choice " + name + " -> action " + ca.toString());
			}
			// Requirements are checked again after the action has run. An action that changed the
			// variables is therefore judged by the new values when deciding whether to stop.
			if(ca.meetsRequirements(this.parent.variables) && ca.stopAfterExecution())
				break;
		}
	}

	public boolean needActivity() {
		boolean res = true;
		// Like runInWizard, this sets the current choice and applies variables, so asking has side
		// effects.
		this.parent.setCurrentChoice(this);
		defineVariables(this.parent);
		// The result starts as true, so an activity is needed when no action qualifies. The first
		// qualifying action that needs one ends the loop with true; otherwise the last qualifying
		// answer is returned.
		for(int actIndex=0; actIndex < actionList.size(); actIndex++) {
			Action ca = actionList.get(actIndex);
			if(ca.meetsRequirements(this.parent.variables)) {

				MemLog.d("ctv", "Choice " + name + " -> action " + ca.toString());
				res = ca.needActivity();
				if (res) { // Activity really needed
					break;
				}
			}
			if(ca.meetsRequirements(this.parent.variables) && ca.stopAfterExecution())
				break;
		}
		return res;
	}
}
