/*
 * Holds one parsed wizard script: named choices from "choise" elements, three built-in exit
 * choices, a shared variable map and the set of variable names to persist. Wizard drives it
 * through runInWizard, which loads persisted variables from SharedPreferences, sets or clears
 * "start", and resumes the current choice or else "main". needActivity makes the same preparation
 * as a dry run and rolls back the variables and current choice when the script would need the
 * screen. Each exit choice saves the persistent variables, resets the current choice, sets the
 * activity result and finishes the wizard.
 */
package com.solmevo.smartchoice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.solmevo.crystaltv.ApplicationInfo;
import com.solmevo.crystaltv.PaymentActivity;
import com.solmevo.crystaltv.Playlist;
import com.evnezo.crashreporter.MemLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartChoice
{

    /**
     * Name of the private SharedPreferences file that holds persisted variables between runs.
     */
    public static final String VAR_STORAGE = "pers_vars";
    /**
     * Null means the next run starts at "main"; every exit choice resets it to null.
     */
    private Choice currentChoice;

    public Wizard getWizard()
    {
        return mWizard;
    }

    public void setWizard(Wizard wizard)
    {
        mWizard = wizard;
    }

    /**
     * Null while no Wizard is attached, since Wizard.onPause clears it.
     */
    private Wizard mWizard;
    public final String pkg;
    /**
     * A copy of the defaults, so parsing and loading never change the caller's map.
     */
    public final HashMap<String, String> variables;
    /**
     * Names written to storage on exit; the set ignores duplicates and keeps insertion order.
     */
    private final LinkedHashSet<String> persistentVariables = new LinkedHashSet<String>();
    /**
     * Parsed choices come first, and getChoiceByName returns the first match, so a parsed choice
     * named like a built-in exit choice hides it.
     */
    private final List<Choice> choises;

    public SmartChoice(Node node, HashMap<String, String> defaults)
    {
        this.variables = new HashMap<String, String>(defaults);
        this.choises = new LinkedList<Choice>();
        Element e = (Element) node;
        this.pkg = e.getAttribute("package");
        MemLog.d("ctv", "Smartchoice " + this.pkg);
        // Returns every descendant in document order, nested ones included, so each becomes its
        // own choice.
        NodeList choiceList = e.getElementsByTagName("choise");
        for (int i = 0; i < choiceList.getLength(); i++)
        {
            choises.add(new Choice(choiceList.item(i), this));
        }
        // Leaves with RESULT_CANCELED.
        choises.add(new Choice("exit-cancel", this)
        {
            @Override
            public void runInWizard(Wizard wizard)
            {
                SmartChoice.this.persistVariables(wizard);
                SmartChoice.this.currentChoice = null;
                wizard.setResult(Activity.RESULT_CANCELED);
                wizard.finish();
            }

            @Override
            public boolean needActivity()
            {
                return false;
            }
        });
        // Leaves with RESULT_OK and then forces a playlist update; finish only schedules the
        // activity's end, so the update still runs.
        choises.add(new Choice("exit-reload", this)
        {
            @Override
            public void runInWizard(Wizard wizard)
            {
                SmartChoice.this.persistVariables(wizard);
                SmartChoice.this.currentChoice = null;
                wizard.setResult(Activity.RESULT_OK);
                wizard.finish();
                Playlist.getSharedInstance().forceUpdate();
            }

            @Override
            public boolean needActivity()
            {
                return false;
            }
        });
        // Like exit-cancel, but also finishes the activity PaymentActivity reports as requested by
        // the wizard.
        choises.add(new Choice("exit-quit", this)
        {
            @Override
            public void runInWizard(Wizard wizard)
            {
                SmartChoice.this.persistVariables(wizard);
                SmartChoice.this.currentChoice = null;
                wizard.setResult(Activity.RESULT_CANCELED);
                if (PaymentActivity.getWizardRequestedActivity() != null)
                {
                    PaymentActivity.getWizardRequestedActivity().finish();
                }
                wizard.finish();
            }

            @Override
            public boolean needActivity()
            {
                return false;
            }
        });
    }

    public void setCurrentChoice(Choice currentChoice)
    {
        this.currentChoice = currentChoice;
    }

    protected void persistVariables(Context ctx)
    {
        // Each persistent name is written with its current value; a name removed from variables
        // gives null, which SharedPreferences treats as removing the key.
        SharedPreferences.Editor editor = ctx.getSharedPreferences(VAR_STORAGE, Context.MODE_PRIVATE).edit();
        for (String varname : persistentVariables)
        {
            editor.putString(varname, variables.get(varname));
        }
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    protected void loadPersistentVariables(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(VAR_STORAGE, Context.MODE_PRIVATE);
        // The unchecked cast relies on every stored value being a string; every stored key becomes
        // persistent again.
        Map<String, String> p = (Map<String, String>) prefs.getAll();
        for (String varname : p.keySet())
        {
            persistentVariables.add(varname);
        }
        // Stored values override defaults and earlier values of the same name.
        variables.putAll(p);
    }

    public void parseVariables(String definition, boolean persistent)
    {
        if (definition != null)
        {
            // "a=1,b=" sets a to 1 and removes b, because "b=".split("=") drops the trailing empty
            // string and yields one element.
            String[] pairs = definition.split(",");
            for (int varIndex = 0; varIndex < pairs.length; varIndex++)
            {
                String[] pair = pairs[varIndex].split("=");
                if (pair.length == 1)
                {
                    variables.remove(pair[0]);
                    persistentVariables.remove(pair[0]);
                }
                else
                {
                    variables.put(pair[0], pair[1]);
                    // Removal above always drops the persistent mark, whatever persistent says.
                    if (persistent)
                        persistentVariables.add(pair[0]);
                }
            }
        }
    }

    public Choice getCurrentChoice()
    {
        return currentChoice;
    }

    public void runInWizard(Wizard wizard)
    {
        // Attaching first lets later callbacks, such as the SMS status receiver, reach this
        // wizard.
        this.setWizard(wizard);
        loadPersistentVariables(wizard);
        // Only the first run after the application start sees start=1; the flag is cleared at the
        // end, and later runs remove "start".
        if (ApplicationInfo.getInstance().isStart())
        {
            parseVariables("start=1", false);
        }
        else
        {
            parseVariables("start=", false);
        }
        if (this.getCurrentChoice() == null)
        {
            Choice main = this.getChoiceByName("main");
            main.runInWizard(wizard);
        }
        else
        {
            this.getCurrentChoice().runInWizard(wizard);
        }
        ApplicationInfo.getInstance().setStart(false);
    }

    public boolean needActivity(Context ctx)
    {
        boolean res;
        
        // Snapshot taken before loading and parsing so the dry run can be undone.
        HashMap<String, String> varCopy = new HashMap<>(variables);
        loadPersistentVariables(ctx);
        if (ApplicationInfo.getInstance().isStart())
        {
            parseVariables("start=1", false);
        }
        else
        {
            parseVariables("start=", false);
        }
        if (this.getCurrentChoice() == null)
        {
            Choice main = this.getChoiceByName("main");
            res = main.needActivity();
        }
        else
        {
            res = this.getCurrentChoice().needActivity();
        }
        // When no screen is needed the start flag is consumed here, as runInWizard would do.
        if (!res)
            ApplicationInfo.getInstance().setStart(false);
        // Undoing the variables and forgetting the current choice lets the following runInWizard
        // start again from "main" with the original values.
        if (res){
            setCurrentChoice(null);
            variables.clear();
            variables.putAll(varCopy);
        }
        return res;
    }

    /**
     * Compares names case-insensitively, returns the first match in list order, or null when none
     * matches.
     */
    public Choice getChoiceByName(String name)
    {
        Choice c;
        Iterator<Choice> iterator = this.choises.iterator();
        while (iterator.hasNext())
        {
            c = iterator.next();
            if (c.name.equalsIgnoreCase(name))
            {
                return c;
            }
        }
        return null;
    }

    /**
     * True only for the "about" script while its current choice is the one named "eula" and the
     * variable eula is not "1", for example while the licence is not yet accepted.
     */
    public boolean shouldExitOnBack()
    {
        return "about".equals(pkg)
                && (variables.get("eula") == null ||!variables.get("eula").equals(
                        "1")) && getCurrentChoice() != null
                && getCurrentChoice().equals(getChoiceByName("eula"));
    }
}
