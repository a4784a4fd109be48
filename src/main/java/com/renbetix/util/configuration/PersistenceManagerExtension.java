package com.renbetix.util.configuration;

/**
 * 
 * This interface will help in making the persistence manager extensible
 * on the initialization phase.
 *
 */
public interface PersistenceManagerExtension {
	
	/**
	 * Each phase gets its context as a single String.
	 */
	public void initExtension (String initContext);
	
	public void executeExtension(String executeContext);
	
	public void uninitExtension(String uninitContext);

}
