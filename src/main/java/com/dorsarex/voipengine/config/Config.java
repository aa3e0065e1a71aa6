/*
 * Holds configuration values as public fields of subclasses and sets them by name through
 * reflection, converting the given value to the field's type. Each real change is recorded per
 * parameter, and per group when the field carries @ConfigGroup. After a change, postChangeAction
 * and then every registered listener run, unless a bulk operation is open. Consumers query
 * didChange, didParameterChange or didGroupChange and call changesConsumed to reset the record. A
 * config built from a template first copies template fields through TemplateCopyVisitor.
 */
package com.dorsarex.voipengine.config;

import com.dorsarex.logging.Log2;
import com.dorsarex.voipengine.event.ConfigChangeEventListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Config is the base class for configuration data of the VoIP Engine.
 */
public abstract class Config implements ConfigVisitorHost {
    
    private static final String TAG = Config.class.getSimpleName();
    
    /**
     * Registered change listeners; every access to this set is synchronized on it.
     */
    private final Set<ConfigChangeEventListener<? extends Config>> ccell;
    private final Map<String, String> groups;
    /**
     * Names of changed groups and parameters; only changesConsumed and init clear them.
     */
    private final Set<String> groupChanged,parameterChanged;
    /**
     * Depth of nested bulk operations; notifications are held while it is nonzero.
     */
    private int bulkOperationCounter;
    /**
     * Source of values for the template constructor; null when built without one.
     */
    private Config template;
    
    /**
     * init calls getMyClass from here, so the subclass override runs before subclass fields are
     * initialized and must not depend on them.
     */
    public Config() { ccell = new HashSet<>(); groups = new Hashtable<>(); groupChanged = new HashSet<>(); parameterChanged = new HashSet<>(); init(null); }
    
    public Config(Config t) {
        ccell = new HashSet<>(); groups = new Hashtable<>(); groupChanged = new HashSet<>(); parameterChanged = new HashSet<>();
        init(t);
        // accept dispatches to visit(Config) unless a subclass overrides it, and that overload
        // copies only public, non-static, @Template fields declared on Config itself.
        accept(TemplateCopyVisitor.getInstance());
    }
    
    public Config getTemplate() { return template; }
    
    private void init(Config t) {
        template = t;
        ccell.clear(); groups.clear(); groupChanged.clear(); parameterChanged.clear();
        // getDeclaredFields sees only fields declared on the class getMyClass returns, so
        // inherited fields get no group entry.
        for(Field f : getMyClass().getDeclaredFields()) {
            ConfigGroup g = f.getAnnotation(ConfigGroup.class);
            // Maps field name to group name, so a field annotated @ConfigGroup(name="audio") also
            // marks group audio when it changes.
            if(g != null) { groups.put(f.getName(), g.name()); }
        }
        bulkOperationCounter = 0;
    }
    
    @Override
    public void accept(ConfigVisitor v) {
        v.visit(this);
    }
    
    /*
     * Eliminates unnecessary update notifications in case of multiple configuration field settings
     *   by setting them between bulkOp.. calls.
     * Bulk operations can be nested; listeners are notified only when the counter is back to zero.
     */
    public void bulkOperationStarts() { bulkOperationCounter++; }
    /**
     * Notifies even if nothing changed during the bulk; calls must pair with bulkOperationStarts,
     * otherwise the counter stays nonzero and notifications stop.
     */
    public void bulkOperationEnds() { bulkOperationCounter--; notifyConfigChangeListeners(); }
    
    /* Records a parameter change and the change of its group, if it has one. */
    public void reportChange(String para) {
        parameterChanged.add(para);
        String grp = groups.get(para);
        if (grp != null) { groupChanged.add(grp); }
    }
    
