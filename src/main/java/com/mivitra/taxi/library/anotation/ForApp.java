package com.mivitra.taxi.library.anotation;

import java.lang.annotation.Retention;

import javax.inject.Qualifier;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Dagger qualifier. Its key text is "@com.mivitra.taxi.library.anotation.ForApp()", as the module
 * adapters spell it, so it must keep no members.
 */
@Qualifier
@Retention(RUNTIME)
public @interface ForApp {
}
