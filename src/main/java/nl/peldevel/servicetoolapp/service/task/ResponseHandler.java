/*
 * Callback that receives the raw reply of a command task.
 */
package nl.peldevel.servicetoolapp.service.task;

import nl.peldevel.servicetoolapp.protocol.util.StlReply;

public interface ResponseHandler {

    void onResponse(StlReply reply);
}
