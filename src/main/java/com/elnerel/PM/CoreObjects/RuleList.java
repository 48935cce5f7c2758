/*
 * Keeps an ordered list of mail-filtering rules, stored as JSON in the app's files directory. load
 * replaces the contents from the file, or with a built-in sample when fileName is the empty
 * string. save writes JSON to a temporary file and renames it over the target. findMatchingRules
 * walks the rules in order and stops after the first matching rule that has a STOP action.
 * RulePreset builds ready-made rules, and unassignMessage strips an account id from rules and
 * saves through the app if anything changed.
 */
package com.elnerel.PM.CoreObjects;

import app.base.Utils;
import app.task.SyncFolderTask;
import app.util.AppUtils;

import android.content.Context;
import android.graphics.Color;

import com.elnerel.PM.CoreObjects.Rule.Action;
import com.elnerel.PM.CoreObjects.Rule.Condition;
import com.elnerel.PM.CoreObjects.Rule.ConditionGroupOp;
import com.elnerel.PM.CoreObjects.Rule.ConditionList;
import com.elnerel.PM.CoreObjects.Rule.ConditionType;
import com.elnerel.PM.CoreObjects.Rule.ParseContext;
import com.elnerel.PM.CoreObjects.Rule.SizeOp;
import com.elnerel.PM.CoreObjects.Rule.TextOp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class RuleList extends ArrayList<com.elnerel.PM.CoreObjects.Rule> {

	public static class RuleMatchContext {
		public MailMessage message;
		public Collection matchedRules;
		Map cache;
	}
	
	/**
	 * Null selects the default Rules.json. The empty string keeps the list in memory only: load
	 * fills the sample rule and save does nothing.
	 */
	private String fileName;
	
	private File resolveFile(Context ctx) {
		String fn = fileName;
		if (fn == null)
			fn = "Rules.json";
		return new File(ctx.getFilesDir(), fn);
	}
	
	/**
	 * The list is cleared first, so an I/O error (ignored silently) or an invalid file leaves it
	 * empty. A single malformed rule is logged and skipped while the rest load. Example: three
	 * rules with the second invalid leaves two in the list.
	 */
	public void load(Context ctx) {
		clear();
		if ("".equals(fileName)) {
			addDefaultRules();
			return;
		}
		try {
			String json;
			try (FileInputStream fis = new FileInputStream(resolveFile(ctx))) {
				json = Utils.readString(fis);
			}
			JSONObject root = new JSONObject(json);
			
			JSONArray ja = root.getJSONArray("rules");
			// The file's version goes into ParseContext so each Rule is parsed against the format
			// it was written in.
			ParseContext pc = new ParseContext(root.getInt("version"));
			clear();
			int n = ja.length();
			ensureCapacity(n);
			for (int i = 0; i < n; i++) {
				try {
					JSONObject jo = ja.getJSONObject(i);
					add(new Rule(pc, jo));
				}
				catch (JSONException | Rule.ParseException e) {
					AppUtils.logError("Can't import Rule: " + e.getMessage());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}
	}
	

	/**
	 * Writes version 1 and the rules in list order; on a JSONException the partly filled root is
	 * still returned.
	 */
	private JSONObject toJson() {
		JSONObject root = new JSONObject();
		try {
			root.put("version", 1);

			JSONArray ja = new JSONArray();
			int n = size();
			for (int i = 0; i < n; i++)
				ja.put(get(i).toJson());
			root.put("rules", ja);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return root;
	}
	
	public void save(Context ctx) {
		if ("".equals(fileName))
			return;
		JSONObject json = toJson();
		try {
			// toString(1) indents nested JSON by one space per level.
			String data = json.toString(1);
			File f = resolveFile(ctx);
			// Writing to a sibling temporary file first means a failed write leaves the previous
			// rules file untouched.
			File tmp = new File(f + ".$$$");
			try (FileOutputStream fos = new FileOutputStream(tmp)) {
				// getBytes uses the platform default charset, which is UTF-8 on Android.
				fos.write(data.getBytes());
			}
			tmp.renameTo(f);
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one sample rule: an OR group of a subject and a sender condition, followed by the
	 * same two conditions, plus set-color, move-to-folder, mark-read and stop actions.
	 */
	private void addDefaultRules() {
		Rule r = new Rule();
		r.name = "Test set color";
		Rule.ConditionList cl = r.getConditionList();

		Condition c1 = new Condition(ConditionType.SUBJECT, TextOp.CONTAINS, "image");
		Condition c2 = new Condition(ConditionType.SENDER, TextOp.STARTS_WITH, "john.");
	    
	    Condition c3;
	    ConditionList il = new ConditionList();
	    il.add(c1);
	    il.add(c2);
	    c3 = new Condition(ConditionType.GROUP, ConditionGroupOp.OR, il);

		cl.add(c3);
		cl.add(c1);
		cl.add(c2);
		r.actions.add(new Action(SyncFolderTask.MessageAction.SET_COLOR, Integer.valueOf(0xff008000)));
		r.actions.add(new Action(SyncFolderTask.MessageAction.MOVE_TO_FOLDER, Long.valueOf(123456789012345L)));
		r.actions.add(new Action(SyncFolderTask.MessageAction.MARK_READ));
		r.actions.add(new Action(SyncFolderTask.MessageAction.STOP));
		add(r);
	}
	
	/**
	 * Returns null rather than an empty collection when nothing matches. STOP only takes effect on
	 * rules that matched. Example: R1 matches without STOP, R2 has STOP but fails, R3 matches with
	 * STOP, R4 would match; the result is [R1, R3].
	 */
	public Collection<Rule> findMatchingRules(RuleMatchContext matchContext) {
		Collection<Rule> result = null;
		for (Rule r : this) {
			boolean m = r.matches2(matchContext);
			if (!m)
				continue;
			if (result == null)
				result = new ArrayList<Rule>();
			result.add(r);
			for (Action a : r.actions)
				if (a.type == SyncFolderTask.MessageAction.STOP)
					return result;
		}
		return result;
	}
	
	/**
	 * Always the default name, whatever fileName holds.
	 */
	public static File getRulesFile(Context ctx) {
		return new File(ctx.getFilesDir(), "Rules.json");
	}
	
	/**
	 * Rules with a null account set are skipped, and the rules are saved only if at least one of
	 * them lost this account's id.
	 */
	public void unassignMessage(Account a) {
		int n = size();
		boolean changed = false;
		for (int i = 0; i < n; i++) {
			Rule r = get(i);
			if (r.accounts == null)
				continue;
			if (r.accounts.remove(Long.valueOf(a.rowId)))
				changed = true;
		}
		if (changed)
			a.app.saveRules();
	}
	
	/**
	 * Each preset supplies a title and fills the condition list and actions of a new rule that
	 * createRule names after that title.
	 */
	public enum RulePreset {
		SPAM_ASSASSIN {
			@Override
			public String getTitle(Context ctx) {
				return "SpamAssassin";
			}
			@Override
			void populate(ConditionList cl, Collection<Action> actions) {
				cl.add(new Condition(ConditionType.HEADER, TextOp.STARTS_WITH, "X-Spam-Status:Yes"));
				actions.add(new Action(SyncFolderTask.MessageAction.GET_HEADER));
				actions.add(new Action(SyncFolderTask.MessageAction.SET_COLOR, Integer.valueOf(Color.GRAY)));
				// PLAY_SOUND is added with a null argument.
				actions.add(new Action(SyncFolderTask.MessageAction.PLAY_SOUND, null));
			}
		},
		DOWNLOAD_SMALL {
			@Override
			public String getTitle(Context ctx) {
				return "Download small";
			}
			@Override
			void populate(ConditionList cl, Collection<Action> actions) {
				cl.add(new Condition(ConditionType.SIZE, SizeOp.LESS, Integer.valueOf(10)));
				actions.add(new Action(SyncFolderTask.MessageAction.GET_ENTIRE_MESSAGE));
			}
		};
		
		public final Rule createRule(Context ctx) {
			Rule r = new Rule(getTitle(ctx));
			ConditionList cl = r.getConditionList();
			populate(cl, r.actions);
			return r;
		}
		
		public abstract String getTitle(Context ctx);
		abstract void populate(ConditionList cl, Collection<Action> actions);
	}
}
