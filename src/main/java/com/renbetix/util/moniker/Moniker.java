package com.renbetix.util.moniker;

import com.renbetix.util.IDispose;
import com.renbetix.util.IMoniker;
import com.renbetix.util.JVMEnvironmentHelper;
import com.renbetix.util.system.io.ZipMonikerImpl;
import com.renbetix.util.xml.XMLHelper;

import java.io.InputStream;
import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Moniker {
	public static final String CONST_PROTOCOL_INDICATOR = "://";
	/**
	 * Separates an archive path from an entry name, as in the archive moniker built in main.
	 */
	public static final String CONST_ITEM_INDICATOR = "!";
	
	static {
		System.setProperty("moniker.protocol.object.archive", "com.renbetix.util.system.io.ZipMonikerImpl");
		System.setProperty("moniker.protocol.object.zip", "com.renbetix.util.system.io.ZipMonikerImpl");
		System.setProperty("moniker.protocol.object.file", "com.renbetix.util.system.io.FileMonikerImpl");
		System.setProperty("moniker.protocol.object.blob", "com.renbetix.util.system.io.BLOBMonikerImpl");
		System.setProperty("moniker.protocol.object.http", "com.renbetix.util.system.io.HTTPMonikerImpl");
		System.setProperty("moniker.protocol.object.progid", "com.renbetix.util.system.io.ClassMonikerImpl");
		System.setProperty("moniker.protocol.object.jspl", "com.renbetix.util.system.io.JSPLMoniker");
		System.setProperty("moniker.protocol.object.documents", "com.renbetix.util.system.io.DocumentMonikerImpl");
		System.setProperty("moniker.protocol.object.dmaimage", "com.renbetix.util.system.io.DMAImageMonikerImpl");
		System.setProperty("moniker.protocol.object.cowarchive", "com.renbetix.util.system.io.COWZipMonikerImpl");
		System.setProperty("moniker.protocol.object.transaction", "com.renbetix.util.system.io.TransactionMonikerImpl");
		System.setProperty("moniker.protocol.object.xpath", "com.renbetix.util.system.io.XPathQueryMoniker");
		System.setProperty("moniker.protocol.object.vdir", "com.renbetix.util.system.io.VirtualFileMonikerImpl");
		System.setProperty("moniker.protocol.object.trnstg", "com.renbetix.util.system.io.TransactionStorageMonikerImpl");
		System.setProperty("moniker.protocol.object.joblog", "com.renbetix.util.system.io.JogLogMonikerImpl");
		System.setProperty("moniker.protocol.object.dtaara", "com.renbetix.util.system.io.DataAreaMonikerImpl");
	}

	/**
	 * Splits at the first :// and trims the protocol: for " zip ://data/a.zip" it returns zip and
	 * leaves data/a.zip in sbRemainder. Without ://, the protocol is file and the whole string is
	 * the remainder. Null input or an exception gives null.
	 */
	private static String __getMonikerProtocol(String strMoniker, StringBuffer sbRemainder) {
		String strRet = null;
		
		try {
			if(strMoniker != null) {
				int cIndex = strMoniker.indexOf(CONST_PROTOCOL_INDICATOR);
				if(cIndex != -1) {
					strRet = strMoniker.substring(0, cIndex);
					if(strRet != null) {
						strRet = strRet.trim();
						if(sbRemainder != null) {
							sbRemainder.setLength(0);
							sbRemainder.append(strMoniker.substring(cIndex+CONST_PROTOCOL_INDICATOR.length()));
						}
					}
				} else {
					// assume file
					strRet = "file";
					sbRemainder.setLength(0);
					sbRemainder.append(strMoniker);
				}
			}
		} catch(Exception e) {
			strRet = null;
			
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
				JVMEnvironmentHelper.DbgOut("Moniker::__getMonikerProtocol Exception:" + e.toString());
			}
		}
		
		return strRet;
	}
	
	/**
	 * Returns the registered class name, or null for a protocol that has no registration.
	 */
	private static String __getMonikerProtocolObject(String strMonikerProtocol) {
		String strRet = null;
		
		try {
			strRet = System.getProperties().getProperty("moniker.protocol.object." + strMonikerProtocol);
		} catch(Exception e) {
		}
		return strRet;
	}
	
	
	public static IMoniker parseMoniker(String strMonikerItem) {
		IMoniker pMon = null;
		String strMonikerObj = null;
		StringBuffer sbRemainder = new StringBuffer();
		
		try {
			strMonikerObj = __getMonikerProtocolObject(__getMonikerProtocol(strMonikerItem, sbRemainder));
			if(strMonikerObj != null) {
				String strArgs[] = new String[1];
				Class clsMonikersCtor[] = new Class[1];
				clsMonikersCtor[0] = String.class;
				strArgs[0] = sbRemainder.toString();
				// Handler classes need a public constructor that takes a single String.
				pMon = (IMoniker)Class.forName(strMonikerObj).getConstructor(clsMonikersCtor).newInstance(strArgs);
			}
		} catch(Exception e) {
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
				JVMEnvironmentHelper.DbgOut("Moniker::parseMoniker Exception: " + e.toString());
			}
		}
		
		return pMon;
	}

	
	
	public static IMoniker parseMonikerItem(IMoniker pMonLeft, String strMonikerItem) {
		IMoniker pMon = null;
		
		try {
			if(strMonikerItem != null) {
				strMonikerItem.indexOf(CONST_ITEM_INDICATOR);
			}
		} catch(Exception e) {
			if(JVMEnvironmentHelper.RUNTIME_OPTIMIZATION_LEVEL > 5) {
				JVMEnvironmentHelper.DbgOut("Moniker::parseMonikerItem Exception: " + e.toString());
			}
		}
		
		return pMon;
	}
	
	
	public static String[] getRegisteredMonikerHandlers() {
		return null;
	}
	
	/**
	 * Returns null when the string does not parse. The moniker is disposed in the finally block
	 * after the stream is requested, including when the request throws.
	 */
	public static InputStream helperGetMonikerStream(String strMoniker) {
		InputStream in = null;
		IMoniker pMon = parseMoniker(strMoniker);
		if(pMon != null) {
			try {
				in = pMon.getMonikerInputStream();
			} finally {
				if(pMon instanceof IDispose) {
					((IDispose)pMon).dispose();
				}
			}
		}
		return in;
	}
	
	
	
	/**
	 * Test driver: args[0] names an XML document whose root element name and docControlId
	 * attribute are printed. With exactly two arguments, args[1] is passed to
	 * ZipMonikerImpl.ZipDirectory. args[1] and args[2] then build an archive moniker that is
	 * opened and disposed, and all exceptions are swallowed.
	 */
	public static void main(java.lang.String[] args){
		try {
			if(args.length == 0) {
				return;
			}

			if(args.length == 2) {
				ZipMonikerImpl.ZipDirectory(args[1]);
			}

			// used to setup debug output
			JVMEnvironmentHelper.setBuildEnvironment(true);
			JVMEnvironmentHelper.setDbgOutWriter(new PrintWriter(System.out));		
			
			
			
			// Re-applies five of the mappings the static block already set.
			System.setProperty("moniker.protocol.object.zip", "com.renbetix.util.system.io.ZipMonikerImpl");
			System.setProperty("moniker.protocol.object.archive", "com.renbetix.util.system.io.ZipMonikerImpl");
			System.setProperty("moniker.protocol.object.file", "com.renbetix.util.system.io.FileMonikerImpl");
			System.setProperty("moniker.protocol.object.blob", "com.renbetix.util.system.io.BLOBMonikerImpl");
			System.setProperty("moniker.protocol.object.http", "com.renbetix.util.system.io.HTTPMonikerImpl");
			
	
			Document doc = XMLHelper.initNodesFromMoniker(args[0]);
			
			
			if(doc != null) {
				System.out.println("initNodesFromMoniker:" + doc.getNodeName());				
				
				Element elDoc = doc.getDocumentElement();
				if(elDoc != null) {
					System.out.println("elDoc:" + elDoc.getNodeName());
					
					Element elCaseDoc = elDoc;
					if(elCaseDoc != null) {
						System.out.println("elCaseDoc");
						System.out.println("docControlId:" + elCaseDoc.getAttribute("docControlId"));
					}
				}
				
				doc = null;
			}
			
			
			// The ! separates the zip file from the entry named by args[2].
			IMoniker pMon2 = Moniker.parseMoniker("archive://" + args[1] + "/archive.zip!" + args[2]);
			if(pMon2 != null) {
				pMon2.getMonikerInputStream();

				((IDispose)pMon2).dispose();			
			}

		} catch(Exception e) {
		};
	}

}
