/*
 * Adds two optional key/value tables to a FormEncoder as extra form fields, each key tagged with a
 * prefix for its table.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class ExtraParams {

	public Hashtable urlParams = null;
	
	public Hashtable msgParams = null;
	
	public final void addTo(FormEncoder params) {
		addParams(params, "TAG_MSG_", msgParams);
		addParams(params, "TAG_URL_", urlParams);
	}
	
	/**
	 * Each key becomes prefix plus key.toString(), so key foo in msgParams gives TAG_MSG_foo.
	 * Entries with a null value are skipped, and a null table or encoder adds nothing.
	 */
	private static void addParams(FormEncoder params, 
	                        String prefix, Hashtable kvTable) {
	    
	    Enumeration kElmt;
	    Object key;
	    Object valObj;
	    String valStr;
	
		if (kvTable == null || params == null) {
			return;
		}
		
		kElmt = kvTable.keys();
		while (kElmt.hasMoreElements()) {
			key = kElmt.nextElement();
			if (key == null) {
				continue;
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(prefix);
			sb.append(key.toString());
			String keyStr = sb.toString();
			valObj = kvTable.get(key);
			if (valObj != null) {
				valStr = valObj.toString();
				params.add(keyStr, valStr);
			}
		}
	}
}
