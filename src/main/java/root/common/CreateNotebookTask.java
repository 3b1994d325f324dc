/*
 * Runs as a JavaFX background task that creates numbered notes in a notebook through the shared
 * Logic instance, first creating the notebook when no notebook id was given. Titles come from
 * Logic.setFinalTitle in the two basic constructors or from the groups list in the advanced one.
 * The content value picks which createNote overload is used. Each note advances the progress and
 * message, and cancellation is checked before each note and during each pause.
 */
package root.common;

import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.thrift.TException;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

public class CreateNotebookTask extends Task<Void> {

	private Logic logic = Logic.getInstance();
	private String notebookName;
	private String noteBasicName;
	private String content;
	public List<String> groups = new ArrayList<String>();
	private int numberGroups;
	private int iterations;
	boolean advanced;
	private String notebookGuid;

	public CreateNotebookTask(String notebookName, String noteBasicName, int numberGroups, String notebookGuid) {
		this.notebookName = notebookName;
		this.noteBasicName = noteBasicName;
		this.numberGroups = numberGroups;
		this.content = "";
		this.advanced = false;
		this.notebookGuid = notebookGuid;
	}

	public CreateNotebookTask(String notebookName, String noteBasicName, int numberGroups, String content,
			String notebookGuid) {
		this.notebookName = notebookName;
		this.noteBasicName = noteBasicName;
		this.numberGroups = numberGroups;
		this.content = content;
		this.advanced = false;
		this.notebookGuid = notebookGuid;
	}

	public CreateNotebookTask(String notebookName, String content, List<String> groups, int numberGroups,
			String notebookGuid) {
		this.notebookName = notebookName;
		this.content = content;
		this.groups = groups;
		this.numberGroups = numberGroups;
		this.advanced = true;
		this.notebookGuid = notebookGuid;
	}

	@Override
	public Void call() throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
		iterations = 0;
		// A null id means the notebook is created here, and its returned id is reused for every
		// note.
		if (this.notebookGuid == null) {
			this.notebookGuid = logic.createNotebook(notebookName);
		}
		String finalTitle = "";
		// Runs from 1 through numberGroups, so zero or a negative count creates no notes.
		for (int i = 1; i <= numberGroups; i++) {
			if (isCancelled()) {
				updateMessage("Cancelado");
				break;
			}
			if (!this.advanced) {
				finalTitle = logic.setFinalTitle(noteBasicName, numberGroups, i);
			} else {
				// In advanced mode, groups must hold at least numberGroups entries, or get throws
				// IndexOutOfBoundsException.
				finalTitle = this.groups.get(i - 1);
			}

			// Only an empty string selects the two-argument call; null content goes to the
			// three-argument overload.
			if ("".equals(content)) {
				logic.createNote(finalTitle, this.notebookGuid);
			} else {
				logic.createNote(finalTitle, this.notebookGuid, content);
			}
			iterations++;
			// For example, after the third of five notes, progress reads 3 of 5.
			updateProgress(iterations, numberGroups);
			updateMessage("Completado " + iterations + " de " + numberGroups);

			// Cancelling the task can interrupt this sleep; an interrupt without cancellation is
			// ignored and the loop goes on.
			try {
				Thread.sleep(100);
			} catch (InterruptedException interrupted) {
				if (isCancelled()) {
					updateMessage("Cancelado");
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Reset to zero at the start of each call, so this counts the notes created by the current
	 * run.
	 */
	public int getIterations() {
		return iterations;
	}
}
