/*
 * dom4j helpers for editing design metadata XML. updateNodeValue takes node paths such as
 * "Form/Items/Item/Name" (element names from the root down, a leading "/" allowed) and sets the
 * text of every element on that path; a last step "@attr" sets that attribute instead. A path
 * that matches nothing changes nothing. xmlToString writes the document back without an XML
 * declaration.
 */
package kd.fi.bd.business.service.metadata.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLUtil {

    public static Document parseString(String xml) throws DocumentException {
        return DocumentHelper.parseText(xml);
    }

    public static void updateNodeValue(Document document, Map<String, String> pathValues) {
        if (pathValues == null) {
            return;
        }
        for (Map.Entry<String, String> entry : pathValues.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String[] steps = path.split("/");
            String last = steps[steps.length - 1];
            boolean attribute = last.startsWith("@");
            int elementSteps = attribute ? steps.length - 1 : steps.length;
            for (Element element : findElements(document.getRootElement(), steps, elementSteps)) {
                if (attribute) {
                    element.addAttribute(last.substring(1), entry.getValue());
                } else {
                    element.setText(entry.getValue() == null ? "" : entry.getValue());
                }
            }
        }
    }

    private static List<Element> findElements(Element root, String[] steps, int count) {
        if (count == 0 || !root.getName().equals(steps[0])) {
            return Collections.emptyList();
        }
        List<Element> current = new ArrayList<>();
        current.add(root);
        for (int i = 1; i < count; i++) {
            List<Element> next = new ArrayList<>();
            for (Element element : current) {
                next.addAll(element.elements(steps[i]));
            }
            current = next;
        }
        return current;
    }

    public static String xmlToString(Document document) throws IOException {
        StringWriter out = new StringWriter();
        // The text is kept as it is (no indenting, no trimming) and, like the design XML it came
        // from, carries no XML declaration.
        OutputFormat format = new OutputFormat();
        format.setSuppressDeclaration(true);
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(document);
        writer.close();
        return out.toString();
    }
}
