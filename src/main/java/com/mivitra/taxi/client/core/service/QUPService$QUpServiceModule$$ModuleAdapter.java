/*
 * Registers QUPService.QUpServiceModule with Dagger 1's runtime. The constructor passes the
 * module's settings to ModuleAdapter, and newModule builds a module instance through its
 * no-argument constructor.
 */
package com.mivitra.taxi.client.core.service;

import dagger.internal.ModuleAdapter;

/**
 * Adapter that Dagger loads at runtime for QUPService.QUpServiceModule (the "$" in the name is the
 * nested class's binary name). Dagger has no reflective fallback for modules, so without this
 * adapter the plus() in QUPService.onCreate throws. The module has no @Provides, so there is no
 * getBindings: it only allows field injection into QUPService.
 */
public final class QUPService$QUpServiceModule$$ModuleAdapter extends ModuleAdapter<QUPService.QUpServiceModule> {
  /**
   * Dagger 1 names a members-injection binding as members/ followed by the class's full name. This
   * entry lets the graph inject QUPService's fields.
   */
  private static final String[] INJECTS = { "members/com.mivitra.taxi.client.core.service.QUPService", };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public QUPService$QUpServiceModule$$ModuleAdapter() {
    // Not overriding, complete, and not a library, as the @Module attributes leave them.
    super(QUPService.QUpServiceModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public QUPService.QUpServiceModule newModule() {
    return new QUPService.QUpServiceModule();
  }
}
