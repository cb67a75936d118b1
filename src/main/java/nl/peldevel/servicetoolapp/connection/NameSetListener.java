package nl.peldevel.servicetoolapp.connection;

import java.util.Set;

/**
 * Single abstract method, so a lambda or method reference can implement it.
 */
public interface NameSetListener {

    void onNamesChanged(Set<String> list);

}
