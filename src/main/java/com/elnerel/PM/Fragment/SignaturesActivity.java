/*
 * Lists signatures and edits them, in two panes on a landscape layout or in one pane with a slide
 * between the list and the editor. SignatureListFragment shows each signature as an expandable
 * folder item. Selecting one replaces the detail container with a SignatureEditorFragment. The
 * editor loads the signature HTML into a rich text editor and keeps three sets of state: new
 * images as PendingImage objects, slider scales in imageScales, and removed stored images in
 * unusedImages. Saving runs a background database transaction that writes all of these, then the
 * editor hides and the list redraws.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;
import app.actionbar.ActionItemBar.BarItem;
import app.actionbar.ActionItemBar.ItemList;
import app.actionbar.ActionItemBar.ItemListenerAdapter;
import app.actionbar.ActionItemBar.RunnableItem;
import app.actionbar.CommandModePopup;
import app.actionbar.ToolbarPopup;
import app.base.MimeTypes;
import app.base.Utils;
import app.cert.ListItem;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.ImageUtils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selrevan.RichTextEditor.RichTextEditor;
import com.elnerel.PM.CoreObjects.Signature;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SignaturesActivity extends BaseActivity {
	private ToolbarPopup actionBar;
	private View listContainer, detailContainer;
	private SignatureListFragment listFragment;
	private boolean twoPane;

	/**
	 * List of signatures; selected is the signature open in the editor, or null when none is open.
	 */
	public static final class SignatureListFragment extends TreeListFragment<ListItem> {
		Signature selected;
		List signatures;

		public SignatureListFragment() {
		}

		/**
		 * Row id of a signature whose folder starts expanded; 0 means none.
		 */
		private long expandId;

		public SignatureListFragment(long expandId) {
			this.expandId = expandId;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.signature_list, container, false);
		}

		@Override
		protected int getItemTypeCount() {
			return 2;
		}

		@Override
		protected void updateCheckState(ListItem.ViewHolder holder) {
			super.updateCheckState(holder);
			// Compared by reference, so only the same Signature object counts as selected.
			boolean isSeleted = selected == holder.item.getValue();
			View toggleBox = holder.toggleBox;
			// Toggle boxes are shown only while no signature is being edited.
			if (toggleBox != null) toggleBox.setVisibility(selected == null ? View.VISIBLE : View.GONE);
			bindChecked(holder, isSeleted);
		}

		@Override
		protected void onEntryClick(ListItem item, View v) {
			if (item instanceof Signature.SignatureItem) {
				selectSignature(((Signature.SignatureItem)item).getValue(), false);
			} else {
				// Tapping a different entry hides an undo popup that belongs to another item.
				if (pendingUndo != null && item.getValue() != pendingUndo.entry.getValue())
					pendingUndo.hidePopup();
				if (item instanceof TreeNode.CheckableTreeNode)
					toggleFolder((TreeNode.CheckableTreeNode)item);
			}
		}

		@Override
		protected void onEntryTap(final ListItem item, View v) {
			// Undo popups are offered only while no editor is open. For a signature entry the
			// popup is attached to its parent folder.
			if (selected == null) {
				final Signature signature = (Signature)item.getValue();
				final ListItem entry = !(item instanceof Signature.SignatureFolderItem) ? item.parent : item;
				final CharSequence text = AppUtils.ellipsize(signature.name, 12);
				showUndoPopup(entry, text);
			}
		}

		/**
		 * Opens the editor unless this signature is already selected. focusEditor is passed as the
		 * editor's isNewSignature flag. Two-pane mode replaces the detail fragment with a
		 * transition. Single-pane mode slides the list out and the detail in.
		 */
		public void selectSignature(Signature signature, boolean focusEditor) {
			if (pendingUndo != null) pendingUndo.hidePopup();
			SignaturesActivity activity = (SignaturesActivity)getActivity();
			if (selected == null || selected != signature) {
				selected = signature;
				BaseFragment2 editor = new SignatureEditorFragment(signature, focusEditor);
				FragmentTransaction t = getParentFragmentManager().beginTransaction();
				if (isTwoPane(activity)) {
					t.setTransition(8194);
				}
				t.replace(R.id.signature_detail_container, editor);
				t.commit();
				// Redraws the rows so the selection marks and hidden toggle boxes update.
				notifyDataChanged();
				if (!isTwoPane(activity)) {
					SignaturesActivity.animateViewSwitch(activity, getListContainer(activity), false, false, null);
					SignaturesActivity.animateViewSwitch(activity, getDetailContainer(activity), true, false, null);
				}
			}
		}

		/**
		 * Expands or collapses every folder node in entries, walking from the end, then redraws
		 * once.
		 */
		public void setAllExpanded(boolean expand) {
			int n = entries.size();
			while (--n >= 0) {
				ListItem item = (ListItem)entries.get(n);
				if (!(item instanceof TreeNode.CheckableTreeNode)) continue;
				TreeNode.CheckableTreeNode node = (TreeNode.CheckableTreeNode)item;
				if (expand)
					expandFolder(node);
				else
					collapseFolder(node);
			}
			notifyDataChanged();
		}

		public class EditSignatureAction extends RunnableItem {
			private final Signature signature;

			public EditSignatureAction(Signature signature) {
				super(R.string.edit, R.drawable.cmd_edit);
				this.signature = signature;
			}

			@Override
			public void run() {
				selectSignature(signature, false);
			}
		}

		void clearSelection() {
			selected = null;
			notifyDataChanged();
		}

		@Override
		public void onItemChanged(int type, Object value) {
			// Events of type 15 that carry a Signature are handed to runAction.
			if (type == 15) {
				if (value instanceof Signature) runAction(value);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			signatures = Signature.loadAll(app);
			setRetainInstance(true);
			entries.clear();
			for (final Object o : signatures) {
				Signature signature = (Signature)o;
				Signature.SignatureFolderItem item = signature.new SignatureFolderItem();
				entries.add(item);
				// Expands the folder of the signature named by the intent's expandId.
				if (expandId != 0 && signature.rowId == expandId)
					expandFolder(item);
			}
		}

		@Override
		public void refreshRow(ListItem listItem) {
			notifyDataChanged();
		}
	}

	/**
	 * Makes v visible and starts a slide. Forward uses the default animation to appear and slides
	 * right out to hide. Backward slides left in to appear and uses the default to hide. A hiding
	 * view is set GONE when the animation ends, after which onEnded runs.
	 */
	private static void animateView(final Activity activity, final View v, final boolean appear, final boolean forward, final Runnable onEnded) {
		v.setVisibility(View.VISIBLE);
		final Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {

			}

			@Override
			public void onAnimationEnd(Animation anim) {
				if (!appear) v.setVisibility(View.GONE);
				if (onEnded != null) onEnded.run();
			}

			@Override
			public void onAnimationRepeat(Animation anim) {

			}
		};
		int animId;
		if (forward) {
			animId = appear ? R.anim.switch_default : R.anim.slide_right_out;
		} else {
			animId = appear ? R.anim.slide_left_in : R.anim.switch_default;
		}
		Animation anim = AnimationUtils.loadAnimation(activity, animId);
		// A listener is needed only to hide the view or to run onEnded afterwards.
		if (!appear || onEnded != null) {
			anim.setAnimationListener(listener);
		}
		v.setAnimation(anim);
	}

	public static void animateViewSwitch(Activity a, View v, boolean appear, boolean forward, Runnable onEnded) {
		animateView(a, v, appear, forward, onEnded);
	}

	private static boolean isTwoPane(SignaturesActivity a) {
		return a.twoPane;
	}

	private static View getListContainer(SignaturesActivity a) {
		return a.listContainer;
	}

	private static View getDetailContainer(SignaturesActivity a) {
		return a.detailContainer;
	}

	private static SignatureListFragment getListFragment(SignaturesActivity a) {
		return a.listFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The two-pane layout is used only when the app reports a landscape layout.
		boolean twoPane = app.isLayoutLandscape();
		this.twoPane = twoPane;
		setContentView(twoPane ? R.layout.two_pane : R.layout.activity);
		listContainer = findViewById(R.id.list_container);
		detailContainer = findViewById(R.id.signature_detail_container);

		setupActionBar();

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the list fragment is found by its container; otherwise a new one is
		// added with the intent's expandId.
		listFragment = (SignatureListFragment)fm.findFragmentById(R.id.list_container);
		if (listFragment == null) {
			long expandId = getIntent().getLongExtra("expandId", 0L);
			SignatureListFragment fragment = new SignatureListFragment(expandId);
			listFragment = fragment;
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.list_container, fragment);
			ft.commit();
		}

		// In single pane only one container shows: the detail if an editor is attached, otherwise
		// the list.
		if (!twoPane) {
			if (fm.findFragmentById(R.id.signature_detail_container) == null) {
				detailContainer.setVisibility(View.GONE);
			} else {
				listContainer.setVisibility(View.GONE);
			}
		}

		ItemList menu = new ItemList(new BarItem[] {new Signature.InsertSignatureAction(listFragment),
			                             new RunnableItem(R.string.expand_all, R.drawable.cmd_expand_all) {
				                             @Override
				                             public void run() {
					                             getListFragment(SignaturesActivity.this).setAllExpanded(true);
				                             }
			                             },
			                             new RunnableItem(R.string.collapse_all, R.drawable.cmd_collapse_all) {
				                             @Override
				                             public void run() {
					                             getListFragment(SignaturesActivity.this).setAllExpanded(false);
				                             }
			                             }
		});
		actionBar.setItems(menu);
	}

	private void setupActionBar() {
		actionBar = new ToolbarPopup(this, new ItemListenerAdapter() {
			@Override
			public void onNavigateUp() {
				finish();
			}
		});
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.app_name);
		actionBar.setIcon(R.drawable.ic_launcher_profimail);
	}

	/**
	 * Edits one signature. It must be built with the two-argument constructor, because onCreate
	 * finishes the activity when signature is null.
	 */
	public static final class SignatureEditorFragment extends BaseFragment2 {
		private boolean twoPane, isNewSignature;
		private Signature signature;
		private RichTextEditor editor;
		private ToolbarPopup actionBar;
		private boolean inlineEditor;
		private SignatureImageManager imageManager;
		/**
		 * Set on the first text change; Up then saves instead of just closing.
		 */
		private boolean modified;

		public SignatureEditorFragment() {
		}

		private Uri cameraImageUri;

		/**
		 * Stored images no longer referenced by the text; they are deleted from the database on
		 * save.
		 */
		Set unusedImages = new HashSet();
		/**
		 * Newly added images keyed by content id, encoded and stored on save.
		 */
		HashMap pendingImages = new HashMap();
		/**
		 * Slider scales keyed by image object, where 1 means full size; entries are removed when
		 * the slider returns to full size.
		 */
		HashMap imageScales = new HashMap();

		SignatureEditorFragment(Signature signature, boolean isNewSignature) {
			super();
			this.signature = signature;
			this.isNewSignature = isNewSignature;
			setRetainInstance(true);
		}

		static RichTextEditor editor(SignatureEditorFragment fragment) {
			return fragment.editor;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.signature_editor, container, false);
			return v;
		}

		@Override
		public void onStart() {
			super.onStart();
			app.postEvent(50, this);
			AppUtils.focusAndShowKeyboard(editor);
		}

		@Override
		public void onStop() {
			app.postEvent(51, this);
			super.onStop();
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			setupActionBar();

			editor = (RichTextEditor)view.findViewById(R.id.signature_editor_content);
			imageManager = new SignatureImageManager(app, getActivity(), getFragmentManager(), editor);

			ActionItemBar textMenu;
			// Inline mode, used when rich text is off in the config, gets no span menus and no
			// text toolbar.
			if (inlineEditor) {
				editor.disableSpanMenus();
				textMenu = null;
			} else {
				textMenu = new ActionItemBar(getActivity(), (ViewGroup)getActivity().findViewById(R.id.action_bar_container_2), null, new ItemListenerAdapter() {
					      }
				);
				if (!twoPane) textMenu.setLayoutMode(2, 480);
				textMenu.setUseRemainingWidth(true);

				final ItemList textMenuItems = editor.buildTextMenuItems();
				imageManager.addLinkMenuItem(textMenuItems);
				textMenu.setItems(textMenuItems);
			}

			final SignaturesActivity activity = (SignaturesActivity)getActivity();
			editor.initialize(activity, textMenu);
			editor.setImageManager(imageManager);

			if (signature != null) {
				editor.setTextFromHtml(signature.text);
				editor.setSelection(editor.getText().length());
				// Puts the caret at the end and resets image spans before the scan for referenced
				// images.
				imageManager.resetAllImageSpans();

				ArrayList images = signature.images;

				if (images != null) {
					Editable text = editor.getText();

					final Set validIds = new HashSet();

					int length = text.length();
					ImageSpan[] imgSpans = text.getSpans(0, length, ImageSpan.class);
					// Collects the ids referenced through cid: sources. Any stored image whose id
					// is missing goes into unusedImages and is deleted on the next save.
					for (ImageSpan span : imgSpans) {
						String src = span.getSource();
						if (src.startsWith("cid:")) {
							validIds.add(src.substring(4));
						}
					}

					for (final Object o : images) {
						Signature.SignatureImage si = (Signature.SignatureImage)o;
						if (!validIds.contains(si.contentId)) {
							unusedImages.add(si);
							AppUtils.logError("Found unused signature image, cid:" + si.contentId);
						}
					}
				}
			}

			TextView title = (TextView)view.findViewById(R.id.signature_editor_title);
			// The title is shown only in single-pane mode.
			if (!isTwoPane(activity)) {
				title.setText((signature != null) ? signature.name : null);
			} else {
				title.setVisibility(View.GONE);
			}

			// Change tracking is attached only for existing signatures.
			if (!isNewSignature) editor.setOnTextModifiedListener(() -> markModified());
		}

		// Image added in the editor but not yet stored with the signature
		static class PendingImage extends Signature.SignatureImage {
			/**
			 * Automatic downscale set by onImageSizeChanged for large images; 1 means none.
			 */
			float scale = 1;

			private final Context context;
			private final Uri uri;
			private File localFile;
			/**
			 * File owned by this image, which deleteTempCopy removes; for a temporary camera file
			 * it is the same as localFile.
			 */
			private File tempCopy;

			PendingImage(Signature signature, Context context, Uri uri, String contentId, boolean isTemp, String mimeType) {
				signature.super(contentId, mimeType);
				this.context = context;
				this.uri = uri;
				// file: URIs are read directly, and their length is known up front.
				if ("file".equals(uri.getScheme())) {
					localFile = new File(uri.getPath());
					if (isTemp) tempCopy = localFile;
					length = (int)localFile.length();
				}
			}

			@Override
			public InputStream openStream() throws IOException {
				// Content URIs are opened through the resolver. The first read is teed into a temp
				// file. If that read reaches the end, the file becomes localFile and later reads
				// use it. If it does not, the partial copy is deleted, so the next read copies
				// again.
				if (localFile != null) {
					return new FileInputStream(localFile);
				} else {
					InputStream is = context.getContentResolver().openInputStream(uri);
					// The lock lets only one stream create the temp copy.
					synchronized (this) {
						if (tempCopy == null) {
							tempCopy = File.createTempFile("TempImg", ".bin", AppUtils.getTempDir(context));
							// copy the content to a temp file while it is read the first time
							return new AppUtils.TeeInputStream(is, new FileOutputStream(tempCopy)) {
								@Override
								public void close() throws IOException {
									super.close();
									if (!endReached) {
										deleteTempCopy();
									} else {
										AppUtils.logDebug("Temp img %s copied to temp file, size %d", uri.toString(), tempCopy.length());
										localFile = tempCopy;
									}
								}
							};
						}
					}
					// Reached while a copy exists but has not finished, so the plain stream is
					// returned.
					return is;
				}
			}

			/**
			 * Also clears localFile, so a later openStream goes back to the URI.
			 */
			void deleteTempCopy() {
				if (tempCopy != null) {
					AppUtils.logDebug("Deleting temp file: " + tempCopy);
					tempCopy.delete();
					tempCopy = null;
					localFile = null;
				}
			}
		}

		/**
		 * Derives a filename from the URI when none is given, and a MIME type from that name for
		 * file: URIs. Anything whose main type is not image is rejected with a toast. An accepted
		 * image gets a new content id, is registered as pending and is inserted as a span.
		 */
		private void addImage(final Uri imgUri, boolean isTemp, String filename, String mimeType) {
			if (filename == null) {
				String ssp = imgUri.getSchemeSpecificPart();
				filename = Utils.getLastPathSegment(ssp);
			}

			if (mimeType == null && imgUri.getScheme().equals("file")) {
				mimeType = MimeTypes.getMimeTypeFromFileName(filename);
			}

			if (!"image".equals(MimeTypes.getMimeMainType(mimeType))) {
				app.showToast("This is not image: " + filename);
				return;
			}

			String contentId = newContentId();
			PendingImage si = new PendingImage(signature, app, imgUri, contentId, isTemp, mimeType);
			pendingImages.put(contentId, si);

			// Must match the cid: prefix that the span scan in onViewCreated strips when it looks for
			// referenced images.
			String src = "cid:" + contentId;
			imageManager.insertImage(src, null, true);
		}

		private static String newContentId() {
			return AppUtils.makeUniqueId("app.example");
		}

		/**
		 * A pending image wins over a stored one with the same content id.
		 */
		private Signature.SignatureImage findImage(String contentId) {
			Signature.SignatureImage si = (Signature.SignatureImage)pendingImages.get(contentId);
			return (si == null) ? signature.findImage(contentId) : si;
		}

		/**
		 * Connects the rich text image menu to this fragment: image insertion, size captions,
		 * removal bookkeeping, stream lookup and the resize action.
		 */
		final class SignatureImageManager extends RichTextImageMenu {
			/**
			 * Open resize popup, or null; markModified dismisses it.
			 */
			CommandModePopup resizeDialog;
			final SignatureEditorFragment fragment = SignatureEditorFragment.this;

			private SignatureImageManager(ProfiMailApp app, Context context, FragmentManager fragmentManager, RichTextEditor editor) {
				super(app, fragmentManager, editor, true, false, false);
			}

			@Override
			protected void onRemove() {
				// Starts camera capture into a new temp .jpg. The result arrives in onActivityResult under
				// request code 2. If the capture app cannot be started, the empty file is deleted.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File imgFile;
				File dir = AppUtils.getTempDir(app);
				try {
					imgFile = File.createTempFile(SignatureEditorFragment.this.getString(R.string.signature), ".jpg", dir);
					// The capture target is passed as a file: URI of the temp file.
					cameraImageUri = Uri.parse("file://" + imgFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				try {
					SignatureEditorFragment.this.startActivityForResult(intent, 2);
				} catch (Exception e) {
					e.printStackTrace();
					imgFile.delete();
					cameraImageUri = null;
					app.showToast(e.getMessage());
				}
			}

			@Override
			protected void onEdit() {
				// Opens a picker for any image. The result arrives in onActivityResult under request code 1.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				intent = Intent.createChooser(intent, app.getString(R.string.choose_file));
				SignatureEditorFragment.this.startActivityForResult(intent, 1);
			}

			/**
			 * Rounds to the nearest percent, so 0.456 gives 46.
			 */
			private void setScaleLabel(ResizableImageSpan span, float scale) {
				final int percent = (int)((scale * 100) + 0.5f);
				span.setCaption(app.getString(R.string.image_scaled_notice, percent));
			}

			void updateScaleLabel(ResizableImageSpan span, float scale) {
				setScaleLabel(span, scale);
			}

			/**
			 * Images over 62500 pixels get a scale that brings their area down to that: 1000x500
			 * has 500000 pixels and gets 250/707.1, about 0.354. The scale is shown as a caption
			 * and, for a pending image, stored so encodeImage shrinks it on save.
			 */
			@Override
			public void onImageSizeChanged(ImageSpan span, int w, int h) {
				ResizableImageSpan s = (ResizableImageSpan)span;
				int num = w * h;
				if (num > 62500) {
					float scale = 250.0f / (float)Math.sqrt(num);
					setScaleLabel(s, scale);
					PendingImage si = (PendingImage)pendingImages.get(s.contentId);
					if (si != null) {
						si.scale = scale;
					}
				}
			}

			@Override
			public void onImageRemoved(ImageSpan span) {
				// A removed pending image drops its temp copy. A removed stored image is queued in
				// unusedImages for deletion on save.
				super.onImageRemoved(span);
				if (span instanceof EditableImageSpan) {
					String cid = ((EditableImageSpan)span).contentId;
					if (cid != null) {
						PendingImage si = (PendingImage)pendingImages.remove(cid);
						if (si != null) {
							si.deleteTempCopy();
						} else {
							Signature.SignatureImage oldImage = signature.findImage(cid);
							if (oldImage != null) unusedImages.add(oldImage);
						}
					}
				}
			}

			@Override
			public InputStream openStream(String contentId) throws IOException {
				return SignatureEditorFragment.this.openImage(contentId);
			}

			@Override
			protected void onMaxSizeChanged(String contentId, int maxSize) {
			}

			/**
			 * Offers resizing only for images of known size larger than 24 pixels each way that
			 * exist as pending or stored images. The size is first reduced by any pending
			 * auto-scale.
			 */
			@Override
			protected ItemList getImageMenuItems(final EditableImageSpan span) {
				final ResizableImageSpan s = (ResizableImageSpan)span;
				int w = s.getWidth();
				int h = s.getHeight();
				if (w == 0 || h == 0) return null;
				final Signature.SignatureImage signatureImage = SignatureEditorFragment.this.findImage(s.contentId);
				if (signatureImage == null) return null;
				if (w > 24 && h > 24) {
					final PendingImage image = (PendingImage)pendingImages.get(s.contentId);
					float scale = image == null ? 1 : image.scale;
					w *= scale;
					h *= scale;
					// Keeps the shorter side at least 24 pixels at the lowest bar setting: a
					// 300x200 image gives 24000/200 = 120, which is 12%.
					final int limit = 24000 / Math.min(w, h);
					final ItemList items = new ItemList(new BarItem[] {
						new ImageResizeAction(this, R.string.Resize, R.drawable.cmd_resize, s, limit, signatureImage, image)});
					return items;
				} else {
					return null;
				}
			}
		}

		private void removeSelf() {
			AppUtils.popFragment(this);
		}

		/**
		 * The first change checks the Save item and swaps the icon. Every change dismisses an open
		 * resize popup, which ResizeSeekListener avoids by clearing resizeDialog around its own
		 * notification.
		 */
		private void markModified() {
			if (!modified) {
				modified = true;
				actionBar.setItemCheckedById(R.string.Save, true);
				actionBar.setIcon(R.drawable.ic_launcher_profimail_modified);
			}
			if (imageManager != null) {
				CommandModePopup popup = imageManager.resizeDialog;
				if (popup != null) popup.dismiss2();
			}
		}

		/**
		 * Builds a stored image from a pending one. The effective scale is the auto-scale times
		 * any slider scale, and that imageScales entry is consumed here: 0.5 times 0.8 gives 0.4.
		 * Below 1, the image is decoded at the scaled size and recompressed at quality 100, as PNG
		 * with alpha or JPEG without. At 1 or more the original bytes are copied unchanged.
		 */
		private Signature.SignatureImage encodeImage(PendingImage image) throws IOException {
			Signature.SignatureImage i = signature.new SignatureImage(image.contentId, image.mimeType);
			final int MAX_SIZE = 62500;
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(MAX_SIZE);
			float scale = image.scale;
			Float scale2 = (Float)imageScales.remove(image);
			if (scale2 != null) scale *= scale2;
			if (scale < 1.0f) {
				final float finalScale = scale;
				final ImageUtils.ImageLoader il = new ImageUtils.ImageLoader() {
					@Override
					protected InputStream openStream() throws IOException {
						return image.openStream();
					}

					// width in the low 16 bits, height in the high 16 bits
					@Override
					protected int getMaxDimensions() {
						// An 800x600 image at 0.4 gives 320 and 240.
						return ((int)(width * finalScale + 0.5f)) | (((int)(height * finalScale + 0.5f)) << 16);
					}
				};
				il.decode(false, false);
				il.bitmap.compress(il.bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, bos);
			} else {
				AppUtils.copyStream(image.openStream(), bos);
			}
			byte[] data = bos.toByteArray();
			i.saveData(data);
			return i;
		}

		/**
		 * Throws FileNotFoundException when neither a pending nor a stored image has this id.
		 */
		private InputStream openImage(String contentId) throws IOException {
			Signature.SignatureImage image = findImage(contentId);
			if (image == null) throw new FileNotFoundException();
			return image.openStream();
		}

		/**
		 * Re-encodes each stored image that has a slider scale and still belongs to the signature,
		 * writing the bytes into its database row and updating length. Images not in
		 * signature.images are skipped. A failure is logged and the loop goes on. The map is
		 * cleared at the end.
		 */
		private void scaleAndStoreImages() {
			for (Iterator ii = imageScales.entrySet().iterator(); ii.hasNext(); ) {
				final Map.Entry e = (Map.Entry)ii.next();
				final Signature.SignatureImage image = (Signature.SignatureImage)e.getKey();
				final float scale;
				if (!signature.images.contains(image)) {
					continue;
				} else {
					scale = (Float)e.getValue();
				}
				final ImageUtils.ImageLoader il = new ImageUtils.ImageLoader() {
					@Override
					protected InputStream openStream() throws IOException {
						return image.openStream();
					}

					@Override
					protected int getMaxDimensions() {
						return ((int)(width * scale + 0.5f)) | (((int)(height * scale + 0.5f)) << 16);
					}
				};
				try {
					il.decode(false, false);
					final ByteArrayOutputStream bos = new ByteArrayOutputStream(62500);
					il.bitmap.compress(il.bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, bos);
					final ContentValues cv = new ContentValues();
					final byte[] data = bos.toByteArray();
					cv.put("data", data);
					SQLiteDatabase db = image.getDatabase();
					db.update(image.getTableName(), cv, "_id=" + image.rowId, null);
					image.length = data.length;
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			imageScales.clear();
		}

		/**
		 * Encodes each pending image and adds it to the signature's list, creating the list on
		 * first use. A failed encode is logged and skipped; the map is cleared either way.
		 */
		private void commitPending() {
			if (pendingImages.isEmpty()) return;
			if (signature.images == null) signature.images = new Signature.ImageList();
			for (Iterator ii = pendingImages.values().iterator(); ii.hasNext(); ) {
				final PendingImage image = (PendingImage)ii.next();
				try {
					final Signature.SignatureImage img = encodeImage(image);
					signature.images.add(img);
					image.deleteTempCopy();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			pendingImages.clear();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public void onDestroyView() {
			// The toolbar is dismissed here; onViewCreated builds a new one.
			super.onDestroyView();
			actionBar.dismiss2();
			actionBar = null;
		}

		/**
		 * Clears the list selection, then either removes this fragment (two-pane) or slides the
		 * detail out and the list in, removing the fragment when the slide ends. The keyboard is
		 * hidden in both cases.
		 */
		void hideEditor() {
			SignaturesActivity activity = (SignaturesActivity)getActivity();
			SignatureListFragment listFragment = (SignatureListFragment)getFragmentManager().findFragmentById(R.id.list_container);
			listFragment.clearSelection();
			if (isTwoPane(activity)) {
				AppUtils.removeFragment(this, 4097);
			} else {
				SignaturesActivity.animateViewSwitch(activity,
					SignaturesActivity.getDetailContainer(activity),
					false, true, () -> removeSelf());
				SignaturesActivity.animateViewSwitch(activity, SignaturesActivity.getListContainer(activity), true, true, null);
			}

			Window wnd = activity.getWindow();
			AppUtils.hideKeyboard(wnd);
		}

		/**
		 * Up saves when the text is modified and otherwise closes. Cancel is offered only for
		 * existing signatures. In two-pane rich mode the items go into a custom bar view;
		 * otherwise they go into the toolbar.
		 */
		private void setupActionBar() {
			final ItemListenerAdapter listener = new ItemListenerAdapter() {
				@Override
				public void onNavigateUp() {
					if (modified) {
						saveSignature();
					} else {
						hideEditor();
					}
				}
			};
			actionBar = new ToolbarPopup(getActivity(), listener);
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (twoPane && !inlineEditor) {
				actionBar.setCustomViewLayout(R.layout.signature_editor_action_bar);
			}

			ItemList menuItems = new ItemList();
			if (!isNewSignature) {
				menuItems.add(new RunnableItem(R.string.cancel, R.drawable.cmd_cancel) {
					@Override
					public void run() {
						hideEditor();
					}
				});
			}
			menuItems.add(new RunnableItem(R.string.Save, R.drawable.cmd_save_signature) {
				@Override
				public void run() {
					saveSignature();
				}
			});
			if (twoPane && !inlineEditor) {
				new ActionItemBar(getActivity(), (ViewGroup)actionBar.getCustomView().findViewById(R.id.action_bar_items), menuItems, listener);
			} else {
				actionBar.setItems(menuItems);
			}
			if (!isNewSignature) {
				// Existing signatures start with Save unchecked until markModified checks it.
				actionBar.setItemCheckedById(R.string.Save, false);
			}
			actionBar.setTitle(R.string.edit_signature);
			actionBar.setIcon(R.drawable.ic_launcher_profimail);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Uri imgUri;
			// Code 1 is the picker from onEdit; code 2 is the camera from onRemove.
			switch (requestCode) {
				case 1:
					if (resultCode == Activity.RESULT_OK && data != null) {
						imgUri = data.getData();
						String mimeType = data.getType();
						String filename = null;
						// For content URIs without a type, the resolver supplies the MIME type,
						// lower-cased, and the DATA column supplies a filename. A failed query
						// leaves filename null, so addImage derives one from the URI.
						if (mimeType == null && imgUri.getScheme().equals("content")) {
							ContentResolver cr = app.getContentResolver();
							mimeType = cr.getType(imgUri);
							if (mimeType != null) mimeType = mimeType.toLowerCase(Locale.US);
							try {
								Cursor c = cr.query(imgUri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
								if (c != null) {
									if (c.moveToFirst()) {
										filename = c.getString(0);
										if (filename != null) filename = Utils.getLastPathSegment(filename);
									}
									c.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						addImage(imgUri, false, filename, mimeType);
					}
					break;
				case 2:
					// Acts only when onRemove recorded a capture target. A cancelled capture
					// deletes the empty file.
					if (cameraImageUri != null) {
						if (resultCode == Activity.RESULT_OK) {
							imgUri = cameraImageUri;
							String filename = imgUri.getPath();
							addImage(imgUri, true, filename, "image/jpeg");
						} else {
							File imgFile = new File(cameraImageUri.getPath());
							imgFile.delete();
						}
						cameraImageUri = null;
					}
					break;
			}
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Read on every attach, since the retained fragment can be attached to a new activity.
			twoPane = isTwoPane((SignaturesActivity)activity);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without a signature, built through the no-argument constructor, the activity is
			// closed.
			if (signature == null) getActivity().finish();
			inlineEditor = !app.config.richTextEditor;
		}

		/**
		 * In one background transaction, stores the text, commits pending images, applies slider
		 * scales and deletes unused images, setting images to null when none remain.
		 * signature.text changes only after the transaction is marked successful. hideEditor runs
		 * at once without waiting, and the list redraws when the task ends.
		 */
		void saveSignature() {
			// The HTML is read on the calling thread, before the task starts and before hideEditor
			// runs.
			final String html = editor.getHtml(false);
			final SignatureListFragment listFragment = (SignatureListFragment)getFragmentManager().findFragmentById(R.id.list_container);

			new BackgroundTask("Saving signature") {
				@Override
				protected void doInBackground2() {
					SQLiteDatabase db = app.getDatabase();
					db.beginTransaction();
					try {
						signature.setText(html);
						commitPending();
						scaleAndStoreImages();
						if (!unusedImages.isEmpty()) {
							for (Iterator ii = unusedImages.iterator(); ii.hasNext(); ) {
								Signature.SignatureImage image = (Signature.SignatureImage)ii.next();
								image.delete2();
								signature.images.remove(image);
							}
							unusedImages.clear();
							if (signature.images.isEmpty()) signature.images = null;
						}
						db.setTransactionSuccessful();
						signature.text = html;
					} finally {
						db.endTransaction();
					}
				}

				@Override
				protected void onPostExecute() {
					listFragment.notifyDataChanged();
				}
			}.execute2();

			hideEditor();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		actionBar.dismiss2();
	}
}
