/*
 * Named collection of templates, looked up singly by name or listed together.
 */
package com.renbetix.util.host.template;

public interface Templates {
	public abstract String getName();
	public abstract Template getTemplate(String name);
	public abstract Template[] getTemplates();
}
