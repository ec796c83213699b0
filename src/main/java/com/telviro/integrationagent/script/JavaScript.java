package com.telviro.integrationagent.script;

import com.telviro.integrationagent.config.ServiceConfigFile;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.exceptions.ScriptFunctionException;
import com.telviro.integrationagent.exceptions.ScriptFunctionNotFoundException;
import com.telviro.integrationagent.util.StringUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.tools.debugger.Main;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

/**
 * Encapsulates scripting capability around the Mozilla Rhino JavaScript
 * library.
 */
public class JavaScript implements Script {
	private Scriptable scope;
	private String location;
	private Main debugger = null;

	/** Map that defines JavaScript datatype to Java datatype */
	private static Map<String, Class<?>> jsToJavaMap = new HashMap<String, Class<?>>();
	static {
		// Keys are Rhino class names as returned by getClassName.
		jsToJavaMap.put("Boolean", boolean.class); // NativeBoolean
		jsToJavaMap.put("Date", Date.class); // NativeDate
		jsToJavaMap.put("Error", Error.class); // NativeError
		jsToJavaMap.put("Number", double.class); // NativeNumber
		jsToJavaMap.put("JavaArray", Object.class); // NativeJavaArray
		jsToJavaMap.put("JavaClass", Class.class); // NativeJavaClass
		jsToJavaMap.put("JavaObject", Object.class); // NativeJavaObject
		jsToJavaMap.put("JavaList", Object.class); // NativeJavaList, a java.util.List since Rhino 1.7.14
		jsToJavaMap.put("JavaMap", Object.class); // NativeJavaMap, a java.util.Map since Rhino 1.7.14
		jsToJavaMap.put("Object", Object.class); // NativeObject
		jsToJavaMap.put("String", String.class); // NativeString
	}
	
	/**
	 * Initializes a new {@link JavaScript} object.
	 * @param in the source to be used in the script
	 * @param location the location of the source's URL or filepath.
	 * This is used for troubleshooting purposes.
	 * @param configFile the configuration that controls debugging and the
	 * optimization level.
	 * @throws IOException if the source cannot be read.
	 * @throws NullArgumentException if in is null
	 * @throws InvalidArgumentException if location is null, empty, or only
	 * whitespace.
	 */
	public JavaScript(Reader in, String location, ServiceConfigFile configFile) throws IOException {
		if (in == null)
			throw new NullArgumentException("in");
		StringUtils.ensureNonEmpty("location", location);
		
		// If debugging is enabled in the configuration, create debugger for JavaScript
		Context cx;
		ContextFactory contextFactory = ContextFactory.getGlobal();
		//Initiate JavaScript debugger if needed
		if (configFile.isDebugEnabled()){
			this.debugger = new Main(location);
			ShellContextFactory shellContextFactory = new ShellContextFactory();
			debugger.attachTo(shellContextFactory);
			debugger.setScope(this.scope);
			
			// Attach the debugger and show main window on screen
			debugger.pack();
			// The debugger is attached to this factory before entering, so the context created
			// here is the one it observes.
			cx = shellContextFactory.enter();
			debugger.detach();
		} else {
		    cx = contextFactory.enter();
		    cx.setDebugger(null, null);
		}
		
		// The Global scope is built while a context is entered, and the script's top-level
		// functions and variables are later looked up in it.
		Global scope = new Global(cx);
		try {
		    // Use the configured value of optimization level
		    cx.setOptimizationLevel(configFile.getOptimizationLevel());
		    setScope(scope);
			// Evaluates the whole source once so its top-level functions are defined in the scope;
			// location and the starting line number 1 label any error messages.
			cx.evaluateReader(getScope(), in, location, 1, null);
		}
		finally {
			// Every Context.enter must be matched by an exit on the same thread, so this runs even
			// when reading or evaluating the source throws.
			Context.exit();
		}
		// The location is stored only after evaluation succeeds.
		setLocation(location);
	}

