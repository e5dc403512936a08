/*
 * Sends a user message as a form-encoded HTTP POST and keeps the sender's name and phone in a
 * device record store. The constructor reads its settings from the MIDlet's application
 * properties, so setMidlet must be called first. It only sets ready when both CM-Publisher-ID and
 * CM-Application-Content-ID exist. send builds the body with FormEncoder on the caller's thread,
 * then posts it on a new thread and reports the outcome to the PuzzlePic through handleResponse or
 * handleError. The setters write the sender fields back to the store that the constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class MessageSender {

	/**
	 * Shared by every instance; set once by setMidlet and read by the constructor.
	 */
	public static MIDlet midlet = null;
	
	public String publisherId;
	public String contentId;
	public String recUrl;
	public String senderName;
	public String senderPhone;
	public String protocolVersion;
	
	public boolean queryPhone = true;
	/**
	 * False until the constructor completes; sendInternal refuses to send while it is false.
	 */
	public boolean ready = false;
	public String encoding = null;
    public String preferredStorefront = null;
	
	public MessageSender () throws IllegalStateException {
		if (midlet == null) {
			throw new IllegalStateException(
					"The profile cannot load because the system " +
					"has not been initialized yet.");
		}
		
		// Builds the X-CM-Version header value, 2.0 (midp1.0,build.42,TOS1).
		StringBuffer sb = new StringBuffer();
		sb.append("2.0");
		sb.append(" (");
		sb.append("midp1.0");
		sb.append(',');
		sb.append("build.42");
		sb.append(",TOS");
		sb.append("1");
		sb.append(')');
		
		protocolVersion = sb.toString();
		String value = null;
		value = midlet.getAppProperty("CM-Publisher-ID");
        // A missing ID returns early, which leaves ready false and the remaining fields unset.
        if (value == null) {
			return;
        }
		this.publisherId = value;
		
		value = midlet.getAppProperty("CM-Application-Content-ID");
        if (value == null) {
			return;
        }
		this.contentId = value;
		
		value = midlet.getAppProperty("CM-Rec-URL");
		this.recUrl = value;
		
		this.senderName = "";
		this.senderPhone = "";
		
		value = midlet.getAppProperty("CM-Query-Phone");
		if (value != null) {
			// Only the value off, in any letter case, turns the name field off; any other value
			// leaves it on.
			this.queryPhone = value.toLowerCase().compareTo("off") != 0;
		} else {
			this.queryPhone = true;
		}
		
        value = midlet.getAppProperty("CM-Preferred-Storefront");
        if (value != null) {
            preferredStorefront = value;
        }

		this.encoding = FormEncoder.detectCharset();
		this.loadSender();
		this.ready = true;
	}
	
    /**
     * The first non-null MIDlet is kept; later calls and null are ignored.
     */
    public static synchronized void setMidlet(MIDlet midlet) {
    	if (midlet == null) {
    		return;
    	}
        if (MessageSender.midlet == null) {
            MessageSender.midlet = midlet;
        }
    }
	
	public final void setSenderName(String value) {
		this.senderName = value != null ? value : "";
		saveSender();
	}
	
	/**
	 * Cuts the phone to 16 characters, the same limit as the profile form's phone field, before
	 * saving.
	 */
	public final void setSenderPhone(String value) {
		if (value != null) {
			if (value.length() > 16) {
				value = value.substring(0, 16);
			}
			this.senderPhone = value;
		} else {
			this.senderPhone = "";
		}
		saveSender();
	}
	
	/**
	 * Reads the first record as an int version, then phone and name as UTF strings, which is the
	 * order saveSender writes them. Any failure, including a record in another layout, resets both
	 * fields to empty.
	 */
	private void loadSender() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(
					"CM-RMS-Sender2.0", true);
			RecordEnumeration re = store.enumerateRecords(
                null /* filter */, null /* comparator */, true /* update */);
			if (re.hasNextElement()) {
				DataInputStream dis;
				dis = new DataInputStream(
						new ByteArrayInputStream(re.nextRecord()));
				dis.readInt(); /* The version number. */
				this.senderPhone = dis.readUTF();
				this.senderName = dis.readUTF();
			}
		} catch (Exception error) {
			this.senderPhone = "";
			this.senderName = "";
		} finally {
			try {
                if(store != null) {
                    store.closeRecordStore();
                }
			} catch (RecordStoreNotOpenException rsnoe) {
			} catch (RecordStoreException rse) {
            }
		}
	}
	
	/**
	 * Overwrites the first record if one exists and otherwise adds one, so the store keeps a
	 * single sender record. Errors are dropped, so the new values then exist only in memory.
	 */
	private void saveSender() {
		RecordStore store = null;
		ByteArrayOutputStream baos;
		byte [] rec;
		DataOutputStream dos;
		
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			final int MESSAGE_SENDER_RMS_VERSION = 1;
			dos.writeInt(MESSAGE_SENDER_RMS_VERSION);
			dos.writeUTF(this.senderPhone);
			dos.writeUTF(this.senderName);
			rec = baos.toByteArray();
			
			store = RecordStore.openRecordStore(
					"CM-RMS-Sender2.0", true);
			RecordEnumeration re = 
				store.enumerateRecords(null, null, true);
			
			if (re.hasNextElement()) {
				store.setRecord(re.nextRecordId(), rec, 0, rec.length);
			} else {
				store.addRecord(rec, 0, rec.length);
			}
		} catch (Exception error) {
		} finally {
			try {
                if(store != null) {
                    store.closeRecordStore();
                }
			} catch (RecordStoreNotOpenException rsnoe) {
            } catch (RecordStoreException rse) {
			}
		}
	}
	
	public final Object send(String categoryId, String message, PuzzlePic puzzleMIDlet) {
		return sendInternal(categoryId, message, null, puzzleMIDlet);
	}

	/**
	 * Returns null without starting a thread when not ready, when message is null or when the body
	 * can't be built; otherwise it returns the started Runnable.
	 */
	private Object sendInternal (final String categoryId, final String message,
	                               final ExtraParams params,
	                               final PuzzlePic puzzleMIDlet) 
	{
	    Runnable task;
		
		if (!this.ready) {
			return null;
		} 
		if (message == null) {
			return null;
		}
		final byte[] body = buildRequest(categoryId, params, message);
		if (body == null) {
			return null;
		}
		
		task = new Runnable() {
			public void run() {
				byte[] responseBody;
				try {
					responseBody = post(recUrl, body);
				}
				
				catch (Exception ex) {
				    if(puzzleMIDlet != null) {
				        puzzleMIDlet.handleError(ex);
				    }
					return;
				}
				if (puzzleMIDlet != null) {
					int status = HttpConnection.HTTP_OK;
					String summary = null;
					// post only returns a body for status 200, so the body's text decides the
					// status. A body of 200 Sent gives status 200 and summary Sent, while an empty
					// body gives status -1 and the error branch in handleResponse.
					if (responseBody != null) {
						HttpStatusException error = parseError(
							new String(responseBody));
						status = error.statusCode;
						summary = error.getMessage();
					}
					puzzleMIDlet.handleResponse(status, summary);
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
		return task;
	}
	
	/**
	 * Returns null if the charset is unsupported. publisherId and contentId are non-null here
	 * because ready is only set after both were read.
	 */
	private byte[] buildRequest(String categoryId, ExtraParams params, String message) {
		FormEncoder param = null;
		byte[] result = null;
		
		try {
			param = new FormEncoder(this.encoding);
			param.add("PUBID", "" + this.publisherId);
			param.add("FROMID", "" + this.contentId);

			param.add("SENDER", senderHeader());
			
			// An empty or null category falls back to the content ID.
			if (categoryId != null && !categoryId.equals("")) {
				param.add("CID", categoryId);
			} else {
				param.add("CID", "" + this.contentId);
			}
			
            if (preferredStorefront != null && !preferredStorefront.equals("")) {
            	param.add("HINT", preferredStorefront);
            }
			
			if (message != null) {
				StringBuffer sb = new StringBuffer();
				sb.append("\"");
				sb.append(message);
				sb.append("\"");
				param.add("RECEIVER", sb.toString());
			}
			
			if (params != null) {
				params.addTo(param);
			}
			
			result = param.toBytes();
		} catch (UnsupportedEncodingException unsupEncExc) {
			unsupEncExc.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Yields the name in quotes, then a space and the phone, e.g. "Ann" 555. The name is left out
	 * when queryPhone is false, which gives "" 555.
	 */
	private String senderHeader() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("\"");
		if(this.senderName != null && this.queryPhone) {
			sb.append(this.senderName);
		}
		sb.append("\" ");
		if(this.senderPhone != null ) {
			sb.append(this.senderPhone);
		}
		
		return sb.toString();
	}
	
	/**
	 * Synchronized, so concurrent sends from one instance post one after another. Returns the body
	 * for status 200, throws a parsed HttpStatusException for 202, and throws with kind 1 for any
	 * other status.
	 */
	public final synchronized byte[] post(String url, byte[] data)
	
	throws IOException, SecurityException, HttpStatusException {
		HttpConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		ByteArrayOutputStream baos = null;
		byte[] responseBody = null;
		
		try {
			conn = (HttpConnection) Connector.open(url,
				Connector.READ_WRITE, true);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Language", "en-US");
			conn.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length",
				Integer.toString(data.length)); 
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("X-CM-Version", protocolVersion);
			conn.setRequestProperty("X-CM-Verbose", "2");
			if (this.encoding != null) {
				conn.setRequestProperty("X-CM-Encoding", encoding);
			}
			
			os = conn.openOutputStream();
			os.write(data);
			os.close();
			
			int rc = conn.getResponseCode();
			final int NOT_IMPLEMENTED = 501;
			final int HTTP_VERSION = 505;
			final int INTERNAL_ERROR = 500;
			final int GATEWAY_TIMEOUT = 504;
			final int BAD_GATEWAY = 502;
			
			// These 5xx codes and any other status outside 200 and 202 raise the same kind 1
			// error, which handleError shows as a network error.
			if (rc == NOT_IMPLEMENTED ||
				rc == HTTP_VERSION ||
				rc == INTERNAL_ERROR ||
				rc == GATEWAY_TIMEOUT ||
				rc == BAD_GATEWAY) {
				final int NETWORK_ERROR = 1;
				throw new HttpStatusException(NETWORK_ERROR, rc, "");
			}
			
			if (rc == HttpConnection.HTTP_OK ||
				rc == HttpConnection.HTTP_ACCEPTED) {
				is = conn.openInputStream();
				baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					baos.write(ch);
				}
				baos.close();
				responseBody = baos.toByteArray();
				if (rc ==  HttpConnection.HTTP_ACCEPTED) {
					throw MessageSender.parseError(new String(responseBody));
				}
			} else {
				final int NETWORK_ERROR = 1;
				throw new HttpStatusException(NETWORK_ERROR, rc, "");	
			}
		}

		finally {
			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
			if (conn != null) {
				conn.close();
			}		
		}
		return responseBody;
	}
	
	/**
	 * Splits text of the form code, space, message: 404 Not found gives code 404 and message Not
	 * found. Without a space the code stays -1 and the whole text is the message. A non-numeric
	 * prefix, as in abc def, also gives -1 and keeps the full text. The result has kind 0.
	 */
	public static HttpStatusException parseError(String message) {
		int code = -1;
		try {
			int sep = message.indexOf(' ');
			if (sep != -1) {
				code = Integer.parseInt(message.substring(0, sep));
				message = message.substring(sep + 1);
			}
		} catch (NumberFormatException nfe) {
			code = -1;
		} catch (IndexOutOfBoundsException iobe) {
			message = null;
		}
		final int SERVER_ERROR = 0;
		return new HttpStatusException(SERVER_ERROR, code, message);
	}
}
