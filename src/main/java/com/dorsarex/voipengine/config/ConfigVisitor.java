/*
 * Double-dispatch target: one visit overload per config type.
 */
package com.dorsarex.voipengine.config;

import com.dorsarex.voipengine.AccountConfig;

public interface ConfigVisitor {
    public void visit(Config c);
    public void visit(AccountConfig ac);
}
