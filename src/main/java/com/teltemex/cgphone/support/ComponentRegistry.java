/*
 * Static getters forward to the ComponentProvider held in the static instance field. That field
 * must be assigned before any getter is called, or the call throws a NullPointerException.
 */
package com.teltemex.cgphone.support;

import com.teltemex.cgphone.ComponentProvider;
import com.dorsarex.voipengine.util.DisplayNameResolver;

import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public final class ComponentRegistry {
  /**
   * Public and mutable. It is assigned from outside this class, and each reassignment changes what
   * all three getters return.
   */
  public static ComponentRegistry instance;
  public ComponentProvider component;

  public ComponentRegistry(final ComponentProvider component) {
    this.component = component;
  }

  public static DisplayNameResolver getDisplayNameResolver() {
    return instance.component.getDisplayNameResolver();
  }

  public static SQLiteOpenHelper getDatabaseHelper() {
    return instance.component.getDatabase();
  }

  public static SQLiteQueryBuilder getQueryBuilder() {
    return instance.component.getQueryBuilder();
  }
}