	/**
	 * Calls the specified script function with the specified arguments.
	 * @param name the name of the function to call.
	 * @param args the arguments to pass to the function call.  May be
	 * <code>null</code>.
	 * @return the result of the function call.
	 * @throws ScriptFunctionNotFoundException if the specified function was not
	 * found defined in the script.
	 * @throws InvalidArgumentException if name is null, empty, or only
	 * whitespace.
	 * @throws ScriptFunctionException if an exception occurs in the script that
	 * is not caught by a try/catch block.
	 */
	public Object callFunction(String name, Object[] args)
			throws ScriptFunctionNotFoundException, ScriptFunctionException {
		StringUtils.ensureNonEmpty("name", name);
		
	    Context cx;
        ContextFactory contextFactory = ContextFactory.getGlobal();
		if (debugger != null){
			ShellContextFactory shellContextFactory = new ShellContextFactory();
			debugger.attachTo(shellContextFactory);
			debugger.doBreak();
			
			// Set JavaScript context i/o for Debugger
			if (scope instanceof Global)
				((Global)scope).setIn(debugger.getIn());
			if (scope instanceof Global)
				((Global)scope).setOut(debugger.getOut());
			if (scope instanceof Global)
				((Global)scope).setErr(debugger.getErr());
			
			debugger.setScope(scope);	
			
			// Attach the debugger and show main window on screen
			debugger.pack();  
			// Window size in pixels.
			debugger.setSize(600, 460);
			debugger.setVisible(true);
			cx = shellContextFactory.enter();
			debugger.detach();
		}
		else {
		    cx = contextFactory.enter();
		    cx.setDebugger(null, null);
		}

		try {
			// A missing name comes back as Rhino's not-found marker, which is not a Function, so
			// both an undefined name and a non-function global raise
			// ScriptFunctionNotFoundException.
			Object fObj = scope.get(name, scope);
			if (!(fObj instanceof Function)) {
				throw new ScriptFunctionNotFoundException(name, getLocation());
			}
			// The global scope serves as both the lookup scope and "this" for the call.
			Object result = ((Function) fObj).call(cx, scope, scope, args);
			return unwrap(result, cx);
		}
		catch (RhinoException ex) {
			// Unwrapping reaches the value the script actually threw; a thrown non-Error value,
			// such as a string, is not an Exception and is carried by its toString text instead
			// ("null" for a thrown null or undefined).
			Object unwrappedEx = unwrap(ex, cx);
			if (unwrappedEx instanceof Exception) {
				throw new ScriptFunctionException(
						name, getLocation(), (Exception)unwrappedEx);
			}
			throw new ScriptFunctionException(
					name, getLocation(), new Exception(String.valueOf(unwrappedEx)));
		}
		finally {
			// Matches the enter above on every path, including the not-found throw.
			Context.exit();
		}
	}
	
	/**
	 * Sets the specified global JavaScript variable to the specified value.
	 * @param name the name of the variable to set.
	 * @param val the value to pass to the variable.
	 * allowed to be null or empty, but in many cases, probably makes sense to
	 * set it to something.
	 * @throws InvalidArgumentException if name is null, empty, or only
	 * whitespace.
	 */
	public void setGlobalVar(String name, Object val) {
		StringUtils.ensureNonEmpty("name", name);
		// The variable is stored under the normalized name, which may differ from the name passed
		// in.
		name = StringUtils.normalize(name);
		
		// Context.toObject needs a context entered on the current thread.
		Context.enter();
		try {
			// Null has no script object; the variable is set to null.
			Object var = (val == null) ? null : Context.toObject(val, getScope());
			getScope().put(name, getScope(), var);
		} finally {
			Context.exit();
		}
	}
	
	/**
	 * Converts the specified scriptable object to an object in the Java
	 * library.  Similar to a call to {@link Context#jsToJava(Object, Class)}.
	 * Unlike {@link Context#jsToJava(Object, Class)} this provides more
	 * wholesale conversions, including some JavaScript objects that do not have
	 * a Java object equivalent.
	 * @param val the JavaScript datatype to convert to a Java object and return.
	 * @param cx the JavaScript context in which the call is occurring.
	 * @return an object that represents the converted JavaScript specified
	 * object.  If val is null or undefined, then this will also be null.
	 * @see Context#jsToJava(Object, Class)
	 */
	private Object unwrap(Object val, Context cx) {
		assert (cx != null);
		if (val == null)
			return null;
		if (val == Undefined.instance)
			return null;
		// Both wrapper checks come before the Scriptable test because these exceptions are not
		// Scriptable; recursion continues until a non-wrapper value remains.
		if (val instanceof WrappedException) {
			return unwrap(((WrappedException)val).getWrappedException(), cx);
		}
		if (val instanceof JavaScriptException) {
			return unwrap(((JavaScriptException)val).getValue(), cx);
		}
		if (!(val instanceof Scriptable)) {
			return val;
		}
		return unwrapJS((Scriptable)val, cx);
	}
	
