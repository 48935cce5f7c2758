/*
 * A threaded message list keeps each message in a MessageEntry, links replies through firstChild
 * and nextSibling, and draws each row through ViewHolder and MessageViewRoot. Threads are built
 * with addChild, then sortThread on the root prunes and orders them. expandAll, collectVisible or
 * collectAll then flatten the tree into a display collection, setting indentLevel one deeper per
 * level. The message may start as a plain Message2 and is swapped for a full MailMessage from the
 * database the first time getMessage needs it. Rendering reads the owning MessageList for icon
 * resolvers, search text and flags.
 */
package com.elnerel.PM.Fragment;

import android.content.Context;
import com.elnerel.PM.R;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Notice;
import com.elnerel.PM.CoreObjects.TreeList.Entry;
import com.elnerel.PM.ProfiMailApp;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.cert.ListItem;
import app.util.AppUtils;

public class MessageEntry extends com.elnerel.PM.CoreObjects.TreeList.Entry implements MarkingEntryList.Markable {
	/**
	 * Either a plain Message2 or a loaded MailMessage; getMessage replaces it in place, and
	 * removeEmptyChildren treats null as a placeholder entry to drop or splice out.
	 */
	public Message2 message;
	public final MessageList list;
	public String messageId;
	public String[] references;
	/**
	 * Mark state for MarkingEntryList; isMarked, setMarked, isSelected and the row indicator all
	 * read this one field.
	 */
	public boolean selected;

	/**
	 * With a null message nothing is stored, so message, messageId and references stay null and
	 * the entry acts as an empty placeholder in the thread tree. The subject argument is what ends
	 * up in messageId.
	 */
	public MessageEntry(final Message2 message, final MessageList list, final String subject, final String labelIds) {
		this.list = list;
		if (message != null)
			init(message, subject, Message2.splitWords(labelIds));
	}

	public MessageEntry(MailMessage message, MessageList _list) {
		list = _list;
		if (message != null) setMessage(message);
	}

	public Message2 getMessageItem() {
		return message;
	}

	/**
	 * Returns null when the entry has no list; setIcon then hides the primary icon view.
	 */
	public Drawable getIcon() {
		if (list != null)
			return list.getIconResolver().getIcon(getMessage());
		else
			return null;
	}
	public Drawable getSecondaryIcon() {
		if (list != null)
			return list.getSecondaryIconResolver().getIcon(getMessage());
		else
			return null;
	}

	/**
	 * Lazily upgrades the message. If it is not yet a MailMessage, the list is first asked to load
	 * visible entries, which may replace message. Otherwise the "messages" table is queried by
	 * rowId with a limit of one. If no row exists, a placeholder MailMessage keeps the row id and
	 * flags, with an error subject, so callers always get a non-null MailMessage. The cursor is
	 * closed on both paths.
	 */
	@Override
	public MailMessage getMessage() {
		Message2 msg = message;
		if (!(msg instanceof MailMessage)) {
			if (list != null) {
				list.loadVisibleEntries();
				msg = message;
				if (msg instanceof MailMessage) return (MailMessage)msg;
			}
			final ProfiMailApp app = msg.getApp();
			final Cursor c = app.getDatabase().query("messages", MailMessage.baseColumns, "_id=" + message.rowId, null, null, null, null, "1");
			if (c.moveToFirst()) {
				message = MailMessage.fromCursor(message.getFolder(), c);
			} else {
				final MailMessage dummy = new MailMessage(message.getFolder());
				dummy.rowId = message.rowId;
				dummy.copyFlagsFrom(message);
				dummy.subject = String.format(Locale.US, "error: message %d doesn't exist", dummy.rowId);
				message = dummy;
			}
			c.close();
		}
		return (MailMessage) message;
	}

	/**
	 * Clears only the tree links and depth, so the entry can be linked into a freshly built tree.
	 * The message and mark state are kept.
	 */
	public void reset() {
		indentLevel = 0;
		nextSibling = null;
		firstChild = null;
		parent = null;
	}

	public void setMessage(final MailMessage msg) {
		message = msg;
		// The message id and the reference ids go into the same slots the other constructor fills
		// from its arguments.
		messageId = msg.messageId;
		references = msg.getReferenceIds();
	}


