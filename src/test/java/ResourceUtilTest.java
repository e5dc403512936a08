import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceUtilTest {

	@Test
	public void getRecordReadsCrLfLinesOnly() {
		byte[] file = "ab\r\n\r\ncd\r\nef".getBytes();
		assertEquals("ab", new String(ResourceUtil.getRecord(0, file)));
		assertEquals("", new String(ResourceUtil.getRecord(1, file)));
		assertEquals("cd", new String(ResourceUtil.getRecord(2, file)));
		assertNull(ResourceUtil.getRecord(3, file));
	}
}
