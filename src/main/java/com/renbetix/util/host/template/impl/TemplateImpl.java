/*
 * Builds a Template from an XML element: attributes supply name, host, dns and debug, and the
 * first Logon and Logoff children plus all Process children become ProcessItem objects through
 * XMLHelper. Process items are sorted by their step number before being stored.
 */
package com.renbetix.util.host.template.impl;

import com.renbetix.util.host.process.ProcessItem;
import com.renbetix.util.host.template.Template;
import com.renbetix.util.xml.XMLHelper;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TemplateImpl implements Template {
	private String host;
	private String name;
	private String dns;
	private boolean debug = false;
	private ProcessItem procLogon;
	private ProcessItem procLogoff;
	private ProcessItem[]procItems;

	public TemplateImpl(Element el) {					

		if (el != null) {

			name = el.getAttribute("name");
			host = el.getAttribute("host");
			dns = el.getAttribute("dns");
			
			// A missing attribute comes back as an empty string, and parseBoolean of that is
			// false.
			if (el.getAttribute("debug") != null) {
				debug = Boolean.parseBoolean(el.getAttribute("debug"));
			}
			
			// An empty or absent dns attribute falls back to the host value.
			if (dns == null || dns.isEmpty()) {
				dns = host;
			}						
			
			procLogon = XMLHelper.getFirstElement(el, "Logon", ProcessItem.class);
			procLogoff = XMLHelper.getFirstElement(el, "Logoff", ProcessItem.class);

			// Keyed by step, so Process steps 3, 1, 2 become an array ordered 1, 2, 3; two items
			// with the same step, including several with no step and thus 0, keep only the last
			// one read.
			Map<Integer, ProcessItem> processes = new TreeMap<Integer, ProcessItem>();
			
			ProcessItem [] items = XMLHelper.getChildArray(el, "Process", Node.ELEMENT_NODE, ProcessItem.class);
			
			for (ProcessItem i:items) {
				processes.put(i.getStep(), i);
			}
			
			procItems = processes.values().toArray(new ProcessItem [processes.size()]);
			
			for (ProcessItem i : procItems) {
				System.out.println("ProcStep:" + i.getStep() + " " + i.getText());
			}
		}

	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public ProcessItem[] getProcessItems() {
		return procItems;
	}
			
	@Override
	public ProcessItem getLogonItem() {
		return procLogon;
	}

	@Override
	public ProcessItem getLogoutItem() {
		return procLogoff;
	}

	@Override
	public String getDNS() {
		return dns;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

}
