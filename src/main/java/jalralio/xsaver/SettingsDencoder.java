/*
 * Saves and loads Settings as a flat XML file, cloudSettings.xml, resolved against the working
 * directory. Both directions walk the declared fields of Settings by reflection: save writes one
 * child of a "respaldos" root per field, with the field name as tag and the value's toString as
 * text; open reads the first element with each field's name and passes its text, converted to the
 * field's type, to the matching public setter. Failures are logged and fall back to defaults
 * instead of propagating, and a missing file is replaced by a saved default one.
 */
package jalralio.xsaver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SettingsDencoder {

    public static final String NAME = "cloudSettings.xml";

    public static final void save(Settings settings) {
        try {
            System.out.println("Guardando configuraciones.");
            File destino = new File(NAME);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.newDocument();
            Element root = doc.createElement("respaldos");
            doc.appendChild(root);
            // Element order follows what reflection returns; open finds values by tag name, so
            // their order in the file does not matter.
            Field[] fields = Settings.class.getDeclaredFields();
            for(Field field : fields) {
                // The fields are private, so access must be opened before reading them.
                field.setAccessible(true);                
                append(doc, root, field.get(settings), field.getName());
            }                                    
            TransformerFactory trasTransformerFactory = TransformerFactory.newInstance();
            Transformer transformer = trasTransformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(destino);
            // Each save rewrites the whole file from the current Settings.
            transformer.transform(source, result);
        } catch (ParserConfigurationException | IllegalAccessException |
                TransformerConfigurationException ex) {
            // Errors are only logged; the caller cannot tell that a save failed.
            Logger.getLogger(SettingsDencoder.class.getName()).log(Level.SEVERE, null, ex);
        } catch (TransformerException ex) {
            Logger.getLogger(SettingsDencoder.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static final Settings open() {
        File destino = new File(NAME);
        if (destino.exists()) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Sin entidades externas ni DTD externos
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(destino);
                doc.getDocumentElement().normalize();
                Settings settings = new Settings();
                Field[] declaredFields = settings.getClass().getDeclaredFields();
                for (Field field : declaredFields) {
                    field.setAccessible(true);
                    // getElementsByTagName searches the whole document, not just the root's
                    // children, so the first element with that name anywhere wins.
                    NodeList elements = doc.getElementsByTagName(field.getName());
                    Optional<String> value = getValue(elements);
                    if (value.isPresent()) {
                        Class<?> aClass = field.getType();
                        // Only a public setter whose single parameter is exactly the field's type
                        // is found, e.g. setModo(int) for the int field modo.
                        Optional<Method> method = getMethod(settings.getClass(),
                                getSetMethodName(field), aClass);
                        if (method.isPresent()) {
                            Method meth = method.get();
                            meth.setAccessible(true);
                            String stringValue = value.get();
                            try {

                                // Each branch parses the text with the wrapper's valueOf, and
                                // reflection unboxes it to the primitive parameter.
                                if (aClass.equals(int.class)) {
                                    meth.invoke(settings, Integer.valueOf(value.get()));
                                } else if(aClass.equals(String.class)) {                                    
                                    meth.invoke(settings, stringValue);
                                } else if(aClass.equals(boolean.class)) {                                    
                                    meth.invoke(settings, Boolean.valueOf(value.get()));
                                } else if(aClass.equals(double.class)) {
                                    meth.invoke(settings, Double.valueOf(value.get()));
                                } else if(aClass.equals(float.class)) {
                                    meth.invoke(settings, Float.valueOf(value.get()));
                                } else if(aClass.equals(long.class)) {
                                    meth.invoke(settings, Long.valueOf(value.get()));
                                } else {
                                    // Any other field type keeps its default and only prints a
                                    // notice.
                                    System.out.println("No Class: "+meth.getName()+" Class: "+aClass); 
                                }
                            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                                // NumberFormatException is an IllegalArgumentException, so
                                // unparseable text is logged here and the field keeps its default.
                                Logger.getLogger(SettingsDencoder.class.getName()).log(Level.SEVERE, "Error: "+aClass.getName(), ex);
                            }

                        } else {
                            System.out.println("Method not pressent: "+getSetMethodName(field));
                        }
                    }
                }                
                // Returned even when some fields failed to load.
                return settings;
            } catch (SAXException | IOException | ParserConfigurationException ex) {
                // A parse failure returns defaults without rewriting the file, unlike the
                // missing-file case.
                Logger.getLogger(SettingsDencoder.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            System.out.println("Archivo configuraciones no existe.");
            // The missing file is created with defaults, so the next open finds it.
            save(new Settings());
        }
        return new Settings();
    }
    
    /**
     * Example: "lastRespaldoMD5" becomes "setLastRespaldoMD5"; only the first letter is
     * capitalised.
     */
    private static String getSetMethodName(Field field) {
        String nm = field.getName();
        String firstLetter = nm.substring(0,1);
        nm = nm.substring(1,nm.length());
        return "set"+firstLetter.toUpperCase()+nm;
    }
    
    /**
     * Class.getMethod does not return null, so a missing setter lands in the catch, is logged at
     * SEVERE level and gives an empty result.
     */
    private static Optional<Method> getMethod(Class clazz, String name, Class... parameters) {
        try {
            Method method = clazz.getMethod(name, parameters);
            return Optional.ofNullable(method);
        } catch(NoSuchMethodException | SecurityException ex) {
            Logger.getLogger(SettingsDencoder.class.getName()).log(Level.SEVERE, null, ex);
        }        
        return Optional.empty();
    }
    
    /**
     * An absent tag makes item(0) null, and the empty result makes open skip that field; an empty
     * element gives "" instead.
     */
    private static Optional<String> getValue(NodeList node) {
        Node n = node.item(0);
        if(n!=null) {
            return Optional.ofNullable( n.getTextContent());
        }
        System.out.println("Get Value Null: " + node);
        return Optional.empty();
    }
    
    /**
     * Null values write no element, so on load that field keeps its default; primitives arrive
     * boxed and are written through toString, e.g. true as "true".
     */
    private static void append(Document doc, Element root, Object value, String key) {
        if(value!=null) {
            Element element = doc.createElement(key);
            element.appendChild(doc.createTextNode(value.toString()));        
            root.appendChild(element);
        }
    }

}
