package com.renbetix.util.net.web;

public interface IHTMLView
{
/**
 * @param strArguments
 * @return front-end encoded string (ex) html
 */
public abstract String renderView(String strArguments);
/**
 * This overload also takes lower and upper offsets, both passed as strings.
 */
public abstract String renderView(String strArguments, String lowerOffset, String upperOffset);
}
