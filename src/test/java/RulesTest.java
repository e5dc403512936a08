/*
 * Checks, without the emulator, how resource records are split, how reply text becomes a status
 * code and message, and how form bodies are encoded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;

/** The rules under the jobs: resource records, the reply status and the form body. */
public class RulesTest {

	@Test
	public void getRecordReadsCrLfLinesOnly() {
		// Records end only at CRLF. The blank line gives an empty record, the last line counts
		// without a terminator, and an index past it gives null.
		byte[] file = "ab\r\n\r\ncd\r\nef".getBytes();
		assertEquals("ab", new String(ResourceUtil.getRecord(0, file)));
		assertEquals("", new String(ResourceUtil.getRecord(1, file)));
		assertEquals("cd", new String(ResourceUtil.getRecord(2, file)));
		assertNull(ResourceUtil.getRecord(3, file));
	}

	@Test
	public void parseErrorSplitsCodeFromText() {
		// A leading number becomes statusCode and the rest becomes the message; without one, the
		// code is -1 and the whole text is kept.
		HttpStatusException error = MessageSender.parseError("105 Unknown");
		assertEquals(105, error.statusCode);
		assertEquals("Unknown", error.getMessage());
		error = MessageSender.parseError("Unknown");
		assertEquals(-1, error.statusCode);
		assertEquals("Unknown", error.getMessage());
		error = MessageSender.parseError("No such number");
		assertEquals(-1, error.statusCode);
		assertEquals("No such number", error.getMessage());
	}

	@Test
	public void formEncoderEscapesAndRepeatsNames() throws Exception {
		FormEncoder form = new FormEncoder("UTF-8");
		form.add("A", "x y");
		// Repeated names are kept, a space becomes %20 rather than '+', and '=' is escaped.
		form.add("A", "p=q");
		assertEquals("A=x%20y&A=p%3Dq", new String(form.toBytes(), "UTF-8"));
	}

	@Test
	public void extraParamsArePrefixedAndNullTableSkipped() throws Exception {
		ExtraParams extra = new ExtraParams();
		extra.msgParams = new Hashtable();
		extra.msgParams.put("text", "hi");
		FormEncoder form = new FormEncoder(null);
		// urlParams is still null here and adds nothing.
		extra.addTo(form);
		assertEquals("TAG_MSG_text=hi", new String(form.toBytes()));

		extra.urlParams = new Hashtable();
		extra.urlParams.put("page", new Integer(2));
		form = new FormEncoder(null);
		extra.addTo(form);
		String[] pairs = new String(form.toBytes()).split("&");
		// Sorted because the pairs come out in Hashtable order, which is unspecified; the Integer
		// value is written as its text.
		Arrays.sort(pairs);
		assertEquals("[TAG_MSG_text=hi, TAG_URL_page=2]", Arrays.toString(pairs));
	}
}
