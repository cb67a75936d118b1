package nl.peldevel.servicetoolapp.util.documentation.data;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.documentation.parser.FaultTreeLanguageFileParser;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;

/**
 * Node that makes up the fault tree structure
 */
public class Node {

	/* Text id for the root node */
	private static final String ROOTNODENAME = "1971";

	/* Contains reference to singleton entities */
	private static FaultTreeLanguageFileParser m_faultTreeLanguageFileParser = MainApplication.getMainApplication().getFaultTreeLanguageFileParser();
	/**
	 * Both parsers are fetched once, when the class loads, so the main application must already
	 * hold them before Node is first used.
	 */
	private static LanguageParser m_languageParser = MainApplication.getMainApplication().getLanguageParser();

	/* List with breadcrumb trail nodes */
	private static List<Node> breadcrumbNodes = new ArrayList<Node>();

	/* Name number of the node */
	private String name_nr;

	/* Possible sub nodes */
	private List<Node> subnodes;

	/**
	 * Construct a node with name_nr (node id) and subnodes
	 *
	 * @param name_nr  Name number of the node
	 * @param subnodes SubNodes (may be null)
	 */
	public Node(String name_nr, List<Node> subnodes) {
		this.name_nr = name_nr;
		this.subnodes = subnodes;
	}

	/**
	 * Get the list with trail nodes
	 *
	 * @return List<node>
	 */
	public static List<Node> getBreadcrumbTrailNodes() {
		// This is the shared static list itself, so changes made by a caller are seen by every
		// Node.
		return breadcrumbNodes;
	}

	/**
	 * Get the nodename / Numbercode
	 *
	 * @return numberCode
	 */
	public String getNodeNameNumber() {
		return name_nr;
	}

	/**
	 * Get the text name of the node
	 *
	 * @return TextName
	 */
	public String getNodeNameText() {
		// The root node "faulttree" takes its text from the general language parser. Other nodes
		// use the fault tree file, where an unknown id gives null.
		if (name_nr.equals("faulttree")) {
			return m_languageParser.textForId(ROOTNODENAME);
		} else {
			return m_faultTreeLanguageFileParser.textForId(name_nr);
		}
	}

	/**
	 * Get the subnodes
	 *
	 * @return SubNodes
	 */
	public List<Node> getSubNodes() {
		return subnodes;
	}

    /**
     * Get the amount of subnodes
     *
     * @return number of subnodes
     */
    public int getSubNodesCount() {
        // subnodes may be null, which counts as zero subnodes.
        if(null != subnodes) {
            return subnodes.size();
        }
        return 0;
    }

    /**
     * Add to Trail, should be performed by the node if selected
     */
    public void addToTrail() {
        // There is no duplicate check, so the same node can be added twice.
        breadcrumbNodes.add(this);
    }

    /**
     * Remove it from Trail, should be performed by the node if selected; this node and every node after it in the trail are removed
     */
    public void removeFromTrail(){
        int count = breadcrumbNodes.size();
        int non_equal_element = count;
        for (int i=0;i<count;i++) {
            // Nodes are matched by name number, so truncation starts at the first node with the
            // same number, which need not be this instance.
            if(breadcrumbNodes.get(i).getNodeNameNumber().equals(getNodeNameNumber())) {
                non_equal_element = i;
                break;
            }
        }
        // If no match was found, the trail is left unchanged.
        if(non_equal_element != breadcrumbNodes.size()) {
            // Removes from the end down to the match, inclusive; e.g. five nodes with a match at
            // index 2 leave two.
            for (int i=(breadcrumbNodes.size()-1); i > (non_equal_element - 1);i-- ) {
                breadcrumbNodes.remove(i);
            }
        }
    }
}
