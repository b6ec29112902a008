/*
 * Stand-in for TIBCO's com.tibco.xml.data.primitive.ExpandedName, written from what this
 * project calls. Not TIBCO's code.
 */
package com.tibco.xml.data.primitive;

/** A namespace URI and a local name; equal when both are equal (no namespace is ""). */
public final class ExpandedName {

	private final String namespaceURI;
	private final String localName;

	private ExpandedName(String namespaceURI, String localName) {
		this.namespaceURI = namespaceURI == null ? "" : namespaceURI;
		this.localName = localName;
	}

	public static ExpandedName makeName(String localName) {
		return new ExpandedName("", localName);
	}

	public static ExpandedName makeName(String namespaceURI, String localName) {
		return new ExpandedName(namespaceURI, localName);
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ExpandedName)) {
			return false;
		}
		ExpandedName name = (ExpandedName) other;
		return namespaceURI.equals(name.namespaceURI)
				&& (localName == null ? name.localName == null : localName.equals(name.localName));
	}

	@Override
	public int hashCode() {
		return 31 * namespaceURI.hashCode() + (localName == null ? 0 : localName.hashCode());
	}

	@Override
	public String toString() {
		return namespaceURI.isEmpty() ? localName : "{" + namespaceURI + "}" + localName;
	}
}
