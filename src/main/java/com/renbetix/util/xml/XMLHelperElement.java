/*
 * Wraps a DOM element and reads its attributes, its same-named child elements and its text
 * content.
 */
package com.renbetix.util.xml;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An element read through its attributes, child elements and text.
 */
public class XMLHelperElement {
	private final Element element;

	public XMLHelperElement(Element element) {
		this.element = element;
	}

	public Map<String, String> getAttributes() {
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			map.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return map;
	}

	/**
	 * Goes through getChildArray's reflection, which needs this class's public (Element)
	 * constructor; only direct children match, in document order.
	 */
	public XMLHelperElement[] getChildren(String name) {
		return XMLHelper.getChildArray(element, name, Node.ELEMENT_NODE, XMLHelperElement.class);
	}

	public String getValue() {
		return element.getTextContent();
	}
}
