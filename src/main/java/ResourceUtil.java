/*
 * Reads a bundled resource into memory and picks single lines out of it by index; Strings uses
 * both to load its text.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class ResourceUtil {

    /**
     * Needs PuzzlePic.instance to be set. Returns null for a missing resource; a read error is
     * printed and the bytes read so far are returned.
     */
    public static byte[] readResource(String resource) {
        
        byte[] bytes = null;
        InputStream is = PuzzlePic.instance.getClass().getResourceAsStream(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        
        if (is == null) {
            return null;
        }
        try {
            while ((b = is.read()) >= 0) {
                out.write(b);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
        		is.close();
        	} catch (Exception e) {
        	}
        }
        bytes = out.toByteArray();
        return bytes;
    }
    
    public static byte[] getRecord(int lookupId, byte[] fileBytes) 
    {
        int nRead = 0;
        byte[] output = null;
        int lineStart = 0;
        int lineEnd;
        
        // For ab\r\ncd\r\n, index 1 moves lineStart to 4 and returns cd when lineEnd reaches 6. An
        // index past the last line, or a last line with no \r, gives null.
        for (lineEnd = 0; lineEnd < fileBytes.length; lineEnd++) {
        
            /*
             * Search for a carriage-return character
             */
            if (fileBytes[lineEnd] == '\r') {
            
                /*
                 * Compare nRead (number of lines read) to the requested lookupId.
                 * Lines are taken as ending in "\r\n".
                 */
                if (nRead == lookupId) {
                    output = new byte[lineEnd - lineStart];
                    System.arraycopy(fileBytes, lineStart, output, 0, output.length);
                    return output;
                } else {
                    lineStart = lineEnd + 2;
                    nRead++;
                }            
            }        
        }
        return output;
    }
}
