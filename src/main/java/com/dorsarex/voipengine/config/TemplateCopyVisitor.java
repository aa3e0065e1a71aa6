/*
 * Copies template values into a new config: each visit overload picks the field list for its type,
 * and copy moves every public, non-static field marked @Template from the template to the target.
 * Without a template nothing is copied.
 */
package com.dorsarex.voipengine.config;

import com.dorsarex.voipengine.AccountConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class TemplateCopyVisitor implements ConfigVisitor {
    private TemplateCopyVisitor() {}
    
    public static TemplateCopyVisitor getInstance() { return InstanceHolder.instance; }
    
    /**
     * Holder idiom: the single instance is created on the first getInstance call, and class
     * initialization ensures only one exists across threads.
     */
    private static final class InstanceHolder {
        public static final TemplateCopyVisitor instance = new TemplateCopyVisitor();
    }
    
    private void copy(Config me, Config t, Field... myFields) {
        if(t == null) { return; }
        for(Field myField : myFields) {
            int m = myField.getModifiers();
            if(Modifier.isPublic(m) && !Modifier.isStatic(m)) {
                if(myField.getAnnotation(Template.class) != null) {
                    try {
                        myField.set(me, myField.get(t));
                    } catch (Exception e) {
                        // Any reflection failure aborts the caller with an unchecked exception
                        // instead of leaving a partly copied config unnoticed.
                        throw new RuntimeException("Error in Config template processing. Giving up.", e);
                    }
                }
            }
        }
    }

    @Override
    public void visit(Config c) { copy(c, c.getTemplate(), Config.class.getDeclaredFields()); }
    
    @Override
    public void visit(AccountConfig ac) { copy(ac, ac.getTemplate(), AccountConfig.class.getDeclaredFields()); }
}
