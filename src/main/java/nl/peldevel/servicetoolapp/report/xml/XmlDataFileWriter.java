/*
 * Serializes an Item's metadata and a list of BlobContainers into an indented UTF-8 XML file.
 * write creates a fresh DOM Document in the doc field, and the private create methods build
 * elements from it. The tree holds a file.header of property entries, then one data.model element
 * per container with one data.array child per blob. The helpers read doc, so they only work after
 * write has set it. A JAXP Transformer streams the finished tree to the output file.
 */
package nl.peldevel.servicetoolapp.report.xml;

import timber.log.Timber;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.peldevel.servicetoolapp.model.BlobContainer;
import nl.peldevel.servicetoolapp.model.Item;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDataFileWriter implements DataFileWriter {

    /**
     * Holds the document being built by the current write call; it is replaced at the start of
     * every write.
     */
    Document doc;

    private Element createModelElement(BlobContainer container) {
        Element element = doc.createElement("data.model");
        element.setAttribute("model.type", container.getId());
        element.setAttribute("device.name", container.getKey());

        // sampling.interval is only set when the source is non-null and non-empty; an empty string
        // adds no attribute.
        if (container.getSource() != null && !container.getSource().isEmpty())
            element.setAttribute("sampling.interval", container.getSource());

        for (BlobContainer.Blob blob : container.getBlobs()) {
            Element dataArrayElement = doc.createElement("data.array");
            dataArrayElement.setAttribute("id", blob.getSourceId());
            // A blob with no byte blocks yields an empty data.array with just its id. Otherwise
            // blockCount is the block count, so three blocks give blockCount="3", and the text is
            // blob.toString().
            if (blob.getBytes().size() > 0) {
                dataArrayElement.setAttribute("blockCount", String.valueOf(blob.getBytes().size()));
                dataArrayElement.appendChild(doc.createTextNode(blob.toString()));
            }
            element.appendChild(dataArrayElement);
        }
        return element;
    }

    private Element createHeaderElement(Item metaData) {
        // Writes ten property children in this fixed order. Item's generic getters are reused
        // under these header names, so title becomes application.name and category becomes
        // parameter.version.
        Element element = doc.createElement("file.header");

        element.appendChild(createPropertyElement("application.name", metaData.getTitle()));
        element.appendChild(createPropertyElement("application.version", metaData.getSubtitle()));
        element.appendChild(createPropertyElement("file.type", metaData.getUnit()));
        element.appendChild(createPropertyElement("language.version", metaData.getFormat()));
        element.appendChild(createPropertyElement("configuration.version", metaData.getMinValue()));
        element.appendChild(createPropertyElement("boiler.type", metaData.getMaxValue()));
        element.appendChild(createPropertyElement("boiler.name", metaData.getDefaultValue()));
        element.appendChild(createPropertyElement("parameter.type", metaData.getStep()));
        element.appendChild(createPropertyElement("software.version", metaData.getGroup()));
        element.appendChild(createPropertyElement("parameter.version", metaData.getCategory()));
        return element;
    }

    private Element createPropertyElement(String name, String value) {
        Element element = doc.createElement("property");
        element.setAttribute("name", name);
        // A null or whitespace-only value leaves out the value attribute, while a non-blank value
        // is stored untrimmed.
        if (value != null && !value.trim().isEmpty())
            element.setAttribute("value", value);
        return element;
    }

    @Override
    public void write(Item metaData, List<BlobContainer> data, File output) {
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("data.file");
            // The namespace declarations are set as ordinary attributes on the root, and type
            // comes from the Item's description.
            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            root.setAttribute("type", metaData.getDescription());
            doc.appendChild(root);

            root.appendChild(createHeaderElement(metaData));

            for (BlobContainer container : data) {
                root.appendChild(createModelElement(container));
            }

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(output));

        } catch (ParserConfigurationException | TransformerException e) {
            Timber.e("XML transformation error:%s", e.getMessage());
            // Parser-setup and serialization failures are both logged and rethrown unchecked, so
            // callers see no checked exception.
            throw new IllegalStateException("XML transformation error", e);
        }
    }
}
