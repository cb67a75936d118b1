/*
 * Empty marker type with no methods; AndroidContextHolder implements it to keep an Android
 * Context.
 */
package nl.peldevel.servicetoolapp.util.context;

public interface ContextHolder { }
