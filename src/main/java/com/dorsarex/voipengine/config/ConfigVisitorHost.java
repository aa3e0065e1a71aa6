/*
 * Implemented by configs so a visitor can be applied to them.
 */
package com.dorsarex.voipengine.config;

public interface ConfigVisitorHost {
    public void accept(ConfigVisitor v);
}
