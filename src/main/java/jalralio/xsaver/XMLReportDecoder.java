/*
 * Builds a DBReporte from a report XML file: the root's name attribute becomes the database name,
 * and the first element of each known tag supplies one property. The reporte, subversion, fecha,
 * empresa, soporte, funciones and version elements are required, because reading a missing one
 * throws a NullPointerException that the outer catch turns into a null result; fromJALRALIO,
 * fromInstaller, fromExtraction, last and time are optional. Every "tabla" element adds an entry
 * from its "nombre" attribute to its integer text. A null file yields an empty DBReporte instead
 * of null.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLReportDecoder {

    public static DBReporte decode(File inputFile) {
        DBReporte w = new DBReporte();
        // Callers must tell this empty object apart from the null returned after a parse failure.
        if(inputFile==null) {
            Util.verbose("Archivo XML es null");
            return w;
        }
        try {            
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Sin entidades externas ni DTD externos
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputFile);
            doc.getDocumentElement().normalize();
            NodeList reportes = doc.getElementsByTagName("reporte");
            NodeList fechas = doc.getElementsByTagName("fecha");
            NodeList soportes = doc.getElementsByTagName("soporte");
            NodeList versiones = doc.getElementsByTagName("version");
            NodeList empresas = doc.getElementsByTagName("empresa");
            NodeList funciones = doc.getElementsByTagName("funciones");
            NodeList subversion = doc.getElementsByTagName("subversion");
            NodeList lastFecha = doc.getElementsByTagName("last");
            NodeList isFromJALRALIO = doc.getElementsByTagName("fromJALRALIO");
            NodeList isFromInstaller = doc.getElementsByTagName("fromInstaller");
            NodeList isFromExtraction = doc.getElementsByTagName("fromExtraction");            
            NodeList time = doc.getElementsByTagName("time");
            Node n;
            // getAttribute returns an empty string when name is absent, so this step does not
            // fail.
            w.setDB(doc.getDocumentElement().getAttribute("name"));
            w.setReporte(reportes.item(0).getTextContent());
            w.setSubversion(subversion.item(0).getTextContent());
            // getElementsByTagName does not return null, so the item(0) check is what makes these
            // flags optional; only the exact text "true" sets a flag, so "True" or padded text
            // means false.
            if(isFromJALRALIO!=null && isFromJALRALIO.item(0)!=null)
                    w.setFromJALRALIO(isFromJALRALIO.item(0).getTextContent().equals("true"));
            if(isFromInstaller!=null && isFromInstaller.item(0)!=null)
                    w.setFromInstaller(isFromInstaller.item(0).getTextContent().equals("true"));
            if(isFromExtraction!=null && isFromExtraction.item(0)!=null)
                    w.setFromExtraction(isFromExtraction.item(0).getTextContent().equals("true"));
            if(lastFecha!=null && lastFecha.item(0)!=null) {
                if(lastFecha.item(0).getTextContent()!=null)                    
                    w.setLastFecha(lastFecha.item(0).getTextContent());
            }
            if (time != null && time.item(0) != null) {
                Util.verbose(time.item(0).getTextContent());
                try {
                    // Expects hours:minutes:seconds with an optional fraction of a second that is
                    // cut off, e.g. "14:05:30.75" gives 14:05:30; non-numeric parts fall back to
                    // the current time.
                    String[] t = time.item(0).getTextContent().split(":");
                    int hora = Integer.parseInt(t[0]);
                    int minuto = Integer.parseInt(t[1]);
                    int segundo = (int) Double.parseDouble(t[2]);
                    w.setTime(LocalTime.of(hora, minuto, segundo));
                } catch (DOMException | NumberFormatException ex) {
                    Util.verbose("Error al obtener el tiempo");
                    w.setTime(LocalTime.now());
                }
            }
            // Split on "-" as year, month and day; a non-numeric part logs and leaves the date
            // unset while decoding goes on.
            String[] fx = fechas.item(0).getTextContent().split("-");
            try {
                int anio = Integer.parseInt(fx[0]);
                int mes = Integer.parseInt(fx[1]);                
                int dia = Integer.parseInt(fx[2]);
                w.setDate(LocalDate.of(anio, mes, dia));
            } catch(NumberFormatException ex) {
                Util.verbose("Error en la fecha.");
            }               
            w.setEmpresa(empresas.item(0).getTextContent());
            w.setSoporte(soportes.item(0).getTextContent());
            try {
                // A non-numeric value logs and is skipped; the other fields still load.
                w.setFunciones(Integer.parseInt(funciones.item(0).getTextContent()));
            } catch(NumberFormatException ex) {
                Util.verbose("Error en la funcion");
            }
            w.setVersion(versiones.item(0).getTextContent());                
            NodeList nList = doc.getElementsByTagName("tabla");
            Util.verbose("List: " + nList.getLength());
            Util.verbose("----------------------------");            
            HashMap<String, Integer> hash = new HashMap<>();            
            // A repeated nombre keeps the last value; a tabla with no nombre or with non-numeric
            // text ends the whole decode with null through the outer catch.
            for (int temp = 0; temp < nList.getLength(); temp++) {
                n = nList.item(temp);
                hash.put(n.getAttributes().getNamedItem("nombre")
                        .getTextContent(), Integer.valueOf(n.getTextContent()));
            }
            w.setMap(hash);            
            return w;
        } catch (NullPointerException | ParserConfigurationException | SAXException | IOException 
                | DOMException | NumberFormatException ex) {            
            // Catching NullPointerException here is what turns a missing required tag into a null
            // result rather than an exception.
            Logger.getLogger(XMLReportDecoder.class.getName()).log(Level.SEVERE, null, ex);            
        }
        return null;
    }
}
