/*
 * Stand-in for TIBCO's com.tibco.xml.datamodel.XiNode, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.xml.datamodel;

import com.tibco.xml.data.primitive.ExpandedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An element (name, text, attributes, child elements) or an attribute (name, text). */
public class XiNode {

	private final ExpandedName name;
	private final String text;
	private final Map<ExpandedName, XiNode> attributes = new LinkedHashMap<ExpandedName, XiNode>();
	private final List<XiNode> children = new ArrayList<XiNode>();

	public XiNode(ExpandedName name) {
		this(name, null);
	}

	public XiNode(ExpandedName name, String text) {
		this.name = name;
		this.text = text;
	}

	public ExpandedName getName() {
		return name;
	}

	/** The node's text followed by the string values of its children. */
	public String getStringValue() {
		if (children.isEmpty()) {
			return text;
		}
		StringBuilder value = new StringBuilder(text == null ? "" : text);
		for (XiNode child : children) {
			String childValue = child.getStringValue();
			value.append(childValue == null ? "" : childValue);
		}
		return value.toString();
	}

	/** The attribute node with that name, or null. */
	public XiNode getAttribute(ExpandedName attributeName) {
		return attributes.get(attributeName);
	}

	public void setAttribute(ExpandedName attributeName, String value) {
		attributes.put(attributeName, new XiNode(attributeName, value));
	}

	/** Adds the child last and returns it. */
	public XiNode appendChild(XiNode child) {
		children.add(child);
		return child;
	}

	/** The first child with that name, or null. */
	public XiNode getChild(ExpandedName childName) {
		for (XiNode child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/** The node as XML text. */
	@Override
	public String toString() {
		StringBuilder xml = new StringBuilder("<").append(name.getLocalName());
		if (!name.getNamespaceURI().isEmpty()) {
			xml.append(" xmlns=\"").append(escape(name.getNamespaceURI())).append('"');
		}
		for (XiNode attribute : attributes.values()) {
			xml.append(' ').append(attribute.name.getLocalName())
					.append("=\"").append(escape(attribute.text)).append('"');
		}
		if (text == null && children.isEmpty()) {
			return xml.append("/>").toString();
		}
		xml.append('>').append(escape(text));
		for (XiNode child : children) {
			xml.append(child);
		}
		return xml.append("</").append(name.getLocalName()).append('>').toString();
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