    /**
     * Sets a public field by name from either a value of the field's type or, for object fields, a
     * value passed to that type's static valueOf(String).
     */
    public void setParameter(String name, Object newValue) {
        try {
            if(name.length() == 0) {
                Log2.error("Config", "No field name specified."); return;
            }
            
            // getField finds public fields, inherited ones included, unlike the declared-field
            // scan in init.
            Field f = getMyClass().getField(name); Class<?> cl = f.getType(), vCl = newValue.getClass();
            // For a primitive field and a boxed value, the wrapper's TYPE gives the primitive
            // class: an Integer for an int field yields int.class, so the direct set below
            // applies; a value class without TYPE throws NoSuchFieldException, which is logged.
            Class<?> valueType = cl.isPrimitive()&&!vCl.isPrimitive()&&!vCl.equals(String.class) ? (Class<?>)vCl.getField("TYPE").get(null) : vCl;
            
            if (f.getAnnotation(ReadOnly.class) != null) {
                Log2.error(TAG, String.format("ReadOnly para %s %s = \"%s\" in %s.",
                        newValue.getClass().getSimpleName(), name, newValue, getMyClass().getSimpleName()));
                return;
            }
            
            // The old value is read before writing so the change check can compare; null is
            // replaced so equals can be called on it.
            Object oldValue = f.get(this); if(oldValue == null) { oldValue = ""; } boolean same = true;

            if(cl.isAssignableFrom(valueType)) {
                // Covers same-type values and boxed values for primitive fields, which Field.set
                // unboxes.
                f.set(this, newValue); same = oldValue.equals(newValue);
            } else {
                // Reached when the boxed type differs, e.g. a Long for an int field; the cast then
                // throws ClassCastException, which is logged, so no widening or narrowing happens.
                if(cl.isPrimitive()) {
                    if(cl.equals(byte.class)) { byte v = (Byte)newValue; f.set(this, v); same = oldValue.equals(v); }
                    else if(cl.equals(short.class)) { short v = (Short)newValue; f.set(this, v); same = true; }
                    else if(cl.equals(int.class)) { int v = (Integer)newValue; f.set(this, v); same = oldValue.equals(v); }
                    else if(cl.equals(long.class)) { long v = (Long)newValue; f.set(this, v); same = oldValue.equals(v); }
                    else if(cl.equals(float.class)) { float v = (Float)newValue; f.set(this, v); same = oldValue.equals(v); }
                    else if(cl.equals(double.class)) { double v = (Double)newValue; f.set(this, v); same = oldValue.equals(v); }
                    else if(cl.equals(boolean.class)) { boolean v = (Boolean)newValue; f.set(this, v); same = oldValue.equals(v); }
                    else if(cl.equals(char.class)) { char v = (Character)newValue; f.set(this, v); same = oldValue.equals(v); }
                } else {
                    // For other object fields, e.g. an Integer field given "42",
                    // Integer.valueOf("42") produces 42; a type without valueOf(String) raises
                    // NoSuchMethodException.
                    Method m = cl.getMethod("valueOf", String.class);
                    Object v = m.invoke(null, newValue);
                    f.set(this, v); same = oldValue.equals(v);
                }
            }
            
            // Only a real change is recorded and announced; setting the same value is silent.
            if(!same) {
                reportChange(name); notifyConfigChangeListeners();
            }
        } catch(NoSuchMethodException e) {
            // Each failure is logged with the value's type, the name and the config class, then
            // swallowed, so the caller gets no signal.
            Log2.error(TAG, String.format("Can't set para %s %s = \"%s\" in %s (%s).",
                    newValue.getClass().getSimpleName(), name, newValue, getMyClass().getSimpleName(), e.toString()));
        } catch(IllegalAccessException e) {
            Log2.error(TAG, String.format("Can't set para %s %s = \"%s\" in %s (%s).",
                    newValue.getClass().getSimpleName(), name, newValue, getMyClass().getSimpleName(), e.toString()));
        } catch(InvocationTargetException e) {
            Log2.error(TAG, String.format("Can't set para %s %s = \"%s\" in %s (%s).",
                    newValue.getClass().getSimpleName(), name, newValue, getMyClass().getSimpleName(), e.toString()));
        } catch(NoSuchFieldException | ClassCastException e) {
            Log2.error(TAG, String.format("Can't set para %s %s = \"%s\" in %s (%s).",
                    newValue.getClass().getSimpleName(), name, newValue, getMyClass().getSimpleName(), e.toString()));
        }
    }

    /* Check whether there exist any modification. */
    public boolean didChange() { return parameterChanged.size() > 0; }
    
    /* Check whether a parameter/group has been changed. */
    public boolean didGroupChange(String s) { return groupChanged.contains(s); }
    /**
     * Change flags survive notifications until changesConsumed, so listeners can ask which
     * parameters or groups changed.
     */
    public boolean didParameterChange(String s) { return parameterChanged.contains(s); }
    
    /* Announce that configuration changes have been taken into account. */
    public void changesConsumed() { groupChanged.clear(); parameterChanged.clear(); }
    
    /* ---------  Config change event management: --------- */
    
    public void addConfigChangeListerner(ConfigChangeEventListener<? extends Config> l) {
        synchronized(ccell) { ccell.add(l); }
    }
    
    public void removeConfigChangeListerner(ConfigChangeEventListener<? extends Config> l) {
        synchronized(ccell) { ccell.remove(l); }
    }
    
    /**
     * Does nothing while a bulk operation is open; otherwise postChangeAction runs before any
     * listener, so listeners see its results.
     */
    private void notifyConfigChangeListeners() {
        if(bulkOperationCounter!=0) { return; }
        postChangeAction();
        synchronized(ccell) {
            // Listeners run on the caller's thread while the ccell lock is held, so a listener
            // must not add or remove listeners from configChanged.
            for(ConfigChangeEventListener<?> l : ccell) {
                // The wildcard type of stored listeners forces this unchecked cast, so only
                // listeners typed for this config's class should be registered.
                @SuppressWarnings("unchecked")
                ConfigChangeEventListener<Config> lsnr = (ConfigChangeEventListener<Config>)l;
                lsnr.configChanged(this);
            }
        }
    }
    
    /**
     * Must return the concrete subclass; its fields are the ones scanned for groups and set by
     * name.
     */
    protected abstract Class<? extends Config> getMyClass();
    
    /* Called after any modification, but before the ConfigChangeListeners are called. */
    protected abstract void postChangeAction();
}
