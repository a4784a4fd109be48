/*
 * Process-wide asynchronous logger: log calls on any thread enqueue a message, and one background
 * thread hands each message to every configured provider. The first service() call builds the
 * singleton. It reads provider classes from the application configuration, creates them by
 * reflection and starts the thread. The thread initializes the providers, dispatches until stopped
 * and the queue is empty, then uninitializes them.
 */
package com.renbetix.util.logging;

import com.renbetix.util.configuration.ApplicationConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class LogProcessingService implements LoggingService {
	/**
	 * Verbosity levels, with larger numbers for more detail, from DEBUG at 1024 down to NONE at 0.
	 * A message carries only the level's name.
	 */
	public enum MsgLevel{
		DEBUG(1024),
		INFO(768),
		WARNING(512),
		EXCEPTIONS(128),
		NONE(0);
		
		private int level;
		
		MsgLevel(int level) {
			this.level = level;
		}
		
		public int getLevel() {
			return level;
		}
	}	
	private static LogProcessingService instance = null;
	private MsgLevel defaultLevel = MsgLevel.INFO;
	private LinkedBlockingQueue<LogMessage> processMessages = new LinkedBlockingQueue<LogMessage>();
	private Thread loggingThread = null;
	private Map<String, LogProcessingServiceProvider> providers = new HashMap<String, LogProcessingServiceProvider>();
	/**
	 * Set by the logging thread once the providers are initialized. stop waits for it, and
	 * volatile makes the write visible across threads.
	 */
	volatile boolean ready = false;
	volatile boolean running = true;
	
	/**
	 * Each configuration key is a provider class name and its value is the constructor argument. A
	 * non-empty value selects a String constructor, otherwise the no-argument one is used. A
	 * provider that fails to load is printed and skipped, and HashMap order decides the order in
	 * which providers see messages.
	 */
	private LogProcessingService() {
		// Load logger providers
		final Map<String, String> configuration = ApplicationConfiguration.getConfiguration().getApplicationSettings(LogProcessingService.class.getCanonicalName());
		if(configuration != null) {
			for(String name : configuration.keySet()) {
				String providerClass = name;
				String providerArgs = configuration.get(name);
				
				System.out.println("providerClass:" + name + " = " + providerClass);
				System.out.println("providerArgs:" + name + " = " + providerArgs);
				
				try {
					if(providerArgs != null && !providerArgs.isEmpty()) {
						providers.put(providerClass, (LogProcessingServiceProvider)Class.forName(providerClass).getConstructor(String.class).newInstance(providerArgs));
					} else {
						providers.put(providerClass, (LogProcessingServiceProvider)Class.forName(providerClass).newInstance());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		startLoggingThread();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance and one logging thread.
	 */
	private synchronized static LogProcessingService getServiceInstance() {
		if (instance == null) {
			instance = new LogProcessingService();
		}
		return instance;
	}
	
	public static LoggingService service() {
		return getServiceInstance();
	}
	
	/**
	 * Wraps the singleton so that every message carries the class's simple name as its source.
	 * stop still stops the shared service.
	 */
	public static LoggingService service(final Class<?> source) {
		final String sourceName = source.getSimpleName();
		final LogProcessingService wrappedInstance = (LogProcessingService)service();
		return new LoggingService() {
			@Override
			public void log(String message) {
				wrappedInstance.log(wrappedInstance.defaultLevel, message, sourceName);
			}

			@Override
			public void log(MsgLevel level, String message) {
				wrappedInstance.log(level, message, sourceName);
			}
			
			@Override
			public void stop() {
				wrappedInstance.stop();
			}
		};
	}
	
	protected Thread startLoggingThread() {
		loggingThread = new Thread() {
			@Override
			public void run() {
				System.out.println("startLoggingThread::Enter...");
				try {
					initProviders();
					do {
						try {
							ready = true;
							// The 5-second timeout lets the loop recheck running while idle, so a
							// stop may take up to about that long to be noticed.
							final LogMessage message = processMessages.poll(5, TimeUnit.SECONDS);
							if(message != null) {
								for(LogProcessingServiceProvider p : providers.values()) {
									try {
										p.providerMessage(message);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}																
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					} while(running || !processMessages.isEmpty());
					uninitProviders();
				} catch(Exception e) {
					e.printStackTrace();
				}
				System.out.println("startLoggingThread::exit...");
			}
		};
		// A daemon thread does not keep the JVM alive, so messages still queued when the JVM exits
		// without stop are not written.
		loggingThread.setDaemon(true);
		loggingThread.start();
		
		return loggingThread;
	}
	
	public void log(String message) {
		log(defaultLevel, message);
	}
	
	public void log(final MsgLevel level, final String message) {
		log(level, message, null);
	}
	
	public void log(final MsgLevel level, final String message, final String source) {
		// Time and thread name are captured here on the caller, because the message is formatted
		// later on the logging thread.
		final Date now = new Date();
		final String threadName = Thread.currentThread().getName(); 
		
		// create message and add to queue
		processMessages.offer(new LogMessage() {
			@Override public String getLevel() { return level.toString(); }
			@Override public Date getDate() { return now; }
			@Override public String getThreadName() { return threadName; }
			@Override public String getMessage() { return message; }
			@Override public String getFullMessage() { return null; }
			@Override public String getSource() { return source; }
		});
	}
	
	public static void logMessage(String message) {
		service().log(message);
	}
	
	public static void logMessage(MsgLevel level, String message) {
		service().log(level, message);
	}
	
	/**
	 * Sleeps in 5-second steps until the queue is empty and the thread is ready, then joins the
	 * thread, which ends after the providers are uninitialized. An interrupt prints the trace and
	 * returns without joining.
	 */
	public void stop() {
		running = false;
		
		if(loggingThread != null) {
			try {
				while(processMessages.size() > 0 || !ready) {
					Thread.sleep(5000);
				}
				
				loggingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void initProviders() {
		for(LogProcessingServiceProvider p : providers.values()) {
			try {
				p.providerInit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void uninitProviders() {
		for(LogProcessingServiceProvider p : providers.values()) {
			try {
				p.providerUninit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
}
