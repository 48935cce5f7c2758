package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elnerel.PM.R;

/**
 * Opens a link or an attachment's content URI in another app, chosen by the user.
 */
public class FileOpener {
	/** The reader gets a read grant, so that it can open an attachment served by this app. */
	public static void openWith(Uri uri, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, activity.getContentResolver().getType(uri));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.open_with)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.cant_open, uri.toString(), ""), Toast.LENGTH_SHORT).show();
		}
	}

	/** The icon of the "open with" item. */
	public static Drawable getIcon(Context context) {
		return ContextCompat.getDrawable(context, R.drawable.ic_share_action);
	}
}
