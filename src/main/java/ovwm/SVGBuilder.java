/*
 * Merges the .svg files of a folder into one hidden svg element. Each file's root element becomes
 * a symbol that keeps its viewBox and children and takes the file name without extension as its
 * id. Files are parsed one at a time into a shared output document, which is then written to a
 * string for pages to embed.
 */
package ovwm;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Builds one hidden inline svg holding a symbol per icon file of a folder, shown by a page with
 * {@code <svg><use href="#NAME"/></svg>}.
 */
public class SVGBuilder {

    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    public static String buildFromFolder(File folder)
            throws ParserConfigurationException, SAXException, IOException, TransformerException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".svg"));
        // listFiles returns null when the folder is missing or can't be read. An existing but
        // empty folder instead yields an svg with no symbols.
        if (files == null) {
            throw new IOException("No icon folder " + folder);
        }
        // Sorting makes the symbol order independent of the order in which the file system lists
        // files.
        Arrays.sort(files);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace-aware parsing keeps the svg namespace on the imported children, matching the
        // elements made with createElementNS.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();

        Document icons = builder.newDocument();
        Element svg = icons.createElementNS(SVG_NS, "svg");
        svg.setAttribute("style", "display:none");
        icons.appendChild(svg);
        for (File file : files) {
            Element root = builder.parse(file).getDocumentElement();
            Element symbol = icons.createElementNS(SVG_NS, "symbol");
            // Drops the four characters of ".svg", so server.svg becomes id "server", which a page
            // references as #server.
            symbol.setAttribute("id", file.getName().substring(0, file.getName().length() - 4));
            // When a root has no viewBox attribute, getAttribute returns an empty string, so the
            // symbol gets an empty viewBox.
            symbol.setAttribute("viewBox", root.getAttribute("viewBox"));
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Nodes from another document must be imported before they can be appended, and
                // the deep import brings along each child's whole subtree.
                symbol.appendChild(icons.importNode(child, true));
            }
            svg.appendChild(symbol);
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Leaving out the XML declaration lets the string sit inline inside an HTML page.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(icons), new StreamResult(writer));
        return writer.toString();
    }
}
