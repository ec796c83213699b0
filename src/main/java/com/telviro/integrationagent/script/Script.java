package com.telviro.integrationagent.script;

import com.telviro.integrationagent.exceptions.ScriptFunctionException;
import com.telviro.integrationagent.exceptions.ScriptFunctionNotFoundException;

/**
 * Encapsulates scripting capability.
 */
public interface Script {
	/**
	 * Calls the specified script function with the specified arguments.
	 * @param name the name of the function to call.
	 * @param args the arguments to pass to the function call.  May be
	 * <code>null</code>.
	 * @return the result of the function call.
	 * @throws ScriptFunctionNotFoundException if the specified function was not
	 * found defined in the script.
	 * @throws ScriptFunctionException if an exception occurs in the script that
	 * is not caught by a try/catch block.
	 */
	public Object callFunction(String name, Object[] args)
		throws ScriptFunctionNotFoundException, ScriptFunctionException;
	
	/**
	 * Sets the specified global script variable to the specified value.
	 * @param name the name of the variable to set.
	 * @param val the value to pass to the variable.
	 * allowed to be null or empty, but in many cases, probably makes sense to
	 * set it to something.
	 */
	public void setGlobalVar(String name, Object val);
}
