/*
 * Runs one BeanShell script with string variables bound before it and chosen variables read back
 * after it. initialize stores the import map and export names, and each execute call builds a
 * fresh interpreter from them. If initialize is skipped, the script runs with no inputs and
 * execute returns null.
 */
package com.telviro.integrationagent.legacy.scripts;

import bsh.EvalError;
import bsh.Interpreter;

import com.telviro.integrationagent.exceptions.LegacyScriptExecutionException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BeanShellScriptInterpreter {

	private Map<String,String> importVariables = null;
	private Set<String> exportVariables = null;

	public BeanShellScriptInterpreter()
	{
		
	}
	
	public void initialize(Map<String,String> importVariables, Set<String> exportVariables){
		this.importVariables = importVariables;
		this.exportVariables = exportVariables;
	}

	public Map<String,String> execute(String script) throws LegacyScriptExecutionException{
		Map<String,String> result = null;
		Interpreter interpreter = null;
		Set<String> importVariablesKeys = null;
		Object value = null;
		
		try{
			interpreter = new Interpreter();
			// imports the required variables into the script
			if(null != this.getImportVariables()){
				importVariablesKeys = this.getImportVariables().keySet();
				// Each map entry becomes a script variable of the same name holding the string
				// value.
				for(String key : importVariablesKeys){
					interpreter.set(key, this.getImportVariables().get(key));
				}
			}
			//now execute the script
			interpreter.eval(script);
			// get the exported variables that are required
			if(null != this.getExportVariables()){
				// A null export set makes execute return null instead of an empty map.
				result = new HashMap<String,String>();
				Set<String> keys = this.getExportVariables();
				for(String key : keys){
					value = interpreter.get(key);
					// Null values are left out, so callers must check containsKey; other values
					// are stored through toString.
					if(null != value){
						result.put(key, value.toString());
					}
				}
			}
		} catch (EvalError ex) {
			throw new LegacyScriptExecutionException(ex);
		} catch (Exception ex) {
			throw new LegacyScriptExecutionException(ex);
		}

		return result;
	}
	
	private Map<String,String> getImportVariables(){
		return this.importVariables;
	}
	
	private Set<String> getExportVariables(){
		return this.exportVariables;
	}

}
