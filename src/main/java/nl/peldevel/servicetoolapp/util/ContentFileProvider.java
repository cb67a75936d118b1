package nl.peldevel.servicetoolapp.util;

import b.f.d.b_2;

/**
 * Declares no members of its own; all behaviour is inherited from the superclass.
 */
public class ContentFileProvider extends b_2 {
}
