/*
 * Callbacks for content update state: none, available, or initial update needed.
 */
package nl.peldevel.servicetoolapp.business.content;

public interface UpdatedContentListener {
    void noUpdatedContent();

    void updatedContentAvailable();

    void initialUpdatedNeeded();
}
