/*
 * Evaluates requires expressions against the variable map.
 */
package com.solmevo.smartchoice;

import java.util.HashMap;

public class DSLUtils {
	public static boolean meetsRequirements(String requirements, HashMap<String,String> variables) {
		boolean res = false;
		// Operators are split by precedence: | binds loosest, then +, then !, then =. For example,
		// "a+b=1|!c" splits into "a+b=1" or "!c". The ! step removes every !, so "!!x" evaluates
		// as "!x". An unset variable never equals anything.
		if(requirements.contains("|")) {
			String[] reqs = requirements.split("\\|",2);
			res = meetsRequirements(reqs[0], variables) || meetsRequirements(reqs[1], variables);
		} else if(requirements.contains("+")) {
			String[] reqs = requirements.split("\\+",2);
			res = meetsRequirements(reqs[0], variables) && meetsRequirements(reqs[1], variables);
		} else if(requirements.contains("!")) {
			res = !meetsRequirements(requirements.replace("!", ""),variables);
		} else if(requirements.contains("=")) {
			String[] reqs = requirements.split("=");
			if(variables.containsKey(reqs[0]))
				res = variables.get(reqs[0]).equalsIgnoreCase(reqs[1]);
		} else { // Naked variable. Here 0 = false, any other value = true
			res = (variables.containsKey(requirements) && !variables.get(requirements).equalsIgnoreCase("0"));
		}
		return res;
	}

}