	/**
	 * Converts the specified scriptable object to an object in the Java
	 * library.  Similar to a call to {@link Context#jsToJava(Object, Class)}.
	 * Unlike {@link Context#jsToJava(Object, Class)} this provides more
	 * wholesale conversions, including some JavaScript objects that do not have
	 * a Java object equivalent.
	 * @param objJS the JavaScript datatype to convert to a Java object and return.
	 * @param cx the JavaScript context in which the call is occurring.
	 * @return an object that represents the converted JavaScript specified
	 * object.
	 * @see Context#jsToJava(Object, Class)
	 */
	private Object unwrapJS(Scriptable objJS, Context cx) {
		// Try to convert to the desired java type
		Class<?> desiredType = jsToJavaMap.get(objJS.getClassName()); 
		// Class names missing from the map, such as "Array", fall back to String.
		if (desiredType == null)
			desiredType = String.class; // Fallback
		
		// Booleans and errors are handled first by class name, before the array and object checks.
		if (desiredType == boolean.class)
			return unwrapJSBoolean(objJS, cx);
		if (desiredType == Error.class)
			return unwrapJSError(objJS, cx);
		
		// An array's class name maps to the String fallback, so this check must come before the
		// final conversion or arrays would become strings.
		if (objJS instanceof NativeArray)
			return unwrapJSArray((NativeArray)objJS, cx);
		if (objJS instanceof NativeObject)
			return unwrapJSObject((NativeObject)objJS, cx);
		
		// The converted value is unwrapped again in case the conversion returns another wrapper;
		// for example, a Number becomes a Double.
		return unwrap(Context.jsToJava(objJS, desiredType), cx);
	}
	
	/**
	 * Converts the specified scriptable boolean to a Java boolean.
	 * @param objJS the JavaScript object to convert to a Java object and return.
	 * @param cx the JavaScript context in which the call is occurring.
	 * @return an object that represents the converted JavaScript specified
	 * object.
	 */
	private Object unwrapJSBoolean(Scriptable objJS, Context cx) {
		// The Boolean hint yields the primitive value rather than the wrapper object.
		return objJS.getDefaultValue(Boolean.class);
	}
	
	/**
	 * Converts the specified scriptable error to a Java exception.
	 * @param objJS the JavaScript object to convert to a Java object and return.
	 * @param cx the JavaScript context in which the call is occurring.
	 * @return the wrapped Rhino or Java exception if there is one, otherwise a
	 * new exception carrying the error's string form.
	 */
	private Object unwrapJSError(Scriptable objJS, Context cx) {
		// The underlying exception, when one is attached to the error, takes precedence over the
		// error's own text; the Rhino exception is checked before the Java one.
		if (objJS.has("rhinoException", objJS))
			return unwrap(objJS.get("rhinoException", objJS), cx);
		if (objJS.has("javaException", objJS))
			return unwrap(objJS.get("javaException", objJS), cx);
		return new Exception((String)Context.jsToJava(objJS, String.class));
	}
	
	/**
	 * Converts the specified scriptable array to a Java array.
	 * @param objJS the JavaScript object to convert to a Java object and return.
	 * @param cx the JavaScript context in which the call is occurring.
	 * @return an array holding the converted elements.
	 */
	private Object unwrapJSArray(NativeArray objJS, Context cx) {
		// Each element is unwrapped in turn, so nested arrays become nested Object arrays.
		Object[] array = new Object[(int)objJS.getLength()];
		for (int i = 0; i < array.length; i++) {
			array[i] = unwrap(objJS.get(i, objJS), cx);
		}
		return array;
	}
	
	/**
	 * Converts the specified scriptable object to the set of its entries.
	 * @param objJS the JavaScript object to convert to a Java object and return.
	 * @param cx the JavaScript context in which the call is occurring.
	 * @return the entry set of the specified object.
	 */
	@SuppressWarnings("rawtypes")
	private Object unwrapJSObject(NativeObject objJS, Context cx) {
		// The entry values are returned as Rhino holds them; they are not passed through unwrap.
		return objJS.entrySet();
	}
	
	
    //#region Properties
	private Scriptable getScope() {
		assert (scope != null);
		return scope;
	}
	private void setScope(Scriptable scope) {
		assert (scope != null);
		this.scope = scope;
	}
	private String getLocation() {
		assert (location != null);
		assert (location.trim().length() > 0);
		return location;
	}
	private void setLocation(String location) {
		assert (location != null);
		assert (location.trim().length() > 0);
		this.location = location;
	}
	
	//#endregion
}
