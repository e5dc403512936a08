/*
 * Collects name/value pairs and serialises them as an application/x-www-form-urlencoded body. add
 * stores every value under its name and keeps repeats. toBytes joins the pairs as name=value
 * separated by &, percent-encoding both sides through encode in the constructor's charset, or the
 * platform default when that is null. detectCharset picks a charset name the device supports, to
 * pass to the constructor.
 */
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FormEncoder {

	private String charset = null;

	private static String unreservedChars = "-_.!~*'()\"";
	
	/**
	 * Maps each name to a Vector of its values, in the order they were added.
	 */
	private Hashtable params = new Hashtable();
	
	public FormEncoder (String encoding) {
		charset = encoding;
	}
	
	/**
	 * Returns the first of UTF-8 or UTF8 that getBytes accepts, or null if neither is accepted;
	 * null makes the encoder fall back to the default charset.
	 */
	public static String detectCharset() {
	    String sample = new String("Foobar");
	    String[] testCharset = new String[] {"UTF-8", "UTF8"};
	    String newCharset = null;
	    
	    for (int i = 0; i < testCharset.length; i++) {
	        try {
	            sample.getBytes(testCharset[i]);
	            newCharset = testCharset[i];
	            break;
	        } catch (UnsupportedEncodingException e) {
	        }
	    }
	    return newCharset;
	}

	public final void add(String name, String value)
	throws IllegalArgumentException {
		Vector p;
		
		if (name == null || value == null) {
			throw new IllegalArgumentException();
		}

		p = (Vector) params.get(name);
		if (p == null) {
			p = new Vector(5);
			params.put(name, p);
		}
		p.addElement(value);
	}

	public final byte[] toBytes()
	throws UnsupportedEncodingException {
	    Vector v;
	    StringBuffer sb;
	    Enumeration keys;
	    Enumeration vals;
	    Object key;
	    String name;
	    String value;
	    
	    sb = new StringBuffer();
	    
	    // Names come out in Hashtable order, not add order. Values under one name keep their
	    // order, so add a=1 then a=x y yields a=1&a=x%20y.
	    keys = params.keys();
	    while (keys.hasMoreElements()) {
	    	key = keys.nextElement();
	    	v = (Vector) params.get(key);
	    	vals = v.elements();
	    	while (vals.hasMoreElements()) {
	    		value = (String) vals.nextElement();
	    		if (sb.length() > 0) {
	    			sb.append('&');
	    		}
	    		sb.append(encode((String) key));
	    		sb.append('=');
	    		sb.append(encode(value));
	    	}
	    }
	    
	    if (charset != null) {
	    	return sb.toString().getBytes(charset);
	    } else {
	    	return sb.toString().getBytes();
	    }
	}

	/**
	 * Maps 0 to 15 to an uppercase hex digit, e.g. 12 gives 'C'.
	 */
	private static char hexDigit (int x) {
		return (x < 10) ? (char) ('0' + x) : (char) ('A' + (x - 10));
	}
	
	/**
	 * The text is taken as bytes in the charset. Letters, digits and the marks in unreservedChars
	 * pass through unchanged. Every other byte becomes %XY, e.g. space gives %20, '=' gives %3D
	 * and an e with an acute accent gives %C3%A9 in UTF-8.
	 */
	private String encode(String s)
	throws UnsupportedEncodingException {
		byte[] bytes;
		char c;
		boolean safe;
		int i;
		int v;
		StringBuffer sb;
		int len;
		
		sb = new StringBuffer();
		bytes = (charset != null) ? s.getBytes(charset) : s.getBytes();
		len = bytes.length;
		for (i = 0; i < len; i++) {
			// Masking with 0xff turns a negative byte such as -61 into 195, so the hex digits come
			// out as C3.
			c = (char) (bytes[i] & 0xff);
			safe =   ((c >= '0' && c <= '9')
		        || (c >= 'a' && c <= 'z')
		        || (c >= 'A' && c <= 'Z'));
			if (safe) {
				sb.append(c);
			} else {
				v = unreservedChars.indexOf(c);
				if (v >= 0) {
					sb.append(c);
				} else {
					sb.append('%');
					sb.append(hexDigit((c & 0xf0) >> 4));
					sb.append(hexDigit(c & 0x0f));
				}
			}
		}
		return sb.toString();
	}
}
