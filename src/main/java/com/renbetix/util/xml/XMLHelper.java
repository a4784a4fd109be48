package com.renbetix.util.xml;

import com.renbetix.util.moniker.Moniker;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers: documents parsed from streams or monikers, and child elements wrapped in classes
 * that take an Element in their constructor.
 */
public class XMLHelper {

	/**
	 * Parses the stream into a document; null when it cannot be parsed.
	 */
	public static Document load(InputStream in) {
		Document doc = null;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			System.out.println("XMLHelper::load Exception:" + e.toString());
		}
		return doc;
	}

	/**
	 * Parses what the moniker's stream holds; null when the moniker gives no stream.
	 */
	public static Document initNodesFromMoniker(String strMoniker) throws Exception {
		Document doc = null;
		InputStream in = Moniker.helperGetMonikerStream(strMoniker);
		if (in != null) {
			try {
				doc = load(in);
			} finally {
				in.close();
			}
		}
		return doc;
	}

	/**
	 * The first child element of that name, built through T's (Element) constructor; null when
	 * there is none.
	 */
	public static <T> T getFirstElement(Element el, String name, Class<T> cls) {
		T[] children = getChildArray(el, name, Node.ELEMENT_NODE, cls);
		return children.length > 0 ? children[0] : null;
	}

	/**
	 * Every child of that name and node type, in document order, each built through T's
	 * (Element) constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] getChildArray(Element el, String name, short nodeType, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		try {
			for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == nodeType && name.equals(child.getNodeName())) {
					list.add(cls.getConstructor(Element.class).newInstance((Element) child));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(cls.getName() + " from <" + name + ">", e);
		}
		return list.toArray((T[]) Array.newInstance(cls, list.size()));
	}
}
