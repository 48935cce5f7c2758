package unnamed;

import android.view.View;
import android.widget.TextView;

import com.elnerel.PM.CoreObjects.Notice;
import com.elnerel.PM.R;

/**
 * Title strip of the message view: subject, a subtitle line and a notice line that shows the task
 * currently running on the message, if any.
 */
public class TitleBar {
	public final TextView titleView;
	private final TextView subtitleView;
	private final TextView noticeView;
	private final Notice.NoticeKind kind;
	private Notice shownNotice;

	public TitleBar(View root, Notice.NoticeKind kind) {
		this.kind = kind;
		titleView = root.findViewById(R.id.title);
		subtitleView = root.findViewById(R.id.subtitle);
		noticeView = root.findViewById(R.id.notice);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setSubtitle(CharSequence subtitle) {
		subtitleView.setText(subtitle);
	}

	/**
	 * Shows the kind's current notice, or hides the line when there is none. The kind hears when
	 * a notice appears and when the one shown goes away.
	 */
	public void updateNotice() {
		Notice n = kind.currentNotice();
		if (n == null) {
			noticeView.setVisibility(View.GONE);
		} else {
			CharSequence text = n.getDescription();
			noticeView.setText(text != null ? text : n.getTitle());
			noticeView.setVisibility(View.VISIBLE);
		}
		if (n != shownNotice) {
			if (shownNotice != null)
				kind.onNoticeClosed(shownNotice);
			shownNotice = n;
			if (n != null)
				kind.onNoticeShown(n);
		}
	}
}
