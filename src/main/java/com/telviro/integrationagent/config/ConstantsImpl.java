package com.telviro.integrationagent.config;

import com.telviro.integrationagent.apxml.APXMLMessage;
import com.telviro.integrationagent.apxml.APXMLToken.Type;
import com.telviro.integrationagent.exceptions.NullArgumentException;
import com.telviro.integrationagent.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a collection of constant token values that are added to outbound APXML messages. 
 */
public class ConstantsImpl implements Constants 
{
    /**
     * Component of <code>ConstantsImpl</code> that stores an individual constant.
     */
    private class Constant
    {
        String name;
        String value;
        Type type;
        boolean overwrite;
        
        /**
         * Checks if obj is a <code>Constant</code> and has the same name as this <code>Constant</code>.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)return false;
            if (!(obj instanceof ConstantsImpl.Constant))return false;
            // Equality compares only the normalized name, so indexOf in setConst finds an existing
            // constant by name whatever its value, type or overwrite flag.
            return this.name.equals(((ConstantsImpl.Constant)obj).name);
        }
    }
    
    /**
     * Container for the individual constants added via the <i>setConst</i>     
     */
    private List<Constant> consts;

    /**
     * Constructor.
     */
    public ConstantsImpl() 
    {
        setConsts(new ArrayList<Constant>());
    }
    
    /**
     * Set the constant token value.
     * 
     * @param name the token name.
     * 
     * @param value the token value.
     * 
     * @param type the token type.
     * 
     * @param overwrite whether to overwrite the value in an outbound APXML message if it is already set.
     * 
     * @return <code>true</code> if a constant with the same name was not already set.
     * 
     * @throws IllegalArgumentException <i>name</i> is empty.
     * 
     * @throws NullArgumentException <i>name</i>, <i>value</i>, or <i>type</i> is <code>null</code>.
     */
    public boolean setConst(String name, String value, Type type, boolean overwrite)
    {
        StringUtils.ensureNonEmpty("name", name);
        if (value == null)throw new NullArgumentException("value");
        if (type == null)throw new NullArgumentException("type");
        
        // all constants are lowercase with no spaces
        Constant elem = new Constant();
        // Names differing only in case or spaces map to one constant, e.g. "Event Id" and "event
        // id" both become "event_id".
        elem.name = StringUtils.normalize(name).toLowerCase().replace(' ', '_');
        elem.value = value;
        elem.type = type;
        elem.overwrite = overwrite;
        
        boolean replaced = false;
        
        // Remove-then-add moves a replaced constant to the end of the list, so apply visits
        // constants in the order of their most recent setConst call.
        int existingIdx = getConsts().indexOf(elem);
        if (existingIdx != -1)
        {
            // overwrite it
            getConsts().remove(existingIdx);
            replaced = true;
        }
        
        getConsts().add(elem);
        
        // A replaced constant makes this return false, though the new value still takes effect.
        return !replaced;
    }
    
    /**
     * Apply this object's constants to a given APXML Message.
     * 
     * @see Constants#apply(APXMLMessage).
     */
    public void apply(APXMLMessage apxml) 
    {
        if (apxml == null)throw new NullArgumentException("apxml");
        
        for (Constant elem : getConsts())
        {
            applyConstant(apxml, elem);
        }
    }

    /**
     * Sets the consts attribute. This is set to a new empty list in the constructor and updated by setConst().
     * 
     * @param newConsts the new consts value. Cannot be <code>null</code>.
     */
    private void setConsts(List<Constant> newConsts) 
    {
        assert newConsts != null;
        this.consts = newConsts;
    }

    /**
     * Returns the consts attribute.
     * 
     * @return the consts attribute.
     */
    private List<Constant> getConsts() 
    {
        assert this.consts != null;
        return this.consts;
    }

    /**
     * Adds a constant name and value to the APXML message.
     * 
     * @param apxml the message to which to add the token.
     * 
     * @param elem the constant to add.
     */
    private void applyConstant(APXMLMessage apxml, Constant elem)
    {
        assert apxml != null;
        assert elem != null;
        
        // update constant if necessary
        String curValue = apxml.getValue(elem.name);
        // Without overwrite, a constant only fills a token the message has no value for. Any
        // existing value, including one set earlier by apply, is left alone.
        if (curValue == null || elem.overwrite)
        {
            apxml.setToken(elem.name, elem.value, elem.type);
        }
    }
}
