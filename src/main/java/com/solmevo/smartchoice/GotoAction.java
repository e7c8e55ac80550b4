/*
 * Jumps to another choice of the same SmartChoice, named by the "choise" attribute. Running and
 * the needActivity check both delegate to that choice, and stopAfterExecution returns true for
 * every jump.
 */
package com.solmevo.smartchoice;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GotoAction extends Action
{
    private final String destinationChoiceName;

    public GotoAction(Node node, Choice choice)
    {
        super(node, choice);
        Element e = (Element)node;
        destinationChoiceName = e.getAttribute("choise");
    }

    @Override
    public void runInWizard(Wizard wizard)
    {
        // The target is looked up by name on each run, case-insensitively, so it may appear
        // anywhere in the document.
        choice.parent.getChoiceByName(destinationChoiceName).runInWizard(wizard);
    }

    @Override
    public String toString()
    {
        return type + "->" + destinationChoiceName;
    }

    @Override
    public boolean stopAfterExecution()
    {
        return true;
    }

    @Override
    public boolean needActivity()
    {
        return choice.parent.getChoiceByName(destinationChoiceName).needActivity();
    }
}
