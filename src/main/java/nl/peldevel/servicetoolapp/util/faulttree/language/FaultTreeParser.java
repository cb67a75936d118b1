package nl.peldevel.servicetoolapp.util.faulttree.language;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import nl.peldevel.servicetoolapp.util.faulttree.node.FaultTreeNode;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import timber.log.Timber;

/**
 * Parses the structure file of a device's fault tree documentation: nested {@code <node id="…">}
 * elements under any document element, e.g.
 * <pre>
 * &lt;faulttree&gt;
 *     &lt;node id="faulttree"&gt;
 *         &lt;node id="100"&gt;&lt;node id="110"/&gt;&lt;/node&gt;
 *     &lt;/node&gt;
 * &lt;/faulttree&gt;
 * </pre>
 * A node's id is the key of its text in the fault tree language file; the root node has the id
 * "faulttree". The nodes nested in a node are its children.
 */
public class FaultTreeParser {

    private final InputStream stream;

    /**
     * @param stream the input stream of the structure file
     */
    public FaultTreeParser(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Reads the whole tree.
     *
     * @return every node of the tree in document order, the root first; the nodes read before an
     * error when the file is broken
     */
    public List<FaultTreeNode> parse() {
        List<FaultTreeNode> nodes = new ArrayList<>();
        Deque<List<FaultTreeNode>> parents = new ArrayDeque<>();
        try {
            XmlPullParserFactory pf = XmlPullParserFactory.newInstance();
            pf.setNamespaceAware(false);
            XmlPullParser xpp = pf.newPullParser();
            xpp.setInput(stream, null);

            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("node")) {
                    List<FaultTreeNode> children = new ArrayList<>();
                    FaultTreeNode node = new FaultTreeNode(xpp.getAttributeValue("", "id"), children);
                    if (!parents.isEmpty()) {
                        parents.peek().add(node);
                    }
                    nodes.add(node);
                    parents.push(children);
                } else if (eventType == XmlPullParser.END_TAG && xpp.getName().equalsIgnoreCase("node")) {
                    parents.pop();
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Timber.e(e, "Exception while parsing devices fault tree structure");
        }
        return nodes;
    }
}
