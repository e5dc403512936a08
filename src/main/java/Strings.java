/**
 * Holds the user-visible texts shown by PuzzlePic, which loadStrings reads from the /str.txt
 * resource, one text per line. Every field stays null until loadStrings has run, so it must be
 * called before any screen is built.
 */
public final class Strings {

    public static String acceptLabel;
    public static String declineLabel;
    public static String backLabel;
    public static String dialogTitle;
    public static String playLabel;
    public static String submitLabel;
    public static String introTitle;
    public static String introText;
    public static String newGameLabel;
    public static String profileHeader;
    public static String nameFieldLabel;
    public static String phoneFieldLabel;
    public static String extraFieldLabel;
    public static String infoMessage;
    /**
     * errorHeader opens the failure screen from handleResponse, above the server's message.
     */
    public static String errorHeader;
    public static String notFoundMessage;
    public static String successMessage;
    public static String footerText;
    public static String genericErrorMessage;
    /**
     * networkErrorHeader and networkErrorMessage fill the first and third lines of the notice for
     * an IOException or a kind 1 error.
     */
    public static String networkErrorHeader;
    public static String networkErrorMessage;
    public static String securityErrorHeader;
    public static String securityErrorMessage;
    public static String argumentErrorMessage;
    public static String emptyInputMessage;
    public static String errorCodeLabel;

    /**
     * Each field is tied to a fixed line index, so the lines in the file must stay in this order;
     * adding or removing a line shifts every later text.
     */
    public static void loadStrings() {
        // If /str.txt is missing, every field keeps its current value.
        byte[] strings = ResourceUtil.readResource("/str.txt");
        if (strings != null) {
            // getRecord returns null for an index past the file's last complete line, and new
            // String on null throws NullPointerException. The file therefore needs at least 35
            // lines, each ending in a carriage return and line feed.
            new String(ResourceUtil.getRecord(0, strings));
            acceptLabel = new String(ResourceUtil.getRecord(1, strings));
            declineLabel = new String(ResourceUtil.getRecord(2, strings));
            backLabel = new String(ResourceUtil.getRecord(3, strings));
            new String(ResourceUtil.getRecord(4, strings));
            new String(ResourceUtil.getRecord(5, strings));
            dialogTitle = new String(ResourceUtil.getRecord(6, strings));
            playLabel = new String(ResourceUtil.getRecord(7, strings));
            new String(ResourceUtil.getRecord(8, strings));
            new String(ResourceUtil.getRecord(9, strings));
            submitLabel = new String(ResourceUtil.getRecord(10, strings));
            introTitle = new String(ResourceUtil.getRecord(11, strings));
            new String(ResourceUtil.getRecord(12, strings));
            introText = new String(ResourceUtil.getRecord(13, strings));
            newGameLabel = new String(ResourceUtil.getRecord(14, strings));
            new String(ResourceUtil.getRecord(15, strings));
            profileHeader = new String(ResourceUtil.getRecord(16, strings));
            nameFieldLabel = new String(ResourceUtil.getRecord(17, strings));
            phoneFieldLabel = new String(ResourceUtil.getRecord(18, strings));
            extraFieldLabel = new String(ResourceUtil.getRecord(19, strings));
            infoMessage = new String(ResourceUtil.getRecord(20, strings));
            errorHeader = new String(ResourceUtil.getRecord(21, strings));
            notFoundMessage = new String(ResourceUtil.getRecord(22, strings));
            successMessage = new String(ResourceUtil.getRecord(23, strings));
            footerText = new String(ResourceUtil.getRecord(24, strings));
            new String(ResourceUtil.getRecord(25, strings));
            new String(ResourceUtil.getRecord(26, strings));
            genericErrorMessage = new String(ResourceUtil.getRecord(27, strings));
            networkErrorHeader = new String(ResourceUtil.getRecord(28, strings));
            networkErrorMessage = new String(ResourceUtil.getRecord(29, strings));
            securityErrorHeader = new String(ResourceUtil.getRecord(30, strings));
            securityErrorMessage = new String(ResourceUtil.getRecord(31, strings));
            argumentErrorMessage = new String(ResourceUtil.getRecord(32, strings));
            emptyInputMessage = new String(ResourceUtil.getRecord(33, strings));
            // errorCodeLabel, the last index read, is placed right before the numeric code in
            // handleError.
            errorCodeLabel = new String(ResourceUtil.getRecord(34, strings));
        }
    }
}
