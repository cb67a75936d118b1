/*
 * Subclass of FileProvider that adds no behaviour and is declared under its own name.
 */
package nl.peldevel.servicetoolapp.util;

import androidx.core.content.FileProvider;

public class ContentFileProvider extends FileProvider {
}
