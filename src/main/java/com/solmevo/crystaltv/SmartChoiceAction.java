/*
 * Action built from an XML element that opens the Wizard screen, passing the element's package
 * attribute as the smartChoiceId extra.
 */
package com.solmevo.crystaltv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solmevo.smartchoice.Wizard;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SmartChoiceAction extends AbstractAction {

	private String smartChoicePackage;

	@Override
	public void performInActivity(Activity activity) {
		Intent intent = new Intent(activity.getApplication(), Wizard.class);
		intent.putExtra("smartChoiceId", smartChoicePackage);
		activity.startActivityForResult(intent, 0);
	}

	@Override
	public void constructFromNode(Context context, Node node) {
		// The node must be an Element; absent attributes come back as empty strings.
		Element e = (Element) node;
		type = e.getAttribute("id");
		smartChoicePackage = e.getAttribute("package");
	}
}