	public void init(Message2 msg, String mid, String[] ref) {
		message = msg;
		messageId = mid;
		references = ref;
	}

	/**
	 * Refuses self-links and anything that would form a cycle, and ignores an entry already owned
	 * by another parent. Accepted children go to the end of the sibling chain, found by a linear
	 * walk.
	 */
	public void addChild(final MessageEntry e) {
		if (e == this) return;
		if (e.isAncestorOf(this)) return;
		if (isAncestorOf(e)) return;
		if (e.parent != null) {
			if (e.parent != this)
				return;
		}
		else
			e.parent = this;

		MessageEntry child = firstChild;
		if (child != null) {
			while (child.nextSibling!=null) child = child.nextSibling;
			child.nextSibling = e;
		}
		else
			firstChild = e;
	}

	/**
	 * Walks up e's parent chain, starting at e's parent rather than e itself, so a.isAncestorOf(a)
	 * is true only if a lies on its own parent chain. The loop ends when a null parent is reached.
	 */
	public final boolean isAncestorOf(MessageEntry e) {
		do {
			final Entry _p = (Entry) e.parent;
			if (_p == this) return true;
			MessageEntry p = (MessageEntry) _p;
			e = p;
		} while (e!=null);
		return false;
	}

	/**
	 * Iterates one sibling chain. hasNext must be checked first, because next() dereferences next
	 * and fails with a NullPointerException at the end. remove unlinks the last returned entry,
	 * either by patching previous or by moving firstChild.
	 */
	public class MessageIterator implements Iterator {
		public MessageIterator(final MessageEntry _firstChild) {
			next = _firstChild;
		}
		public MessageEntry current;
		public MessageEntry next;
		public MessageEntry previous;

		@Override
		public MessageEntry next() {
			previous = current;
			current = next;
			next = current.nextSibling;
			return current;
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public void remove() {
			if (current == null)
				throw new IllegalArgumentException();
			if (previous != null)
				previous.nextSibling = next;
			else
				firstChild = next;
			// Stepping current back keeps previous correct for the following next() call once the
			// removed entry is gone from the chain.
			current = previous;
		}
	}

	@Override
	public boolean hasChildren() {
		return firstChild != null;
	}

	@Override
	public Iterator iterateChildren() {
		return new MessageIterator(firstChild);
	}

	/**
	 * Depth-first pass over all descendants that sets indentLevel and parent for every one. Only
	 * entries under expanded ancestors are added; collapsed subtrees are still walked with a null
	 * collection so their links stay consistent.
	 */
	public void expandAll(final Collection result) {
		for (Iterator it = iterateChildren(); it.hasNext(); ) {
			MessageEntry e = (MessageEntry) it.next();
			e.indentLevel = indentLevel + 1;
			e.parent = this;
			if (result != null) result.add(e);
			if (e.hasChildren()) {
				Collection childResult;
				if (e.isExpanded()) {
					childResult = result;
				} else {
					childResult = null;
				}
				e.expandAll(childResult);

			}
		}
	}

	/**
	 * With a collection, it adds the visible rows and always returns false. With null, it only
	 * searches for an unseen message, calls setFound and returns true on the first hit. A
	 * collapsed child whose subtree holds an unseen message is re-walked with the real collection,
	 * so its whole subtree is listed anyway.
	 */
	public boolean collectVisible(final Collection result) {
		for (Iterator it = iterateChildren(); it.hasNext(); ) {
			MessageEntry e = (MessageEntry) it.next();
			e.indentLevel = indentLevel + 1;
			if (result != null) {
				result.add(e);
			}
			else {
				if (!e.message.isSeen()) {
					setFound(true);
					return true;
				}
			}
			if (e.hasChildren()) {
				Collection childResult;
				if (e.isExpanded()) {
					childResult = result;
				} else {
					childResult = null;
				}
				if (e.collectVisible(childResult)) {
					if (result == null) {
						setFound(true);
						return true;
					}
					else
						e.collectVisible(result);
				}

			}
		}
		return false;
	}

