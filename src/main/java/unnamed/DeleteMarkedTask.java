package unnamed;

import android.app.Activity;

import com.elnerel.PM.CoreObjects.Attachment;
import com.elnerel.PM.ProfiMailApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the downloaded content of the marked attachments; they stay listed and can be
 * downloaded again. Each one is announced as changed (event 15).
 */
public class DeleteMarkedTask implements Runnable {
	private final ProfiMailApp app;
	private final List items;

	public DeleteMarkedTask(Activity activity, List items) {
		app = (ProfiMailApp) activity.getApplication();
		this.items = new ArrayList(items);
	}

	@Override
	public void run() {
		for (Object o : items) {
			Attachment a = ((Attachment.AttachmentListItem) o).getValue();
			a.resetToNotDownloaded();
			app.postEvent(15, a);
		}
	}
}
