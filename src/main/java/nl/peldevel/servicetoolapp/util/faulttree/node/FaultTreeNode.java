package nl.peldevel.servicetoolapp.util.faulttree.node;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.faulttree.language.FaultTreeLanguageFileParser;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;

/**
 * The item shown in the tree.
 */
public class FaultTreeNode {

    /**
     * Static fields are set when the class loads, so MainApplication.getInstance() must already
     * return its instance by the first use of FaultTreeNode.
     */
    private static FaultTreeLanguageFileParser faultTreeLanguage = MainApplication.getInstance().getFaultTreeLanguageParser();
    private static LanguageManager translator = MainApplication.getInstance().getLanguageManager();

    /**
     * The breadcrumb trail, shared by every node. Only addToBreadcrumbs() adds to it, and
     * getBreadcrumbs returns this live list.
     */
    private static List<FaultTreeNode> nodes = new ArrayList<FaultTreeNode>();

    // Parameters
    private String id;
    private List<FaultTreeNode> children;

    public static List<FaultTreeNode> getBreadcrumbs() { return nodes; }

    /**
     * Constructor
     *
     * @param id       the id of the fault tree node
     * @param children list of children
     */
    public FaultTreeNode(String id, List<FaultTreeNode> children) {
        this.id = id;
        this.children = children;
    }

    public void addToBreadcrumbs() {
        nodes.add(this);
    }

    /**
     * Gets the id of the fault tree node
     *
     * @return the id of the fault tree node
     */
    public String getCode() {
        return id;
    }

    /**
     * Gets the text of the node, for the root node the application text is returned
     *
     * @return the name of node
     */
    public String getName() {
        // The id "faulttree" marks the root, whose text comes from the general translator instead
        // of the fault tree language file.
        if (id.equals("faulttree")) {
            return translator.getText("1971");
        } else {
            // Returns null when the id has no entry in the language file.
            return faultTreeLanguage.getText(id);
        }
    }

    /**
     * Gets the node children
     *
     * @return the list of node children
     */
    public List<FaultTreeNode> getChildren() {
        return children;
    }

    /**
     * Gets the number of children
     *
     * @return the number of children
     */
    public int getChildCount() {
        // Null children counts as zero.
        return (children != null) ? children.size() : 0;
    }

    /**
     * Removes the first breadcrumb with this node's id and every breadcrumb added after it.
     */
    public void trimBreadcrumbs() {
        // nodes.size() serves as the marker for "no match found".
        int indexToRemove = nodes.size();

        for(int i = 0; i < nodes.size(); i++) {
            FaultTreeNode node = nodes.get(i);

            if(node.getCode().equals(this.getCode())) {
                indexToRemove = i;
                break;
            }
        }

        if(indexToRemove != nodes.size()) {
            // Removes from the end so lower indices stay valid. With [A, B, C, D] and a match at
            // 1, this removes D, C, then B, leaving [A].
            for(int i = nodes.size() - 1; i > (indexToRemove - 1); i--)
                nodes.remove(i);
        }
    }
}