	/**
	 * Depth first, so nested placeholders are resolved before their parent is examined. A
	 * message-less entry with children is replaced by those children, re-parented here. A
	 * message-less leaf is dropped. For example, root→[E→[A,B], C] becomes root→[A,B,C]. Spliced
	 * children are skipped afterwards, since the recursion already cleaned them.
	 */
	public void removeEmptyChildren() {
		MessageEntry prev = null;
		MessageEntry e = firstChild;
		while (e != null) {
			if (e.firstChild != null) e.removeEmptyChildren();
			if (e.message == null && e.firstChild != null) {
				MessageEntry child = e.firstChild;
				if (prev == null)
					firstChild = child;
				else
					prev.nextSibling = child;
				do {
					prev = child;
					prev.parent = this;
					child = prev.nextSibling;
				} while (child != null);
				prev.nextSibling = e.nextSibling;
				e.firstChild = null;
				e.parent = null;
				e = prev.nextSibling;
			}
			else if (e.message == null) {
				MessageEntry next = e.nextSibling;
				if (prev == null)
					firstChild = next;
				else
					prev.nextSibling = next;
				e.firstChild = null;
				e.parent = null;
				e = next;
			}
			else {
				prev = e;
				e = e.nextSibling;
			}
		}
	}

	/**
	 * Called on the list's root, which has no message: the empty entries go first, then the
	 * replies of every thread are put in the order they arrived in (row id). The roots keep the
	 * order of the list.
	 */
	public void sortThread() {
		// Only the root prunes placeholders; entries with a message never call removeEmptyChildren
		// here.
		if (message == null)
			removeEmptyChildren();
		// Sorting needs at least two children. The root is excluded by the message check, so
		// thread roots keep their list order.
		if (message != null && firstChild != null && firstChild.nextSibling != null) {
			final java.util.ArrayList<MessageEntry> children = new java.util.ArrayList<>();
			for (MessageEntry e = firstChild; e != null; e = e.nextSibling)
				children.add(e);
			java.util.Collections.sort(children, (a, b) -> Long.compare(a.message.rowId, b.message.rowId));
			MessageEntry last = null;
			for (MessageEntry e : children) {
				if (last == null) firstChild = e;
				else last.nextSibling = e;
				last = e;
			}
			// The old last child may still point at a sibling, so the rebuilt chain must be
			// terminated.
			last.nextSibling = null;
		}
		for (MessageEntry e = firstChild; e != null; e = e.nextSibling) {
			// the roots of the threads have no parent entry, also those spliced in above
			if (message == null) e.parent = null;
			e.sortThread();
		}
	}

	/**
	 * Adds every descendant, one indent deeper per level, and expands each entry that has
	 * replies, since they are all rows now.
	 */
	public void collectAll(final Collection result) {
		// Unlike expandAll, every descendant is added whatever its expanded state, and parent
		// links are left as they are.
		for (MessageEntry e = firstChild; e != null; e = e.nextSibling) {
			e.indentLevel = indentLevel + 1;
			result.add(e);
			if (e.hasChildren()) {
				e.setChecked2(true);
				e.collectAll(result);
			}
		}
	}

    @Override
    public int getViewType() {
        return R.layout.message_list_item;
    }

	@Override
	public CharSequence getTitle() {
		return getMessage().subject;
	}

	@Override
	public byte getTypeCode() {
		return 0;
	}

	@Override
	public String toString() {
		return "MsgEntry: " + (message == null ? "null" : message.toString());
	}

	@Override
	public void onDetached() {
		// Any attachment task reported by getAttachments is handed back to the message before the
		// list is told the entry has left.
		super.onDetached();
		final Notice att = getAttachments();
		if (att != null)
			getMessage().onTaskFinished(att);
		if (list != null)
			list.onEntryRemoved(this);
	}

	@Override
	public boolean isMarked() {
		return selected;
	}

	@Override
	public void setMarked(boolean state) {
		selected = state;
	}

	@Override
    public ListItem.ViewHolder createViewHolder(final ViewGroup v) {
		// The secondary icon resolver decides whether the attachment icon is kept, and
		// allowsMarking decides whether the color bar is kept. Without a list both are removed.
		return list != null
                ? new ViewHolder(v, list.getSecondaryIconResolver() != null, list.allowsMarking())
				: new ViewHolder(v, false, false);
    }

