package com.renbetix.util.asynch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class holds a Synchronizationtoken Map, that will coordinate between
 * async requests.
 * 
 * 
 */
public class SynchronizationPointManager {
	/**
	 * Implemented by async work holders. isDone must become true once the result is ready, or
	 * synchronizeTarget keeps returning null.
	 */
	static public interface SynchronizationTokenTarget {

		public String getValue();

		public boolean isDone();

		public String getReturnMessage();
		
		public boolean isException();

	}

	// TODO: Make this more thread safe, right now this needs to be managed from
	// the outside

	private static SynchronizationPointManager _instance = new SynchronizationPointManager();

	/**
	 * Keyed by UUID string. An entry stays until its target is collected while done, so a target
	 * that never finishes stays here.
	 */
	private Map<String, SynchronizationTokenTarget> targets;

	private SynchronizationPointManager() {
		// TODO: Make this concurrent hash map.
		targets = Collections.synchronizedMap(new HashMap<String, SynchronizationPointManager.SynchronizationTokenTarget>());
	}

	/**
	 * Issue a synchronization token target that will be kept in the manager
	 * while pending.
	 * 
	 * @param target Valid SynchronizationTokenTarget.
	 * @return Token id value, the target should hold the results associated to
	 *         this value.
	 */
	public String issueSynchToken(SynchronizationTokenTarget target) {
		String strUUID = null;
		UUID uuid = UUID.randomUUID();
		// UUID.toString never returns null, so the put always runs.
		if ((strUUID = uuid.toString()) != null) {
			targets.put(strUUID, target);
		}
		return strUUID;
	}

	/**
	 * Synchronize Target. Will return the target value if the token was found
	 * and was Complete. Will return null and if the target is not present or
	 * not done 
	 *  
	 * @param token String representation of token that associate a target with the
	 *            results of an async process or thread.
	 * @return Valid if target and if the target is done. Null if target cannot
	 *         be found or if the target is not done.
	 */
	public SynchronizationTokenTarget synchronizeTarget(String token) {
		SynchronizationTokenTarget target = null;
		// Three separate map calls, so callers sharing one token must coordinate among themselves.
		if (targets.containsKey(token)) {
			// the target is available, check to see if we're complete.
			if (targets.get(token).isDone()) {
				// Removing on completion means a finished result can be fetched only once; later
				// calls return null.
				target = targets.remove(token);
			}
		} 
		return target;
	}

	/**
	 * Created eagerly and shared by all callers.
	 */
	public static SynchronizationPointManager getManager() {
		return _instance;
	}
}
