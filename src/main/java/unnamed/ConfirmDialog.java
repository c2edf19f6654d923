/*
 * Shows a form with a title line, a detail line and two commands, and passes the user's choice on:
 * the negative command goes to controller, any other command to confirmListener, each with the
 * controller's previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import com.soltavex.j2me.AgentView;

public final class ConfirmDialog implements CommandListener {

	public ResultListener confirmListener;
	public AgentView controller;
	public Form form;
	public StringItem titleItem;
	public StringItem detailItem;
	private Command yesCommand;
	private Command noCommand;
	
	public ConfirmDialog(String title) {
		titleItem = new StringItem("", "");
		detailItem = new StringItem("", "");
		yesCommand = new Command("Yes", Command.OK, 102);
		noCommand = new Command("No", Command.CANCEL, 103);
		form = new Form(title);
		form.append(titleItem);
		form.append(detailItem);
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		form.setCommandListener(this);
		// Both listeners start null, so callers must assign them before the form is shown, because
		// commandAction calls through them unchecked.
		controller = null;
		confirmListener = null;
	}
	
	public final void setButtonLabels(String yesText, String noText) {
		// commandAction tells the buttons apart by identity, so the old commands are removed and
		// the fields are pointed at the new instances, which keep the OK and CANCEL types.
		form.removeCommand(yesCommand);
		form.removeCommand(noCommand);
		yesCommand = new Command(yesText, Command.OK, 102);
		noCommand = new Command(noText, Command.CANCEL, 103);
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
	}
	
	public final void commandAction(Command c, Displayable d) {
		if (c == noCommand) {
			controller.acceptTerms(controller.getPreviousScreen());
		} else {
			confirmListener.handleBackOrDone(controller.getPreviousScreen());
		}
	}
}
