/*
 * Runs the game MIDlet. It shows a start screen, hands the display to a PuzzleCanvas running on
 * its own thread, and offers a profile form whose submission goes to a MessageSender. All screens
 * are built by static methods that reach the MIDlet through instance. commandAction dispatches by
 * comparing the pressed Command with the static command fields, which the screen builders replace
 * each time they run. Results from the background send come back through handleResponse and
 * handleError, which replace the current screen.
 */
import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PuzzlePic extends MIDlet implements CommandListener {

	public static PuzzlePic instance;

	public static PuzzleCanvas canvas;
	public static Command okCommand;
	public static Command exitCommand;

	public static Command returnCommand;
	public static Command submitCommand;
	public static Command playCommand;
	public static Command startCommand;
	public static Command retryCommand;
	
    /**
     * Set by showIntro; while it is true, submissions go out under the content ID with EXIT
     * appended.
     */
    public static boolean exitMode = false;

	public static MessageSender profile;
	public static Form profileForm = null;
	/**
	 * Time the profile form was last shown; commandAction ignores commands in the 500 ms after it.
	 */
	private static long lastActionTime;

	/**
	 * setMidlet must run before the MessageSender constructor, which reads application properties
	 * through it. If that constructor throws, profile stays null.
	 */
	public PuzzlePic() 
	{
		instance = this;
		try 
		{
	        MessageSender.setMidlet(this);
			profile = new MessageSender ();	
		} 
		catch (IllegalStateException error) 
		{
			error.printStackTrace();
		} 
	}
	
	/**
	 * Only the first start creates the canvas and shows the start screen; resuming after a pause
	 * leaves the current screen as it is.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (canvas == null) {
			canvas = new PuzzleCanvas();
            showStartScreen();
		}
	}

	public final void showGame ()
	{
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
	}
	
	public void pauseApp() {
		if (canvas != null) {
			PuzzleCanvas.clearPending();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}
	
	public static void showIntro() {
        exitMode = true;
		Form intro = new Form(Strings.introTitle);
		intro.append(Strings.introText);
		
		okCommand = new Command(Strings.acceptLabel, Command.OK, 1);
		exitCommand = new Command(Strings.declineLabel, Command.CANCEL, 1);
		
		intro.addCommand(okCommand);
		intro.addCommand(exitCommand);
		intro.setCommandListener(instance);
		
        Display display = Display.getDisplay(instance);
		display.setCurrent(intro);
	}
	
	/**
	 * The title comes from the MIDlet-Name property, and the optional Intro-Text property is shown
	 * below it.
	 */
	public static final void showStartScreen() {
		Form form = new Form(instance.getAppProperty("MIDlet-Name"));
		if (instance.getAppProperty("Intro-Text") != null)
			form.append(instance.getAppProperty("Intro-Text"));
		startCommand = new Command ("Start", Command.OK, 1);
		form.addCommand(startCommand);
		form.setCommandListener(instance);
		
        Display display = Display.getDisplay(instance);
		display.setCurrent(form);
	}

	public final static void showForm() {
		PuzzlePic.buildProfileForm();
        Display display = Display.getDisplay(instance);
        display.setCurrent(profileForm);
		lastActionTime = System.currentTimeMillis();
	}
	
	public static void showInfo() {
		Form infoForm = new Form(Strings.dialogTitle);
		infoForm.append(Strings.infoMessage);
		
        Display display = Display.getDisplay(instance);
		display.setCurrent(infoForm);
	}
	
	/**
	 * Uses the returnCommand and playCommand created by buildProfileForm, so the profile form must
	 * have been built before this runs.
	 */
	public static void showMessages(String[] messages) {
		Form notice = new Form(Strings.dialogTitle);
		int len = messages.length;
		for (int i = 0; i < len; i++) {
			notice.append(messages[i]);
		}
		notice.append(Strings.footerText);
		notice.addCommand(PuzzlePic.returnCommand);
        notice.addCommand(PuzzlePic.playCommand);
		notice.setCommandListener(instance);
		
		Display display = Display.getDisplay(instance);
		display.setCurrent(notice);		
	}

	public static void showNotice(String[] messages) {
		Form notice = new Form(Strings.dialogTitle);
		int len = messages.length;
		for (int i = 0; i < len; i++) {
			notice.append(messages[i]);
		}
		notice.addCommand(PuzzlePic.returnCommand);
		notice.setCommandListener(instance);
		
		Display display = Display.getDisplay(instance);
		display.setCurrent(notice);		
	}
	
	public static void showRetryMessages(String[] messages) {
		Form notice = new Form(Strings.dialogTitle);
		int len = messages.length;
		for (int i = 0; i < len; i++) {
			notice.append(messages[i]);
		}
		// A new retry command is made on each call; commandAction matches it by identity and
		// returns to the profile form.
		PuzzlePic.retryCommand = new Command(Strings.backLabel, Command.OK, 1);
        notice.addCommand(PuzzlePic.retryCommand);
		notice.setCommandListener(instance);
		
		Display display = Display.getDisplay(instance);
		display.setCurrent(notice);		
	}

	/**
	 * Item order matters: commandAction reads the header string at index 0, the phone at index 1,
	 * the name at index 2 only when queryPhone is true, and the input field after them.
	 */
	public static void buildProfileForm() {
		PuzzlePic.profileForm = new Form(Strings.dialogTitle);
		String profileName = PuzzlePic.profile.senderName;
		String profilePhone = PuzzlePic.profile.senderPhone;
		
		profileForm.append(Strings.profileHeader);
		
		TextField telField = new TextField(Strings.phoneFieldLabel, profilePhone, 16, TextField.ANY);
		profileForm.append(telField);
		
		if (profile.queryPhone) {
			TextField nameField = new TextField(Strings.nameFieldLabel, profileName, 20, TextField.ANY);
			profileForm.append(nameField);
		}
		
		TextField inputTextField = new TextField(Strings.extraFieldLabel, "", 20, TextField.PHONENUMBER);
		profileForm.append(inputTextField);
		
		// Commands are recreated on each build, so the static fields refer to the ones on the
		// latest form.
		PuzzlePic.returnCommand = new Command(Strings.backLabel, Command.CANCEL, 1);
		PuzzlePic.submitCommand = new Command(Strings.submitLabel, Command.OK, 1);
        PuzzlePic.playCommand = new Command(Strings.playLabel, Command.OK, 1);
		
        profileForm.addCommand(PuzzlePic.submitCommand);
		profileForm.addCommand(PuzzlePic.returnCommand);
		profileForm.setCommandListener(instance);
	}
	
    public void commandAction(Command command, Displayable displayable) {

		TextField phoneNumber = null;
		TextField senderName = null;
		TextField inputMessage = null;
		String message;
		
		// Any command within 500 ms of showForm is dropped, whichever screen it came from.
		if (System.currentTimeMillis() - lastActionTime < 500) {
			return;
		}
		
		if (command == submitCommand) {
			Form form = (Form) displayable;
            int index = 1;
			phoneNumber = (TextField)form.get(index++);
			profile.setSenderPhone(phoneNumber.getString());
			
			message = null;
			if (profile.queryPhone) {
				senderName = (TextField)form.get(index++);
				message = senderName.getString();
				if (message != null) {
					profile.setSenderName(message);
				}
				
				inputMessage = (TextField)form.get(index++);
			} else {
				inputMessage = (TextField)form.get(index++);
			}
			message = inputMessage.getString();
			
			// A blank or whitespace-only entry shows the retry screen and sends nothing.
			if( message.trim().equals("") )
			{
				showRetryMessages(new String[] {Strings.emptyInputMessage});
				return;
			}
			
			if (message != null) {
				if( exitMode) { profile.send(profile.contentId + "EXIT", message, this); }
				else { profile.send(profile.contentId, message, this); }
			}
			
			// The send runs on its own thread, so this info screen appears at once and
			// handleResponse or handleError replaces it later.
			showInfo();
		} 
		else if (command == returnCommand) {
			showGame();
		}
		else if (command == okCommand || command == playCommand || command == retryCommand) {
			showForm();
		}
		else if (command == exitCommand) {
			PuzzleCanvas.running = false;	
		}
		else if (command == startCommand) {
			// The canvas is started as a Runnable on a new thread after it becomes the current
			// screen.
			showGame();
			Thread thread = new Thread(canvas);
			thread.start();
		}
	}
	
	/**
	 * Called from the send thread. Codes 200 and 201 show the success text. Any other code,
	 * including the -1 from an unparsable body, shows the error header with the server's message.
	 */
	public final void handleResponse(int statusCode, String errorMessage) {
		
		String[] messages = new String[] { "", "" };
		switch(statusCode) {
			case HttpConnection.HTTP_OK:
			case HttpConnection.HTTP_CREATED:
				messages[0] = Strings.successMessage;
				break;
			case 105:
				messages[0] = Strings.notFoundMessage;
				break;
			default:
				messages[0] = Strings.errorHeader;
				messages[1] = errorMessage != null ? errorMessage : "";
				break;
		}
		showMessages(messages);
	}
	
	public final void handleError(Throwable error) {
        String[] notice = new String[] { "", "", "" };
        // The checks run in this order so that an HttpStatusException of kind 1 shows as a network
        // error and only other kinds reach the status-code branch. For example, message Quota with
        // code 402 shows Quota, then a space and an opening bracket, then errorCodeLabel, 402 and
        // a closing bracket.
        if (error instanceof IOException ||
            (error instanceof HttpStatusException && ((HttpStatusException)error).errorType == 1)) 
        {
            notice[0] = Strings.networkErrorHeader;
            notice[2] = Strings.networkErrorMessage;
        } 
        else if (error instanceof SecurityException) 
        {
            notice[0] = Strings.securityErrorHeader;
            notice[2] = Strings.securityErrorMessage;
        } 
        else if (error instanceof IllegalArgumentException) 
        {
            notice[0] = Strings.argumentErrorMessage;
        } 
        else if (error instanceof HttpStatusException) 
        {
            HttpStatusException httpError = (HttpStatusException) error;
            notice[2] = httpError.getMessage() + " (" + Strings.errorCodeLabel + httpError.statusCode + ")";
        } 
        else 
        {
            notice[0] = Strings.genericErrorMessage;
        }
        showNotice(notice);
    }
}
