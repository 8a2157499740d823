/*
 * Serializes a DBReporte into an XML file. It builds a DOM tree whose root element carries the
 * report's database name, with one child element per scalar field and a nested list holding one
 * element per map entry. It then writes the tree with a JAXP Transformer in UTF-8. Parser and
 * transformer errors are logged and turned into a null return rather than thrown.
 */
package jalralio.xsaver;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WrapperEncoder {

    /**
     * Returns the file actually written, which differs from destino when destino's name lacks the
     * .xml suffix. Returns null when building or writing the document fails. Exceptions other than
     * the three caught types still propagate; for example, a null wrapper raises
     * NullPointerException at the first getter.
     */
    public static File encode(DBReporte wrapper, File destino) {
        try {
            // para el archivo xml al cual enviará inf
            if (!destino.getName().endsWith(".xml")) {
                // The suffix test is case-sensitive, so both "report" and "report.XML" get ".xml"
                // appended to their absolute path (/tmp/report becomes /tmp/report.xml). That path
                // goes to Tools.getTemporaryFile, and the result replaces destino.
                destino = Tools.getTemporaryFile(null, destino.getAbsolutePath() + ".xml");
            }
            // definimos el objeto usado para crear un documento xml
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // ahora creamos el árbol
            Document doc = dBuilder.newDocument();

            Element root = doc.createElement("basededatos");

            Attr attrRoot = doc.createAttribute("name");
            attrRoot.setValue(wrapper.getDB());
            root.setAttributeNode(attrRoot);

            doc.appendChild(root);

            Element fecha = doc.createElement("fecha");
            // The date is written through its toString, so its text form depends on the type that
            // getDate returns.
            fecha.appendChild(doc.createTextNode(wrapper.getDate().toString()));
            root.appendChild(fecha);

            Element reporte = doc.createElement("reporte");
            reporte.appendChild(doc.createTextNode(wrapper.getReporte()));
            root.appendChild(reporte);

            Element soporte = doc.createElement("soporte");
            soporte.appendChild(doc.createTextNode(wrapper.getSoporte()));
            root.appendChild(soporte);

            Element version = doc.createElement("version");
            version.appendChild(doc.createTextNode(wrapper.getVersion()));
            root.appendChild(version);

            Element empresa = doc.createElement("empresa");
            empresa.appendChild(doc.createTextNode(wrapper.getEmpresa()));
            root.appendChild(empresa);

            Element func = doc.createElement("funciones");
            // Concatenating with the empty string turns the value into text whatever its type, so
            // 12 becomes "12" and a null reference becomes "null".
            func.appendChild(doc.createTextNode(wrapper.getFunciones() + ""));
            root.appendChild(func);

            Element subversion = doc.createElement("subversion");
            subversion.appendChild(doc.createTextNode(wrapper.getSubversion()));
            root.appendChild(subversion);

            Element last = doc.createElement("last");
            last.appendChild(doc.createTextNode(wrapper.getLastFecha()));
            root.appendChild(last);

            Element tablas = doc.createElement("tablas");
            root.appendChild(tablas);
            // Child tabla elements follow the key order of the map's keySet. Each one carries the
            // key as its nombre attribute and the value's toString as its text, so a null value
            // throws NullPointerException, which none of the catch clauses handles.
            wrapper.getMap().keySet().forEach((key) -> {
                Element tabla = doc.createElement("tabla");
                Attr attr1 = doc.createAttribute("nombre");
                attr1.setValue(key);
                tabla.setAttributeNode(attr1);
                tabla.appendChild(doc.createTextNode(wrapper.getMap().get(key).toString()));
                tablas.appendChild(tabla);
            });

            // Ya tenemos creado el archivo xml con los datos
            TransformerFactory trasTransformerFactory = TransformerFactory.newInstance();
            Transformer transformer = trasTransformerFactory.newTransformer();
            // Only the encoding is set and no indentation is requested. newTransformer with no
            // stylesheet is an identity transform, so the DOM is copied as built.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(destino);
            transformer.transform(source, result);

            return destino;

        } catch (ParserConfigurationException | TransformerConfigurationException ex) {
            Logger.getLogger(WrapperEncoder.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger(WrapperEncoder.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
}