    public static class ViewHolder extends com.elnerel.PM.CoreObjects.TreeList.EntryHolder {
        public final TextView subjectView;
        public final TextView fromView;
        public final TextView dateView;
        public final MailMessage.MessageIcon iconView;
        public final ImageView primaryIconView;
        public final View unreadMark;
        public final View colorBar;
        public final ImageView attachmentIcon;

        public ViewHolder(final ViewGroup v, boolean hasAttachIcon, boolean hasColorBar) {
            super(v);

            subjectView = v.findViewById(R.id.subject);
            fromView = v.findViewById(R.id.from);
            dateView = v.findViewById(R.id.date);

            iconView = v.findViewById(R.id.message_icon);
            unreadMark = v.findViewById(R.id.unread_mark);
            // Unwanted optional views are taken out of the layout and their fields set to null.
            // bindMessage checks these fields for null before using them.
            View colorBar = v.findViewById(R.id.color_bar);
            if (!hasColorBar) {
                v.removeView(colorBar);
                colorBar = null;
            }
            this.colorBar = colorBar;
            ImageView attachmentIcon = v.findViewById(R.id.attachment_icon);
            if (!hasAttachIcon) {
                v.removeView(attachmentIcon);
                attachmentIcon = null;
            }
            this.attachmentIcon = attachmentIcon;
            primaryIconView = v.findViewById(R.id.primary_icon);
        }

        /**
         * Matches run on the normalized lowercase form, and spans are placed at those offsets on
         * the original text. A SpannableString is made only on the first match, so text without
         * matches is returned as it was.
         */
        public static CharSequence highlight(MessageList list, Pattern p, CharSequence text) {
            if (text != null) {
				final Matcher m = p.matcher(app.util.AppUtils.normalizeLower(text.toString()));
				SpannableString span = null;
				while (m.find()) {
					if (span==null) text = span = new SpannableString(text);
					final int start = m.start(), end = m.end();
					span.setSpan(list.getHighlightSpan(), start, end, 0);
				}
            }
            return text;
        }

		@Override
		public boolean canSwipe() {
			return true;
		}


		@Override
        public void bind(final ListItem l) {
            bindMessage((MessageEntry) l);
        }

        @Override
        public void bind(final Entry l) {
            bindMessage((MessageEntry) l);
        }

        public void bindMessage(final MessageEntry e) {
            final MailMessage msg = e.getMessage();
            setContentView(iconView);

            // The super call comes after setContentView and before the fields below, so the lines
            // after it set subjectView, titleView and the other views last.
            super.bind(e);

            final MessageList list = getList(e);
            int searchMode = 0;
            Pattern searchPattern = null;
            if (list != null) {
                searchMode = getList(e).getSearchFlags();
                if (searchMode != 0) {
                    final String text = getList(e).getSearchText();
                    // Each whitespace-separated term is quoted and anchored at a word start, then
                    // the terms are joined with '|'. For example, "foo bar" becomes
                    // \b\Qfoo\E|\b\Qbar\E, matched case-insensitively.
                    final String[] terms = text.split("\\s");
                    final StringBuilder sb = new StringBuilder();
                    for(String s : terms) {
                        if (s.isEmpty()) continue;
                        if (sb.length() > 0) sb.append('|');
                        s = Pattern.quote(s);
                        sb.append("\\b").append(s);
                    }
                    try {
                        searchPattern = Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
                    } catch (Exception ignored) {}

                    // If the pattern does not compile, highlighting is switched off instead of
                    // binding with a null pattern.
                    if (searchPattern == null) searchMode = 0;
                }
            }

            CharSequence from;
            // For messages where isOurs is true, the recipients are shown with an italic "To: "
            // prefix in place of the sender.
            if (msg.isOurs()) {
                from = msg.getToText();
                if (from != null) {
					final Context ctx = subjectView.getContext();
					final String sp = ctx.getString(R.string.to) + ": ";
					final SpannableString sf = new SpannableString(sp + from);
					sf.setSpan(new StyleSpan(Typeface.ITALIC), 0, sp.length(), 0);
					from = sf;
                }
            } else {
                from = msg.getFromEmail();
            }

            // search mode bit 2: highlight in the address line, bit 1: in the title
            if ((searchMode & 2) != 0) {
                from = highlight(getList(e), searchPattern, from);
            }
            subjectView.setText(from);
            subjectView.setTypeface(msg.isSeen() ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);

            if ((searchMode & 1) != 0) {
                final CharSequence title = highlight(getList(e), searchPattern, e.getTitle());
                titleView.setText(title);
            }

            checkBox.setChecked(isSelected(e));
            setMessageInfo(msg);
            iconView.setTag(msg);
            iconView.refreshDrawableState();
            // Hidden messages are faded to half opacity and show unreadMark.
            final boolean done = msg.isHidden();
            itemView.setAlpha(done ? 0.5f : 1.0f);
            unreadMark.setVisibility(done ? View.VISIBLE : View.INVISIBLE);

            setIcon(e.getIcon());
            if (attachmentIcon != null)
                attachmentIcon.setImageDrawable(e.getSecondaryIcon());

            if (colorBar != null)
            	colorBar.setBackgroundColor(((Account) e.getMessage().getAccount()).color);

        }

