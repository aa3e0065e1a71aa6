/*
 * Callback receiving the config that changed, typed to its subclass.
 */
package com.dorsarex.voipengine.event;

import com.dorsarex.voipengine.config.Config;

public interface ConfigChangeEventListener<T extends Config> {
    public void configChanged(T config);
}