		public void setIcon(final Drawable icon) {
			if (icon != null) {
				primaryIconView.setImageDrawable(icon);
				primaryIconView.setVisibility(View.VISIBLE);
			}
			else
				primaryIconView.setVisibility(View.GONE);
		}

        public final void setMessageInfo(final MailMessage msg) {
            final ProfiMailApp app = msg.getApp();

            final CharSequence dateText = msg.formatDateLine(" ");
            fromView.setText(dateText);

            // A size of zero leaves dateView empty instead of showing a formatted zero.
            final String ssize = (msg.size==0) ? null : AppUtils.formatSize(app, msg.size);
            dateView.setText(ssize);
        }
    }

	public static boolean isSelected(final MessageEntry e) {
		return e.selected;
	}

	public static MessageList getList(final MessageEntry e) {
		return e.list;
	}

	/**
	 * Only a loaded MailMessage has a task; a plain Message2 gives null without triggering a load.
	 */
	public Notice getAttachments() {
		if (message instanceof MailMessage)
			return ((Notice.Owner)message).getTask();
		else
			return null;
	}

	public static class MessageViewRoot extends MarkingEntryList.MarkingViewRoot {
		public GradientDrawable background;
		public int lastColor;

		public MessageViewRoot(Context ctx, AttributeSet attrs) {
			super(ctx, attrs);
		}

		/**
		 * Paints a tint behind the row's children. Its color comes from the message flags, or
		 * unread_tint when there are no flags and the message is unseen. The drawable is loaded
		 * once, and its color filter is rebuilt only when the color changes.
		 */
		@Override
		public void dispatchDraw(final Canvas c) {
			if (!isInEditMode()) {
				final ViewHolder h = (ViewHolder) getTag();
				final MailMessage msg = ((MessageEntry) h.item).getMessage();
				int color = msg.getFlagsValue();
				if (color == 0 && !msg.isSeen())
					color = getResources().getColor(R.color.unread_tint);
				if (color != 0) {
					GradientDrawable bg = background;
					if (bg == null)
						background = bg = (GradientDrawable) androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.message_row_tint);
					if (lastColor != color) {
						bg.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
						lastColor = color;
					}
					c.save();
					// clipRect is a shared static Rect that is overwritten on each draw. The tint
					// covers the left third of the clip bounds, so a 900-pixel clip is tinted over
					// 300 pixels.
					final Rect clipRect = MarkingEntryList.MarkingViewRoot.clipRect;
					c.getClipBounds(clipRect);
					clipRect.right = clipRect.left + clipRect.width()/3;
					background.setBounds(clipRect);
					background.draw(c);
					c.restore();
				}

				if (((MessageEntry)h.item).isMarked())
					drawIndicator(c);
			}
			// Called last so the row's child views are drawn over the tint and the indicator.
			super.dispatchDraw(c);
		}
	}

	/**
	 * Replies are kept as a singly linked first-child/next-sibling tree, and parent and
	 * indentLevel come from Entry.
	 */
	public MessageEntry firstChild;
	public MessageEntry nextSibling;
}
