/*
 * Models one message-filtering rule: an enabled flag, a name, a root condition tree, an ordered
 * list of actions, a match-all flag and an optional set of account ids. Rules are written to JSON
 * by the toJson methods and read back by the constructors that take a ParseContext, which resolves
 * condition types, operations and actions from their string keys. matches2 applies the enabled and
 * account filters, then matchesConditions evaluates the condition tree recursively through
 * ConditionType.matches3 and the operation enums. The nested ListItem classes build the rule
 * editor's rows (rule, section, condition, group, operator and action rows); their menu actions
 * change the Rule's lists directly, then call the RulesFragment to update rows and refreshPreview,
 * and most of them call cancelPendingUndo first.
 */
package com.elnerel.PM.CoreObjects;

import app.actionbar.ActionItemBar;
import app.actionbar.ActionItemBar.CheckableItem;
import app.actionbar.ActionItemBar.ItemList;
import app.actionbar.ActionItemBar.RunnableItem;
import app.actionbar.ActionItemBar.SpacerItem;
import app.actionbar.ActionItemBar.SubmenuItem;
import app.actionbar.ToolbarPopup;
import app.actions.Dialogs;
import app.cert.ListItem;
import app.task.SyncFolderTask;
import app.util.AppUtils;
import app.util.EmailAddress;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnerel.PM.DbUtils;
import com.elnerel.PM.Fragment.MarkingEntryList;
import com.elnerel.PM.Fragment.RulesEditorActivity.RulesFragment;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editable rule; its public fields are changed in place by the editor rows below, so every edit
 * shows up at once in matching and in toJson.
 */
public class Rule {
    /**
     * Starts true; a disabled rule is rejected at the start of matches2 and RuleViewHolder draws
     * its row at half opacity.
     */
    public boolean enabled = true;
    public String name;
    /**
     * Root of the condition tree; getConditionList casts its param to ConditionList, so the root
     * must stay a GROUP condition, as the no-argument constructor creates it.
     */
    public final Condition condition;
    /**
     * Order matters: ActionItem's move entries swap neighbouring positions, and toJson writes the
     * actions in this order.
     */
    public final ArrayList<Action> actions = new ArrayList<>();
    /**
     * When true, matchesConditions returns true without evaluating the tree, and the editor hides
     * the condition rows and shows a fixed text instead.
     */
    public boolean matchAll;
    /**
     * Null means the rule applies to every account; otherwise it holds account rowIds, and an
     * empty set matches no message because contains is always false.
     */
    public Set<Long> accounts;

    /**
     * A new rule gets an empty AND group; AND.matchesGroup returns false on an empty list, so the
     * rule matches nothing until a condition is added or matchAll is set.
     */
    public Rule() {
        condition = new Condition();
        condition.type = ConditionType.GROUP;
        condition.op = ConditionGroupOp.AND;
        condition.param = new ConditionList();
    }

    public Rule(String name) {
        this();
        this.name = name;
    }

    /**
     * Writes name and enabled every time, match_all only when true and accounts only when
     * non-null; the parsing constructor treats a missing key as false and null, so both omissions
     * read back unchanged.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("enabled", enabled);
        if (matchAll) json.put("match_all", true);
        if (accounts != null) {
            JSONArray arr = new JSONArray();
            for (Long acc: accounts)
                arr.put(acc);
            json.put("accounts", arr);
        }
        // The root condition writes itself recursively, so nested groups come out as nested
        // "param" arrays.
        json.put("conditions", condition.toJson());
        JSONArray ar = new JSONArray();
        for (Action action: actions)
            ar.put(action.toJson());
        json.put("actions", ar);
        return json;
    }

    /**
     * Reads a rule written by toJson; "name", "conditions" and "actions" are required and a
     * missing one throws JSONException, while "enabled" falls back to the field's initial true and
     * "match_all" to false.
     */
    Rule(ParseContext ctx, JSONObject rule)  throws ParseException, JSONException {
        name = rule.getString("name");
        enabled = rule.optBoolean("enabled", enabled);
        matchAll = rule.optBoolean("match_all", false);
        // A missing "accounts" array leaves accounts null, meaning all accounts.
        JSONArray acc = rule.optJSONArray("accounts");
        if (acc != null) {
            int cnt = acc.length();
            accounts = new HashSet<>(cnt);
            for (int i = 0; i < cnt; i++)
                accounts.add(acc.getLong(i));
        }

        JSONObject cond = rule.getJSONObject("conditions");
        // A ParseException from any nested condition aborts the whole rule.
        condition = new Condition(ctx, cond);

        JSONArray actionsList = rule.getJSONArray("actions");
        int cnt = actionsList.length();
        actions.ensureCapacity(cnt);
        // An action that fails with ActionException (an unknown action label) is logged and
        // skipped, so the rule still loads with its other actions; JSONException and the
        // AssertionError thrown for a bad parameter are not caught here.
        for (int i = 0; i < cnt; i++) {
            JSONObject action = actionsList.getJSONObject(i);
            try {
                actions.add(new Action(ctx, action));
            } catch (ActionException e) {
                AppUtils.logError(e.getMessage());
            }
        }
    }

    /**
     * Throws ClassCastException if the root condition's param is not a ConditionList.
     */
    public ConditionList getConditionList() {
        return (ConditionList)condition.param;
    }

    /**
     * Implemented by condition and action rows so menu actions can reach the editor fragment and
     * the RuleItem that owns them.
     */
    public interface RuleEntry {
        RulesFragment getRulesFragment();
        RuleItem getRuleItem();
    }

    /**
     * Ordered children of a group condition; the same object is the group's param, so editing this
     * list edits the rule.
     */
    public static class ConditionList extends ArrayList<Condition> {
        ConditionList() {
        }
        JSONArray toJson() throws JSONException {
            JSONArray ar = new JSONArray();
            int i = 0;
            for (Rule.Condition cond: this)
                ar.put(i++, cond.toJson());
            return ar;
        }
        /**
         * Parses each element in order; the first element that fails stops the whole list with its
         * exception.
         */
        ConditionList(ParseContext ctx, JSONArray condList)  throws ParseException, JSONException {
            int cnt = condList.length();
            ensureCapacity(cnt);
            for (int i = 0; i < cnt; i++) {
                JSONObject condition = condList.getJSONObject(i);
                add(new Condition(ctx, condition));
            }
        }
    }

    /**
     * Checks in order: enabled, then account, then conditions. For example, with accounts {3, 7}
     * and a message whose account rowId is 5, it returns false before any condition is evaluated.
     */
    public boolean matches2(RuleList.RuleMatchContext ctx) {
        if (!enabled) return false;
        if (accounts != null) {
            DbObject acc = ctx.message.getAccount();
            if (!accounts.contains(acc.rowId))
                return false;
        }
        return matchesConditions(ctx);
    }

    public boolean matchesConditions(RuleList.RuleMatchContext message) {
        // The || stops evaluation when matchAll is set, so contact lookups and regex compiling are
        // skipped for match-all rules.
        return matchAll || condition.evaluate(message);
    }

    /**
     * Multi-line summary of name, the condition tree (via Condition.toString) and the actions
     * list.
     */
    @Override
    public String toString() {
        return "" + name + '\n'
                + "Conditions: " + condition + '\n'
                + "Actions: " + actions;
    }

    /**
     * Comparison chosen in a condition. getKey is the string stored in JSON and looked up while
     * parsing, and getParamClass gives the required param type, or null when the operation takes
     * no param (as ContactOp does).
     */
    public interface Operation {
        Class getParamClass();
        CharSequence describe(Context ctx, Object param);
        String getKey();
        String getName(Context ctx);
        String getShortName(Context ctx);
    }

    /**
     * Lookup tables for one parse run: condition types by key and actions by label, filled up
     * front, plus per-class operation maps that Condition's parsing constructor fills on first
     * use.
     */
    static class ParseContext {
        final int version;
        final Map<String, ConditionType> conditionTypes = new HashMap<>();
        final Map<String, SyncFolderTask.MessageAction> actions = new HashMap<>();
        // operations of each operation class, keyed by their JSON key
        final Map<Class, Map<String, Operation>> operations = new HashMap<>();

        ParseContext(int version) {
            this.version = version;
            // Keys must be unique across ConditionType; a duplicate key would leave only the last
            // constant reachable from JSON.
            for (ConditionType type : ConditionType.values())
                conditionTypes.put(type.key, type);
            for (SyncFolderTask.MessageAction act: SyncFolderTask.MessageAction.values())
                actions.put(act.label, act);
        }
    }

    /**
     * One step a rule performs, a SyncFolderTask.MessageAction plus an optional param that is used
     * only when type.getValueType() is non-null.
     */
    public static class Action {
        public Action(SyncFolderTask.MessageAction type) {
            this(type, null);
        }
        public Action(SyncFolderTask.MessageAction type, Object param) {
            this.type = type;
            this.param = param;
        }
        /**
         * Copies type and the param reference, so both Actions share the same param object.
         */
        public Action(Action action) {
            this.type = action.type;
            this.param = action.param;
        }
        public SyncFolderTask.MessageAction type;
        public Object param;

        /**
         * The param is written only if the action type takes a value and param is set; otherwise
         * the key is absent and parsing leaves param null.
         */
        JSONObject toJson() throws JSONException {
            JSONObject action = new JSONObject();
            action.put("action", type.label);
            if ((type.getValueType() != null) && (param != null))
                action.put("param", param);
            return action;
        }

        /**
         * Resolves the action by label; an unknown label throws ActionException, which the Rule
         * constructor logs and skips.
         */
        Action(ParseContext ctx, JSONObject action) throws ActionException, JSONException {
            String actName = action.getString("action");
            type = ctx.actions.get(actName);
            if (type == null)
                throw new ActionException("Can't find action: " + actName);

            // A JSON number may come back as a different class from the one the action expects, so
            // the param is converted before it is stored.
            Class valType = type.getValueType();
            if (valType != null) {
                param = action.opt("param");
                if (param != null) {
                    Class jsonType = param.getClass();
                    if (!jsonType.equals(valType)) {
                        // Widens an Integer to Long: JSON 42 parsed as Integer 42 becomes 42L when
                        // the value type is Long.
                        if (valType.equals(Long.class) && jsonType.equals(Integer.class)) {
                            param = (long)(int)(Integer)param;
                        } else {
                            try {
                                // Any other mismatch is bridged through a constructor of the value
                                // type that takes the parsed class; if none exists or it throws,
                                // parsing fails with an AssertionError.
                                Constructor ctor = valType.getConstructor(jsonType);
                                param = ctor.newInstance(param);
                            } catch (Exception e) {
                                throw new AssertionError(String.format("Rules action %s parameter class mismatch: %s", actName, e.getMessage()));
                            }
                        }
                    }
                }
            }
        }

        /**
         * Editor row for this action; as an inner class of Action, getValue returns the enclosing
         * Action, and the RuleItem ties it to its rule and fragment.
         */
        public class ActionItem extends ListItem implements RuleEntry {
            private final RuleItem ruleItem;

            ActionItem(RuleItem ruleItem) {
                this.ruleItem = ruleItem;
            }

            @Override
            public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
                return new ActionHolder(parent);
            }

            @Override
            public int getViewType() {
                return 2131492972;
            }

            /**
             * Builds a fresh spannable from the action's labelled description each time, so it
             * reflects the current param.
             */
            @Override
            public CharSequence getTitle() {
                ProfiMailApp app = getRulesFragment().getApp();
                Action action = getValue();
                SpannableStringBuilder builder = new SpannableStringBuilder();
                action.appendDescription(app, builder);
                return builder;
            }

            @Override
            public Action getValue() {
                return Action.this;
            }

            @Override
            public RuleItem getRuleItem() {
                return ruleItem;
            }

            @Override
            public RulesFragment getRulesFragment() {
                return ruleItem.rulesFragment;
            }

            private Rule ownerRule() { return ruleItem.getValue(); }

            @Override
            public byte getTypeCode() {
                return 4;
            }

            /**
             * Delete is always offered; move-up only when the action is not first and move-down
             * only when it is not last. With three actions, the one at index 0 gets delete and
             * down, the one at index 2 gets delete and up.
             */
            @Override
            public ItemList getFragmentInfo(Fragment f) {
                ItemList info = new ItemList();
                info.add(new DeleteActionAction());
                // Action does not override equals, so indexOf finds this exact Action object.
                int pos = ownerRule().actions.indexOf(getValue());
                if (pos > 0)
                    info.add(new MoveActionAction(getRulesFragment(), 2131821204, 2131165720, pos, pos - 1));
                if (pos < ownerRule().actions.size() - 1)
                    info.add(new MoveActionAction(getRulesFragment(), 2131820709, 2131165387, pos, pos + 1));
                return info;
            }

            /**
             * Swaps this action at index from with its neighbour at index to in the owning rule's
             * list.
             */
            private class MoveActionAction extends Dialogs {
                final int from;
                final int to;
                protected MoveActionAction(RulesFragment f, int label, int icon, int from, int to) {
                    super(f, label, icon);
                    this.from = from;
                    this.to = to;
                }
                @Override
                public void run() {
                    final RulesFragment f = (RulesFragment)fragment;
                    f.cancelPendingUndo();
                    final List<Action> table = ownerRule().actions;
                    // The neighbour is read before its slot is overwritten. With [A, B, C] and A
                    // moving from 0 to 1: set(0, B) gives [B, B, C], then set(1, A) gives [B, A,
                    // C].
                    table.set(from, table.get(to));
                    table.set(to, ActionItem.this.getValue());
                    // Calls toggleExpand on the parent row, the same call the other list edits in
                    // this file make after changing a list.
                    f.toggleExpand(ActionItem.this.parent);
                    f.refreshPreview();
                }
            }

            /**
             * Asks for confirmation first; onOk runs only after the user accepts.
             */
            private final class DeleteActionAction extends Dialogs implements Dialogs.OkCancelDialog.OkCancelCallback {
                private DeleteActionAction() {
                    super(ActionItem.this.getRulesFragment(), 2131820695, 2131165618);
                }
                @Override
                public void onOk() {
                    // Removes the action from the rule and its row from the fragment's entries, so
                    // data and rows stay in step.
                    ownerRule().actions.remove(ActionItem.this.getValue());
                    RulesFragment rulesFragment = ActionItem.this.getRulesFragment();
                    rulesFragment.entries.remove(ActionItem.this);
                    rulesFragment.notifyDataChanged();
                    // Updates the section subtitle, which switches to the red text once the last
                    // action is removed.
                    ruleItem.updateActionSection();
                    rulesFragment.refreshPreview();
                }
                @Override
                public void run() {
                    ((RulesFragment)fragment).cancelPendingUndo();
                    Fragment f = ActionItem.this.getRulesFragment();
                    // The confirmation text is built from the resource string with the action's
                    // title as its argument.
                    showOkCancelDialog(f.getParentFragmentManager(), this, f.getString(2131821066, ActionItem.this.getTitle()));
                }
            }
        }

        private static class ActionHolder extends ListItem.ViewHolder {
            ActionHolder(ViewGroup parent) {
                super(parent);
                contentView = parent.findViewById(R.id.content_view);
            }
        }

        /**
         * Delegates to the action type, which formats its label together with the param into the
         * builder.
         */
        final void appendDescription(ProfiMailApp app, SpannableStringBuilder str) {
            type.appendLabeled(app, str, param);
        }

        /**
         * Actions without a value type print only their label, others print label, space and
         * param.
         */
        @Override
        public String toString() {
            String act = type.label;
            if (type.getValueType() == null)
                return act;
            return act + ' ' + param;
        }
    }

    /**
     * Raised only while parsing an action; Rule's constructor catches it per action.
     */
    public static class ActionException extends Exception {
        ActionException(String err) {
            super(err);
        }
    }

    /**
     * Non-selectable row shown between sibling conditions, showing the label of the group's
     * operation; it carries no value.
     */
    public static class OperatorItem extends ListItem {
        public ConditionGroupOp op;
        private final Context context;

        OperatorItem(Context ctx, ConditionGroupOp op) {
            context = ctx;
            this.op = op;
        }

        @Override
        public CharSequence getTitle() {
            return op.getLabel(context);
        }

        @Override
        public int getViewType() {
            return 2131492976;
        }

        @Override
        public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
            return new OperatorHolder(parent);
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public byte getTypeCode() {
            return 3;
        }

        private static class OperatorHolder extends ListItem.ViewHolder {
            OperatorHolder(ViewGroup parent) {
                super(parent);
                contentView = parent.findViewById(R.id.content_view);
            }
        }
    }

    /**
     * Header row above a rule's condition rows or action rows; it stores the icon, the title
     * resource, the subtitle and the toolbar items that SectionHolder shows.
     */
    public static class SectionItem extends ListItem {
        final RulesFragment rulesFragment;
        private ItemList items;

        private final int iconRes;
        private final int titleRes;
        private CharSequence subtitle;

        SectionItem(RulesFragment fragment, int iconRes, int titleRes) {
            this.rulesFragment = fragment;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        @Override
        public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
            return new SectionHolder(parent, rulesFragment.getActivity());
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public int getViewType() {
            return 2131492973;
        }

        @Override
        public Object getValue() {
            return null;
        }

        /**
         * The owning RuleItem replaces the items whenever the section is updated, so the toolbar
         * shows what the current rule state allows.
         */
        void setItems(ItemList items) {
            this.items = items;
        }

        /**
         * The colour span covers the whole text, from 0 to its length.
         */
        void setColoredSubtitle(CharSequence text, int color) {
            SpannableStringBuilder sb = new SpannableStringBuilder(text);
            sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), 0);
            subtitle = sb;
        }

        void setSubtitle(CharSequence text) {
            subtitle = text;
        }

        @Override
        public byte getTypeCode() {
            return 1;
        }

        /**
         * Static accessors let SectionHolder read the private fields when binding.
         */
        private static CharSequence getSubtitle(SectionItem s) { return s.subtitle; }
        private static int getIconRes(SectionItem s) { return s.iconRes; }
        private static int getTitleRes(SectionItem s) { return s.titleRes; }
        private static ItemList getItems(SectionItem s) { return s.items; }
    }

    /**
     * Row view for a SectionItem: a ToolbarPopup placed in the row's button layout, with a
     * listener adapter that overrides nothing.
     */
    private static class SectionHolder extends ListItem.ViewHolder {
        private final ViewGroup container;
        private final ToolbarPopup toolbar;

        protected SectionHolder(ViewGroup parent, Activity activity) {
            super(parent);
            container = (ViewGroup) parent.findViewById(R.id.button_layout);
            contentView = container;
            final ActionItemBar.ItemListenerAdapter listener = new ActionItemBar.ItemListenerAdapter() {
            };
            toolbar = new ToolbarPopup(activity, container, listener);
        }

        @Override
        public void bind(ListItem item) {
            bindSection((SectionItem)item);
        }

        /**
         * Pushes icon, title, subtitle and items into the toolbar on every bind, so a recycled
         * holder shows the section it is bound to now.
         */
        public void bindSection(SectionItem section) {
            super.bind(section);
            toolbar.setIcon(SectionItem.getIconRes(section));
            toolbar.setTitle(SectionItem.getTitleRes(section));
            toolbar.setSubtitle(SectionItem.getSubtitle(section));
            toolbar.setItems(SectionItem.getItems(section));
        }
    }

    /**
     * Row view for a rule; collapsed it shows a summary of conditions and actions, expanded it
     * clears the summary.
     */
    private static class RuleViewHolder extends TreeNode.TreeNodeHolder {
        private final TextView conditionText;
        private final TextView actionsText;
        private final View actionsHeader;
        private final View actionsContainer;

        RuleViewHolder(ViewGroup parent) {
            super(parent);
            conditionText = (TextView) parent.findViewById(R.id.condition_filter);
            actionsText = (TextView) parent.findViewById(R.id.condition_desc);
            actionsHeader = parent.findViewById(R.id.section_header);
            actionsContainer = parent.findViewById(R.id.button_layout);
        }

        @Override
        public void bind(ListItem item) {
            bindRule((RuleItem)item);
        }

        @Override
        public void bindState(TreeNode.CheckableTreeNode item) {
            bindRule((RuleItem)item);
        }

        /**
         * bind and bindState both end up here, so the summary is rebuilt on every state change.
         */
        public void bindRule(RuleItem item) {
            super.bindState(item);
            final Rule rule = item.getValue();
            // Expanded rules clear the condition text and hide the action views.
            if (item.isExpanded()) {
                actionsHeader.setVisibility(View.GONE);
                conditionText.setText(null);
                actionsContainer.setVisibility(View.GONE);
            } else {
                final Context ctx = getContext2();
                // Match-all rules show a fixed string instead of describing the tree.
                final CharSequence ct = (rule.matchAll)
                        ? getContext2().getText(2131820859)
                        : rule.condition.describe(ctx);
                conditionText.setText(ct);
                actionsHeader.setVisibility(View.VISIBLE);
                actionsContainer.setVisibility(View.VISIBLE);
                final SpannableStringBuilder sb = new SpannableStringBuilder();
                for (Rule.Action action: rule.actions) {
                    // ", " goes only between actions: [A, B] gives "A, B", and no actions give an
                    // empty text.
                    if (sb.length() > 0)
                        sb.append(", ");
                    action.appendDescription(item.rulesFragment.getApp(), sb);
                }
                actionsText.setText(sb);
            }
            // Disabled rules are drawn at half opacity.
            itemView.setAlpha((rule.enabled) ? 1.0f : 0.5f);
        }
    }

    /**
     * Tree node for one rule. Its children are built anew by iterateChildren: the condition
     * section, the condition rows with operator rows between them, then the action section and the
     * action rows.
     */
    public class RuleItem extends TreeNode.CheckableTreeNode {
        /**
         * Both section fields are set by iterateChildren and set to null in setChecked2 when
         * unchecked, so updateActionSection and updateConditionSection need them to be set first.
         */
        SectionItem conditionSection;
        SectionItem actionSection;
        final RulesFragment rulesFragment;
        final Activity activity;

        public RuleItem(RulesFragment rulesFragment) {
            this.rulesFragment = rulesFragment;
            this.activity = rulesFragment.getActivity();
        }

        /**
         * Builds the rule's menu: enable checkbox, accounts submenu, rename, move up or down by
         * position in app.rules, and delete.
         */
        private ItemList buildItems(ListItem item) {
            ItemList info = new ItemList();

            final ProfiMailApp app = rulesFragment.getApp();

            CheckableItem enableRule = new CheckableItem(2131820727, 0) {
                @Override
                protected void onCheckedChanged(boolean checked) {
                    rulesFragment.cancelPendingUndo();
                    rule().enabled = checked;
                    rulesFragment.refreshPreview();
                    rulesFragment.toggleExpand(RuleItem.this);
                }
            };
            // The checkbox starts from the rule's current state, because this menu is rebuilt each
            // time it is requested.
            enableRule.checked = Rule.this.enabled;
            info.add(enableRule);

            // The submenu is rebuilt on every open after loadAccounts, so it lists the current
            // accounts; index 0 is always the all-accounts item.
            SubmenuItem accounts = new SubmenuItem(2131820579, 2131165308) {
                @Override
                public ItemList getSubmenu() {
                    final ItemList info = new ItemList();
                    app.loadAccounts();
                    Collection<Account> accounts = app.getAccounts(false);
                    info.add(new AllAccountsItem(accounts) {
                        @Override
                        protected void onCheckedChanged(boolean checked) {
                            super.onCheckedChanged(checked);
                            // Starts at 1 to skip the all-accounts item and sets every account
                            // item to the opposite of it: checking "all" unchecks each account,
                            // unchecking it checks each one.
                            for (int i = 1; i < info.size(); i++)
                                rulesFragment.setItemChecked((CheckableItem)info.get(i), !this.checked);
                        }
                    });
                    for (final Account acc: accounts) {
                        info.add(new AccountItem(acc) {
                            @Override
                            protected void onCheckedChanged(boolean checked) {
                                super.onCheckedChanged(checked);
                                // Checking or unchecking a single account always unchecks the
                                // all-accounts item at index 0.
                                rulesFragment.setItemChecked((CheckableItem)info.get(0), false);
                            }
                        });
                    }
                    return info;
                }
            };
            info.add(accounts);

            info.add(new RenameRuleAction());

            // Position in the app's rule list decides which move entries exist: the first rule
            // gets no up move and the last gets no down move.
            int pos = app.rules.indexOf(getValue());
            if (pos > 0)
                info.add(new MoveRuleAction(2131821204, 2131165720, pos, pos - 1));
            if (pos < app.rules.size() - 1)
                info.add(new MoveRuleAction(2131820709, 2131165387, pos, pos + 1));

            info.add(new DeleteRuleAction());

            return info;
        }

        /**
         * Delete behind a confirmation dialog; confirmDelete is passed as the OK callback.
         */
        private class DeleteRuleAction extends Dialogs {
            DeleteRuleAction() {
                super(RuleItem.this.rulesFragment, 2131820695, 2131165618);
            }
            private void confirmDelete() {
                ((RulesFragment)fragment).cancelPendingUndo();
                // Removes the row first, then the rule from app.rules, then refreshes the preview.
                rulesFragment.removeEntry(RuleItem.this);
                getApp().rules.remove(RuleItem.this.getValue());
                rulesFragment.refreshPreview();
            }
            @Override
            public void run() {
                RulesFragment f = (RulesFragment)fragment;
                showOkCancelDialog(f.getParentFragmentManager(), this::confirmDelete, f.getString(2131821066, RuleItem.this.getValue().name))
                        .setButtonText(2131820697);
            }
        }

        /**
         * Rename through a text dialog prefilled with the current name.
         */
        private class RenameRuleAction extends Dialogs {
            RenameRuleAction() {
                super(RuleItem.this.rulesFragment, 2131821078, 2131165635);
            }
            @Override
            public void run() {
                rulesFragment.cancelPendingUndo();
                final Rule rule = RuleItem.this.getValue();
                final String name = rule.name;
                Dialogs.showTextEnterDialog(this, ((RulesFragment)fragment).getParentFragmentManager(), new Dialogs.TextEnterCallback() {
                    @Override
                    public void onResult(String newName) {
                        rule.name = newName;
                        rulesFragment.refreshPreview();
                        ((RulesFragment)RenameRuleAction.this.fragment).refreshRow(RuleItem.this);
                    }
                    @Override
                    public boolean isValid(CharSequence s) {
                        // An empty name is rejected; together with setMaxLength(18) the name is 1
                        // to 18 characters.
                        return s.length() > 0;
                    }
                }, null, name, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).setMaxLength(18);
            }
        }

        /**
         * Checkbox for one account; it starts checked only when accounts is non-null and holds
         * this account's rowId.
         */
        private abstract class AccountItem extends CheckableItem {
            private final long accountId;

            AccountItem(Account acc) {
                super(acc.name, 0);
                this.accountId = acc.rowId;
                dismissOnClick = false;
                setIcon2(acc.getIcon());
                if ((accounts != null) && accounts.contains(accountId)) checked = true;
            }

            @Override
            protected void onCheckedChanged(boolean checked) {
                // Going from null (all accounts) to one checked account creates a set, so checking
                // account 5 alone leaves accounts = {5} and the rule then applies only to that
                // account.
                if (accounts == null) accounts = new HashSet<>();
                // Reads the field this.checked rather than the parameter.
                if (this.checked)
                    accounts.add(accountId);
                else
                    accounts.remove(accountId);
                rulesFragment.refreshPreview();
            }
        }

        /**
         * The "all accounts" checkbox; it starts checked when accounts is null.
         */
        private abstract class AllAccountsItem extends CheckableItem {

            private final Collection<Account> accountList;

            AllAccountsItem(Collection<Account> accounts) {
                super(2131820597, 2131165308);
                this.accountList = accounts;
                dismissOnClick = false;
                expanded = true;
                if (Rule.this.accounts == null) checked = true;
            }

            @Override
            protected void onCheckedChanged(boolean checked) {
                // Checked sets accounts to null; unchecked fills a set with every listed account's
                // rowId, so the rule still covers all accounts known at that time but no new ones.
                if (this.checked)
                    accounts = null;
                else {
                    accounts = new HashSet<>();
                    for (Account acc: accountList)
                        accounts.add(acc.rowId);
                }
                rulesFragment.refreshPreview();
            }
        }

        /**
         * Swaps this rule with its neighbour, both in app.rules and in the fragment's entries.
         */
        private class MoveRuleAction extends Dialogs {
            private final int from;
            private final int to;
            MoveRuleAction(int labelRes, int iconRes, int from, int to) {
                super(RuleItem.this.rulesFragment, labelRes, iconRes);
                this.from = from;
                this.to = to;
            }
            @Override
            public void run() {
                ((RulesFragment)fragment).cancelPendingUndo();
                ProfiMailApp app = getApp();
                final Rule rule = RuleItem.this.getValue();
                final Rule swapRule = (Rule) app.rules.get(to);
                // Finds the neighbour's row by its Rule so both rows can be collapsed before the
                // swap.
                final RuleItem swapItem = (RuleItem) rulesFragment.findEntry(swapRule);

                rulesFragment.collapseFolder(swapItem);
                rulesFragment.collapseFolder(RuleItem.this);

                app.rules.set(from, swapRule);
                app.rules.set(to, rule);

                // Uses the rule indices as entry indices too, so it relies on the entries at from
                // and to being these two rule rows.
                rulesFragment.entries.set(from, swapItem);
                rulesFragment.entries.set(to, RuleItem.this);

                rulesFragment.refreshPreview();
                rulesFragment.notifyDataChanged();
            }
        }

        /**
         * The action section's toolbar has a single add item that calls addAction for this rule.
         */
        void updateActionSection() {
            final ItemList items = new ItemList(new RunnableItem[] { new RunnableItem(2131820584, 2131165309) {
                @Override
                public void run() {
                    rulesFragment.addAction(RuleItem.this);
                }
            }});
            actionSection.setItems(items);

            // With no actions the subtitle turns red, with actions it shows the normal text.
            if (Rule.this.actions.isEmpty())
                actionSection.setColoredSubtitle(activity.getText(2131820586), Color.RED);
            else
                actionSection.setSubtitle(activity.getText(2131820583));
        }

        /**
         * Rebuilds the condition section's toolbar and subtitle from the rule's current state.
         */
        void updateConditionSection() {
            ItemList items = new ItemList();

            final ConditionList conditions = Rule.this.getConditionList();

            // Add and join entries are offered only when not match-all; join needs at least two
            // top-level conditions.
            if (!matchAll) {
                items.add(condition.new AddConditionAction(rulesFragment, this));
                if (conditions.size() >= 2)
                    items.add(rulesFragment.new ConditionJoinItem(this, Rule.this.condition));
            }
            // Unlike most edits, toggling match-all does not call cancelPendingUndo; it sets the
            // flag, refreshes the preview and calls toggleExpand on this row.
            CheckableItem matchAllItem = new CheckableItem(2131820859, 0) {
                @Override
                protected void onCheckedChanged(boolean checked) {
                    rule().matchAll = checked;
                    rulesFragment.refreshPreview();
                    rulesFragment.toggleExpand(RuleItem.this);
                }
            };
            matchAllItem.wrapBefore = true;
            matchAllItem.checked = Rule.this.matchAll;
            items.add(matchAllItem);

            conditionSection.setItems(items);

            // Subtitle cases: match-all shown in a fixed colour, conditions present in the normal
            // text, none in red.
            if (Rule.this.matchAll) {
                conditionSection.setColoredSubtitle(activity.getString(2131820859), -8323200);
            } else if (!conditions.isEmpty()) {
                conditionSection.setSubtitle(activity.getText(2131820664));
            } else {
                conditionSection.setColoredSubtitle(activity.getText(2131820587), Color.RED);
            }
        }

        /**
         * The section is created and assigned before updateActionSection, which writes to
         * actionSection.
         */
        private void addActionItems(List list) {
            list.add(actionSection = new SectionItem(rulesFragment, 2131165702, 2131821193));
            updateActionSection();
            for (Action action: Rule.this.actions)
                list.add(action.new ActionItem(this));
        }

        /**
         * Adds the condition section, then, unless match-all, one row per top-level condition with
         * an operator row between each pair: three AND conditions give C1, AND, C2, AND, C3.
         */
        private void addConditionItems(List list) {
            list.add(conditionSection = new SectionItem(rulesFragment, 2131165704, 2131820799) {});
            updateConditionSection();
            if (!matchAll) {
                ConditionList cl = getConditionList();
                ConditionGroupOp op = (ConditionGroupOp)Rule.this.condition.op;
                boolean first = true;
                for (Condition cond: cl) {
                    if (first) {
                        first = false;
                    } else {
                        list.add(new OperatorItem(activity, op));
                    }
                    ListItem item;
                    // Group conditions get expandable group rows, and every row gets the list it
                    // sits in so remove and move work on that list.
                    if (cond.type == ConditionType.GROUP)
                        item = cond.new ConditionGroupItem(this, cl);
                    else
                        item = cond.new ConditionItem(this, cl);
                    list.add(item);
                }
            }
        }

        @Override
        public int getViewType() {
            return 2131492971;
        }

        @Override
        public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
            return new RuleViewHolder(parent);
        }

        @Override
        public CharSequence getTitle() {
            return Rule.this.name;
        }

        @Override
        public boolean isSelectable() {
            return true;
        }

        @Override
        public Rule getValue() {
            return Rule.this;
        }

        @Override
        public byte getTypeCode() {
            return 0;
        }

        @Override
        public ItemList getFragmentInfo(Fragment f) {
            return buildItems(this);
        }

        /**
         * Attaching the row calls toggleFolder on it.
         */
        @Override
        public void onAttached(View itemView) {
            rulesFragment.toggleFolder(this);
        }

        /**
         * A fresh list on every call: condition rows first, action rows after, and both section
         * fields are reassigned along the way.
         */
        @Override
        public Iterator iterateChildren() {
            List<ListItem> list = new ArrayList<>();
            addConditionItems(list);
            addActionItems(list);
            return list.iterator();
        }

        /**
         * Unchecking drops the section references that iterateChildren will create again.
         */
        @Override
        public void setChecked2(boolean checked) {
            super.setChecked2(checked);
            if (!checked)
                conditionSection = actionSection = null;
        }

        /**
         * Menu for a multi-selection of condition rows: each group operation wraps the selected
         * conditions in a new group of that operation.
         */
        public ItemList buildGroupMenu(final List items) {
            ItemList menu = new ItemList();
            menu.add(new SubmenuItem(2131820779, 2131165705) {
                @Override
                public ItemList getSubmenu() {
                    ItemList info = new ItemList();
                    info.add(new SpacerItem(2131820676));
                    for (final ConditionGroupOp gop: ConditionGroupOp.values()) {
                        info.add(new RunnableItem(gop.getLabel(activity), 0) {
                            @Override
                            public void run() {
                                final ConditionList newList = new ConditionList();
                                Condition newGroup = new Condition();
                                newGroup.type = ConditionType.GROUP;
                                newGroup.op = gop;
                                newGroup.param = newList;

                                // The first selected item must be a ConditionItem; its list is the
                                // one the new group goes into and the one every selected condition
                                // is removed from.
                                final Condition.ConditionItem repItem = (Condition.ConditionItem)items.get(0);
                                final ConditionList condList = repItem.conditionList;
                                // The group is inserted before the removals, at the first item's
                                // index. With [A, B, C], selecting B and C inserts at 1 giving [A,
                                // G, B, C], then removals give [A, G] with G holding [B, C].
                                condList.add(condList.indexOf(repItem.getValue()), newGroup);

                                for (ListItem i: (List<ListItem>) items) {
                                    final Condition cond = (Condition)i.getValue();
                                    newList.add(cond);
                                    condList.remove(cond);
                                }
                                // Ends the selection before the list is rebuilt with toggleExpand
                                // on the parent row.
                                rulesFragment.finishActionMode();
                                rulesFragment.toggleExpand(repItem.parent);
                                rulesFragment.refreshPreview();
                            }
                        });
                    }
                    return info;
                }
            });
            return menu;
        }

        /**
         * Lets the anonymous items reach the enclosing Rule.
         */
        final Rule rule() {
            return Rule.this;
        }
    }

    /**
     * Size comparison; the Integer param is in kilobytes and SIZE.matches3 multiplies it by 1024
     * before compare.
     */
    enum SizeOp implements Operation {
        LESS {
            @Override
            public String getKey() {
                return "<";
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131820822);
            }

            @Override
            protected boolean compare(int size, int sizeArg) {
                return size < sizeArg;
            }
        },
        MORE {
            @Override
            public String getKey() {
                return ">";
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131820893);
            }

            @Override
            protected boolean compare(int size, int sizeArg) {
                return size > sizeArg;
            }
        };

        @Override
        public Class getParamClass() {
            return Integer.class;
        }

        @Override
        public String getShortName(Context ctx) {
            return "KB";
        }

        /**
         * Strict comparison, so a size equal to the limit matches neither LESS nor MORE.
         */
        protected abstract boolean compare(int size, int sizeArg);

        @Override
        public CharSequence describe(Context ctx, Object param) {
            // Formats key, param and the unit with no space before it: LESS with 10 gives "<
            // 10KB".
            return getKey() + ' ' + param + getShortName(ctx);
        }
    }

    /**
     * One node of the condition tree. param's class depends on op: String for TextOp, Integer for
     * SizeOp and NumberOp, a ConditionList for ConditionGroupOp, and unused for ContactOp.
     */
    public static class Condition {
        public ConditionType type;
        public Operation op;
        public Object param;

        Condition() {}

        public Condition(ConditionType type, Operation op, Object param) {
            this.type = type;
            this.op = op;
            this.param = param;
        }

        /**
         * Copies references only, so a copied group shares its ConditionList with the source.
         */
        public Condition(Condition c) {
            this.type = c.type;
            this.op = c.op;
            this.param = c.param;
        }

        /**
         * Writes the type key, the op key and the param; groups write their list recursively as a
         * JSON array.
         */
        JSONObject toJson() throws JSONException {
            JSONObject condition = new JSONObject();

            condition.put("cond", type.key);
            condition.put("op", op.getKey());

            if (op instanceof ConditionGroupOp) {
                ConditionList cl = (ConditionList) param;
                condition.put("param", cl.toJson());
            } else
                condition.put("param", param);

            return condition;
        }

        /**
         * Parses one condition: type by key, then the operation by key among the operations of
         * that type's op class, then the param if the operation takes one.
         */
        Condition(ParseContext ctx, JSONObject condition) throws ParseException, JSONException {

            String typeName = condition.getString("cond");
            type = ctx.conditionTypes.get(typeName);
            if (type == null) throw new ParseException("Can't find condition: " + typeName);

            String opName = condition.getString("op");

            // Operation maps are built per op class on first use and cached in the ParseContext,
            // so keys only need to be unique inside one enum; SizeOp and NumberOp can both use
            // "<".
            Class opClass = type.getOpClass();
            Map<String, Operation> opMap = ctx.operations.get(opClass);
            if (opMap == null) {
                opMap = new HashMap<>();
                for (Operation op: type.getOperations())
                    opMap.put(op.getKey(), op);
                ctx.operations.put(opClass, opMap);
            }
            op = opMap.get(opName);
            // An op key that exists in another enum but not in this type's op class fails here
            // too.
            if (op == null) throw new ParseException("Can't find operation: " + opName);

            Class valueClass = op.getParamClass();
            if (valueClass != null) {
                // get throws JSONException when "param" is missing for an operation that needs
                // one.
                this.param = condition.get("param");
                if (op instanceof ConditionGroupOp) {
                    JSONArray condList = (JSONArray)this.param;
                    // Nested groups parse recursively through ConditionList's parsing constructor.
                    this.param = new ConditionList(ctx, condList);
                } else {
                    // The parsed class must equal the param class exactly: SIZE with "param": 10
                    // passes as Integer, while "param": "10" is a String and ends in an
                    // AssertionError.
                    if (!this.param.getClass().equals(valueClass)) {
                        throw new AssertionError(String.format("Rules condition op %s parameter class mismatch: %s",
                                op.getKey(), this.param.getClass().getSimpleName()));
                    }
                }
            }
        }

        @Override
        public String toString() {
            return type.key + ' ' + op.getKey() + ' ' + param;
        }

        /**
         * Delegates to the type, which can override how it prints (HEADER and GROUP do).
         */
        final CharSequence describe(Context ctx) {
            return type.describe(ctx, op, param);
        }

        /**
         * Delegates to the type; GROUP recurses into its children through
         * ConditionGroupOp.matchesGroup.
         */
        final boolean evaluate(RuleList.RuleMatchContext message) {
            return type.matches3(message, op, param);
        }

        /**
         * Menu entry that asks the fragment to add a condition under this Condition; the editor
         * creates it on the root condition and on group conditions.
         */
        private class AddConditionAction extends Dialogs {
            private final RuleItem ruleItem;

            protected AddConditionAction(RulesFragment f, RuleItem ruleItem) {
                super(f, 2131820584, 2131165309);
                this.ruleItem = ruleItem;
            }

            @Override
            public void run() {
                ((RulesFragment)fragment).cancelPendingUndo();
                ruleItem.rulesFragment.addCondition(ruleItem, Condition.this);
            }
        }

        /**
         * Removes a condition after confirmation and updates the rows, collapsing a group that is
         * left with a single child.
         */
        private final class RemoveConditionAction extends Dialogs
                implements Dialogs.OkCancelDialog.OkCancelCallback {

            private final ConditionList conditionList;
            private final ListItem conditionItem;
            private final RuleItem ruleItem;

            private RemoveConditionAction(RulesFragment f,
                                          ConditionList conditionList,
                                          ListItem conditionItem,
                                          RuleItem ruleItem) {
                super(f, 2131820695, 2131165618);
                this.conditionList = conditionList;
                this.conditionItem = conditionItem;
                this.ruleItem = ruleItem;
            }

            @Override
            public void onOk() {
                final ConditionList cl = conditionList;
                cl.remove(Condition.this);
                TreeNode.CheckableTreeNode parent;
                // A group row left with one child is replaced by that child: with root [X, G] and
                // G = [A, B], removing B gives G = [A] and the root becomes [X, A].
                if ((cl.size() == 1) && ((parent = conditionItem.parent) instanceof ConditionGroupItem)) {
                    // a group left with one condition is replaced by that condition
                    ConditionGroupItem gi = (ConditionGroupItem)parent;
                    final int idx = gi.conditionList.indexOf(gi.getValue());
                    gi.conditionList.remove(idx);
                    gi.conditionList.add(idx, cl.get(0));
                    // After that replacement the rule row gets toggleExpand instead of single-row
                    // edits.
                    ruleItem.rulesFragment.toggleExpand(ruleItem);
                } else {
                    final RulesFragment f = (RulesFragment)fragment;
                    // Otherwise only the removed row and one operator row of the same indent are
                    // taken out of the visible entries.
                    int idx = f.entries.indexOf(conditionItem);
                    if (idx != -1)
                        f.entries.remove(idx);
                    // remove the operator item next to or before the removed condition
                    for (int i = 0; i < 2; i++) {
                        ListItem li = (ListItem) f.entries.get(idx);
                        if (li instanceof OperatorItem && li.indentLevel == conditionItem.indentLevel) {
                            f.entries.remove(idx);
                            break;
                        }
                        idx--;
                    }
                    f.notifyDataChanged();
                    // Only top-level conditions affect the section's join entry and subtitle, so
                    // nested removals skip this update.
                    if (conditionItem.parent == ruleItem)
                        ruleItem.updateConditionSection();
                }
                ((RulesFragment)fragment).refreshPreview();
            }

            @Override
            public void run() {
                final RulesFragment f = (RulesFragment)fragment;
                f.cancelPendingUndo();
                showOkCancelDialog(f.getParentFragmentManager(), this, f.getString(2131821066, Condition.this.describe(getApp())));
            }
        }

        /**
         * Moves a condition one position within the list that holds it, the same swap as for
         * actions.
         */
        private static class MoveConditionAction extends Dialogs {
            final RuleEntry entry;
            final ConditionList conditionList;
            final int from;
            final int to;

            MoveConditionAction(RulesFragment f, int labelRes, int iconRes, RuleEntry entry, ConditionList conditionList, int from, int to) {
                super(f, labelRes, iconRes);
                this.entry = entry;
                this.conditionList = conditionList;
                this.from = from;
                this.to = to;
            }

            /**
             * Adds the up and down moves an entry's position allows: the first condition gets no
             * up, the last gets no down.
             */
            static void addMoves(ItemList info, ConditionList conditionList, RuleEntry entry) {
                final Condition cond = (Condition)((ListItem)entry).getValue();
                final RulesFragment f = entry.getRulesFragment();
                int pos = conditionList.indexOf(cond);

                if (pos > 0)
                    info.add(new MoveConditionAction(f, 2131821204, 2131165720, entry, conditionList, pos, pos - 1));
                if (pos < conditionList.size() - 1)
                    info.add(new MoveConditionAction(f, 2131820709, 2131165387, entry, conditionList, pos, pos + 1));
            }

            @Override
            public void run() {
                final RulesFragment f = (RulesFragment)fragment;
                f.cancelPendingUndo();
                final List<Condition> table = this.conditionList;
                // The neighbour is read before its slot is overwritten, and the moved condition
                // comes from the row's value.
                table.set(from, table.get(to));
                final ListItem item = (ListItem)entry;
                table.set(to, (Condition)item.getValue());
                f.toggleExpand(item.parent);
                f.refreshPreview();
            }
        }

        /**
         * Row view for a group; a collapsed group shows its full description as its title.
         */
        private static class ConditionGroupHolder extends TreeNode.TreeNodeHolder {
            ConditionGroupHolder(ViewGroup parent) {
                super(parent);
                contentView = parent.findViewById(R.id.content_view);
            }

            @Override
            public void bind(ListItem item) {
                bindGroup((ConditionGroupItem)item);
            }

            @Override
            public void bindState(TreeNode.CheckableTreeNode item) {
                bindGroup((ConditionGroupItem)item);
            }

            public void bindGroup(ConditionGroupItem item) {
                super.bindState(item);
                final Condition value = item.getValue();
                if (!item.isExpanded()) {
                    CharSequence title = value.describe(getContext2());
                    titleView.setText(title);
                }
            }
        }

        /**
         * Row for a nested group. conditionList is the list that contains this group, while the
         * children come from this condition's own param list.
         */
        public class ConditionGroupItem extends TreeNode.CheckableTreeNode implements RuleEntry {
            private final RuleItem ruleItem;
            private final ConditionList conditionList;

            ConditionGroupItem(RuleItem ruleItem, ConditionList conditionList) {
                this.ruleItem = ruleItem;
                this.conditionList = conditionList;
            }

            @Override
            public Condition getValue() {
                return Condition.this;
            }

            @Override
            public RulesFragment getRulesFragment() {
                return ruleItem.rulesFragment;
            }

            @Override
            public RuleItem getRuleItem() {
                return ruleItem;
            }

            @Override
            public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
                return new ConditionGroupHolder(parent);
            }

            /**
             * Menu: remove this group, change its operation with the join item, add a condition
             * inside it, and move it within its parent list.
             */
            @Override
            public ItemList getFragmentInfo(Fragment f) {
                ItemList info = new ItemList();
                final RulesFragment fragment = getRulesFragment();
                info.add(new RemoveConditionAction(fragment, conditionList, this, ruleItem));
                info.add(fragment.new ConditionJoinItem(this, getValue()));
                info.add(new AddConditionAction(fragment, ruleItem));
                MoveConditionAction.addMoves(info, conditionList, this);
                return info;
            }

            @Override
            public CharSequence getTitle() {
                ProfiMailApp app = getRulesFragment().getApp();
                // Title pattern is "(a LABEL b)" built from the group's operation label.
                return "(a " + ((ConditionGroupOp) Condition.this.op).getLabel(app) + " b)";
            }

            @Override
            public int getViewType() {
                return 2131492975;
            }

            @Override
            public byte getTypeCode() {
                return 5;
            }

            @Override
            public void onAttached(View itemView) {
                ruleItem.rulesFragment.toggleFolder(this);
            }

            @Override
            public boolean isSelectable() {
                return true;
            }

            /**
             * Rebuilds the children each time, with an operator row between each pair and group
             * rows for nested groups, all tied to this group's own list.
             */
            @Override
            public Iterator iterateChildren() {
                final List<ListItem> children = new ArrayList<>();
                final ConditionList cl = (ConditionList)Condition.this.param;
                ConditionGroupOp op = (ConditionGroupOp) Condition.this.op;
                for (Condition cond: cl) {
                    if (!children.isEmpty())
                        children.add(new OperatorItem(getRulesFragment().getActivity(), op));
                    ListItem item;
                    if (cond.type == ConditionType.GROUP)
                        item = cond.new ConditionGroupItem(ruleItem, cl);
                    else
                        item = cond.new ConditionItem(ruleItem, cl);
                    children.add(item);
                }
                return children.iterator();
            }

            /**
             * When unchecked, the action mode ends if the first selected row belongs to this
             * group.
             */
            @Override
            public void setChecked2(boolean checked) {
                super.setChecked2(checked);
                if (!checked) {
                    final List selected = ruleItem.rulesFragment.getSelectedItems();
                    if (!selected.isEmpty() && ((ListItem)selected.get(0)).parent == this)
                        ruleItem.rulesFragment.finishActionMode();
                }
            }
        }

        /**
         * Row view for a leaf condition; the checkbox shows the row's marked flag.
         */
        private static class ConditionHolder extends ListItem.ViewHolder {
            ConditionHolder(ViewGroup parent) {
                super(parent);
                contentView = parent.findViewById(R.id.content_view);
            }

            @Override
            public void bind(ListItem item) {
                bindCondition((ConditionItem)item);
            }

            public void bindCondition(ConditionItem item) {
                super.bind(item);
                checkBox.setChecked(item.marked);
            }
        }

        /**
         * Row for a leaf condition. marked is the Markable selection state, and conditionList is
         * the list that holds the condition, used by remove, move and buildGroupMenu.
         */
        public class ConditionItem extends ListItem implements RuleEntry, MarkingEntryList.Markable {
            private boolean marked;
            private final RuleItem ruleItem;
            final ConditionList conditionList;

            ConditionItem(RuleItem ruleItem, ConditionList conditionList) {
                this.ruleItem = ruleItem;
                this.conditionList = conditionList;
            }

            @Override
            public RulesFragment getRulesFragment() {
                return ruleItem.rulesFragment;
            }

            @Override
            public RuleItem getRuleItem() {
                return ruleItem;
            }

            @Override
            public boolean isMarked() {
                return marked;
            }

            @Override
            public void setMarked(boolean marked) {
                this.marked = marked;
            }

            @Override
            public ListItem.ViewHolder createViewHolder(ViewGroup parent) {
                return new ConditionHolder(parent);
            }

            /**
             * Leaf rows offer only remove and the moves.
             */
            @Override
            public ItemList getFragmentInfo(Fragment f) {
                ItemList info = new ItemList();
                info.add(new RemoveConditionAction(getRulesFragment(), conditionList, this, ruleItem));
                MoveConditionAction.addMoves(info, conditionList, this);
                return info;
            }

            @Override
            public CharSequence getTitle() {
                ProfiMailApp app = getRulesFragment().getApp();
                return getValue().describe(app);
            }

            @Override
            public int getViewType() {
                return 2131492974;
            }

            @Override
            public byte getTypeCode() {
                return 2;
            }

            @Override
            public Condition getValue() {
                return Condition.this;
            }
        }
    }

    /**
     * Integer comparison used by AGE, where the param is a number of days; the same strict
     * comparison as SizeOp.
     */
    enum NumberOp implements Operation {
        LESS {
            @Override
            public String getKey() {
                return "<";
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131821250);
            }

            @Override
            protected boolean compare(int size, int sizeArg) {
                return size < sizeArg;
            }
        },
        MORE {
            @Override
            public String getKey() {
                return ">";
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131821018);
            }

            @Override
            protected boolean compare(int size, int sizeArg) {
                return size > sizeArg;
            }
        };

        @Override
        public Class getParamClass() {
            return Integer.class;
        }

        @Override
        public String getShortName(Context ctx) {
            return ctx.getString(2131820693);
        }

        protected abstract boolean compare(int size, int sizeArg);

        @Override
        public CharSequence describe(Context ctx, Object param) {
            // Describes as the key followed by a formatted resource string that takes the param.
            return getKey() + ' ' + ctx.getString(2131820972, param);
        }
    }

    /**
     * Contact lookup; it takes no param and tests whether the sender's address is in the device
     * contacts.
     */
    enum ContactOp implements Operation {
        IS {
            @Override
            public String getKey() {
                return "is in";
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131820814);
            }

            // Caches each address's result in the match context, and IS_NOT calls IS, so both
            // operations on the same message share one query per address.
            @Override
            boolean matchesContact(RuleList.RuleMatchContext message, String email) {
                // lookup results are cached per address for the matched message
                if (message.cache == null)
                    message.cache = new HashMap<>();
                Boolean res = (Boolean) message.cache.get(email);
                if (res != null) return res;

                // Queries the contacts provider's email lookup URI with the address encoded; any
                // row returned counts as a contact.
                Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
                Cursor c = message.message.getApp().getContentResolver().query(uri, DbUtils.ID_COLUMNS, null, null, null);

                // A null cursor counts as not a contact, and that false is cached too.
                res = false;
                if (c != null) {
                    res = c.getCount() > 0;
                    c.close();
                }
                message.cache.put(email, res);
                return res;
            }
        },
        IS_NOT {
            @Override
            public String getKey() {
                return "is not in";
            }

            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131820815);
            }

            @Override
            boolean matchesContact(RuleList.RuleMatchContext message, String compare) {
                return !IS.matchesContact(message, compare);
            }
        };

        @Override
        public Class getParamClass() {
            return null;
        }

        @Override
        public String getShortName(Context ctx) {
            return null;
        }

        /**
         * Ignores param, which ContactOp never uses.
         */
        @Override
        public CharSequence describe(Context ctx, Object param) {
            return getName(ctx) + ' ' + ctx.getString(2131820807);
        }

        abstract boolean matchesContact(RuleList.RuleMatchContext message, String email);
    }

    /**
     * Text comparisons that ignore case; the String param is the text to compare with, and a null
     * input text is handled inside each operation.
     */
    public enum TextOp implements Operation {
        CONTAINS() {
            @Override
            protected int getNameRes() {
                return 2131820671;
            }

            @Override
            public String getKey() {
                return "contains";
            }

            @Override
            protected boolean matchesText(String s, String arg) {
                // Null text never contains anything, and a longer argument cannot fit, so both
                // return false before any lowercasing.
                if ((s == null) || (arg.length() > s.length()))
                    return false;
                Locale locale = Locale.getDefault();
                // Both sides are lowercased with the default locale: "Invoice 42" contains
                // "INVOICE".
                return s.toLowerCase(locale).contains(arg.toLowerCase(locale));
            }
        },
        NOT_CONTAINS() {
            @Override
            protected int getNameRes() {
                return 2131820996;
            }
            @Override
            public String getKey() {
                return "does not contain";
            }

            @Override
            protected boolean matchesText(String s, String arg) {
                // Plain negation, so a null text matches NOT_CONTAINS.
                return !CONTAINS.matchesText(s, arg);
            }
        },
        STARTS_WITH() {
            @Override
            protected int getNameRes() {
                return 2131821178;
            }
            @Override
            public String getKey() {
                return "starts with";
            }

            @Override
            protected boolean matchesText(String s, String arg) {
                if (s == null) return false;
                // Case-insensitive prefix test; an argument longer than the text fails inside
                // regionMatches.
                return s.regionMatches(true, 0, arg, 0, arg.length());
            }
        },
        ENDS_WITH() {
            @Override
            protected int getNameRes() {
                return 2131820731;
            }

            @Override
            public String getKey() {
                return "ends with";
            }
            @Override
            protected boolean matchesText(String s, String arg) {
                if (s == null) return false;
                // endPos is negative when the argument is longer, and regionMatches then returns
                // false. "report.pdf" with ".PDF": endPos 6, match.
                int endPos = s.length() - arg.length();
                return s.regionMatches(true, endPos, arg, 0, arg.length());
            }
        },
        IS() {
            @Override
            protected int getNameRes() {
                return 2131820814;
            }
            @Override
            public String getKey() {
                return "is";
            }
            @Override
            protected boolean matchesText(String s, String arg) {
                // equalsIgnoreCase(null) is false, so null text never matches IS and always
                // matches IS_NOT.
                return arg.equalsIgnoreCase(s);
            }
        },
        IS_NOT() {
            @Override
            protected int getNameRes() {
                return 2131820815;
            }
            @Override
            public String getKey() {
                return "is not";
            }
            @Override
            protected boolean matchesText(String s, String arg) {
                return !IS.matchesText(s, arg);
            }
        },
        REGEX() {
            @Override
            protected int getNameRes() { return 0; }
            @Override
            public String getKey() {
                return "regex";
            }
            @Override
            public String getName(Context ctx) { return "RegExp"; }
            @Override
            protected boolean matchesText(String s, String arg) {
                if (s == null) return false;
                try {
                    // The pattern is compiled on every call and must match the whole text: "inv.*"
                    // matches "Invoice 7", but "voice" does not match "Invoice".
                    Pattern pattern = Pattern.compile(arg, Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
                    return pattern.matcher(s).matches();
                } catch (PatternSyntaxException e) {
                    // An invalid pattern makes the condition false instead of throwing during
                    // matching.
                    return false;
                }
            }
        };

        @Override
        public Class getParamClass() { return String.class; }
        @Override
        public CharSequence describe(Context ctx, Object param) {
            // Prints the operation name followed by the param in double quotes.
            return getName(ctx) + " \"" + param + '"';
        }
        @Override
        public String getShortName(Context ctx) {
            return null;
        }
        protected abstract int getNameRes();
        @Override
        public String getName(Context ctx) { return ctx.getString(getNameRes()); }
        protected abstract boolean matchesText(String s, String arg);
    }

    /**
     * Logical join of a group's conditions; the param is the group's ConditionList.
     */
    public enum ConditionGroupOp implements Operation {
        AND {
            @Override
            public String getKey() {
                return "AND";
            }
            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131820601);
            }

            @Override
            protected boolean matchesGroup(RuleList.RuleMatchContext ctx, ConditionList conditionList) {
                // An empty AND group is false instead of vacuously true, and OR on an empty list
                // is false too, so an empty group never matches.
                if (conditionList.isEmpty()) return false;
                // Stops at the first false child; OR stops at the first true child.
                for (Condition cond: conditionList)
                    if (!cond.evaluate(ctx)) return false;
                return true;
            }
        },
        OR {
            @Override
            public String getKey() {
                return "OR";
            }
            @Override
            public String getName(Context ctx) {
                return ctx.getString(2131821031);
            }

            @Override
            protected boolean matchesGroup(RuleList.RuleMatchContext ctx, ConditionList conditionList) {
                for (Condition cond: conditionList)
                    if (cond.evaluate(ctx)) return true;
                return false;
            }
        };

        /**
         * Joins child descriptions with the upper-cased label between them and wraps nested groups
         * in parentheses, giving "c1 L (c2 M c3)" for label L with a nested group of label M.
         */
        @Override
        public CharSequence describe(Context ctx, Object param) {
            final ConditionList conditionList = (ConditionList)param;
            String op = getLabel(ctx);
            final StringBuilder sb = new StringBuilder();
            for (Condition cond: conditionList) {
                if (sb.length() > 0) {
                    sb.append(' ').append(op).append(' ');
                }
                CharSequence condTitle = cond.describe(ctx);
                boolean pars = cond.type == ConditionType.GROUP;
                if (pars) sb.append('(');
                sb.append(condTitle);
                if (pars) sb.append(')');
            }
            return sb;
        }

        @Override
        public Class getParamClass() {
            return ConditionList.class;
        }

        @Override
        public String getShortName(Context ctx) {
            return null;
        }

        /**
         * The localized name upper-cased with the default locale.
         */
        public String getLabel(Context ctx) {
            final String key = getName(ctx);
            return key.toUpperCase(Locale.getDefault());
        }

        protected abstract boolean matchesGroup(RuleList.RuleMatchContext ctx, ConditionList conditionList);
    }

    /**
     * Condition kind: each constant carries its JSON key, the enum its operations come from, how
     * it matches a message and how it is described.
     */
    public enum ConditionType {
        SUBJECT("Subject") {
            @Override
            public String updateSubtitle() {
                return "";
            }
            @Override
            Class getOpClass() {
                return TextOp.class;
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                // A null subject is handled by the TextOp itself.
                String set = (String)arg;
                return ((TextOp)op).matchesText(message.message.subject, set);
            }

            @Override
            int getLabelRes() {
                return 2131821181;
            }
        },
        SENDER("Sender") {
            @Override
            public String updateSubtitle() {
                return "";
            }
            @Override
            Class getOpClass() {
                return TextOp.class;
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                final EmailAddress address = message.message.fromAddress;
                if (address != null) {
                    TextOp eop = (TextOp)op;
                    String set = (String)arg;
                    if ((address.address != null) && eop.matchesText(address.address, set)) return true;
                    if ((address.name != null) && eop.matchesText(address.name, set)) return true;
                }
                return false;
            }

            @Override
            int getLabelRes() {
                return 2131821137;
            }
        },
        SENDER_IS_CONTACT("Sender is contact") {
            @Override
            public Object updateSubtitle() {
                return null;
            }
            @Override
            Class getOpClass() {
                return ContactOp.class;
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                final EmailAddress address = message.message.fromAddress;
                // Without a sender address the result is false for both operations, IS_NOT
                // included.
                if ((address != null) && (address.address != null)) {
                    return ((ContactOp)op).matchesContact(message, address.address);
                }
                return false;
            }

            @Override
            int getLabelRes() {
                return 2131821137;
            }
        },
        RECIPIENT("Recipient") {
            @Override
            public String updateSubtitle() {
                return "";
            }
            @Override
            Class getOpClass() {
                return TextOp.class;
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                // Only the To addresses are checked, by address and not by name; any one match is
                // enough.
                final EmailAddress[] recipients = message.message.toAddresses;
                if (recipients != null) {
                    for (EmailAddress address: recipients) {
                        TextOp eop = (TextOp)op;
                        String set = (String)arg;
                        if ((address.address != null) && eop.matchesText(address.address, set)) return true;
                    }
                }
                return false;
            }

            @Override
            int getLabelRes() {
                return 2131821072;
            }
        },
        SIZE("Size") {
            @Override
            public Integer updateSubtitle() {
                return 10;
            }
            @Override
            Class getOpClass() {
                return SizeOp.class;
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                // the parameter is in kilobytes
                int sizeArg = (int)arg * 1024;
                int messageSize = message.message.size;
                return ((SizeOp)op).compare(messageSize, sizeArg);
            }

            @Override
            int getLabelRes() {
                return 2131821170;
            }
        },
        AGE("Age") {
            @Override
            public Integer updateSubtitle() {
                return 10;
            }
            @Override
            Class getOpClass() {
                return NumberOp.class;
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                // message age in whole days, dates are in seconds
                int now = (int)(new Date().getTime() / 1000L);
                // Integer division rounds down: a message sent 3.5 days ago (302400 s) is 3 days
                // old, and a future send time is clamped to 0.
                int days = Math.max(now - message.message.sentSeconds, 0) / 86400;
                return ((NumberOp)op).compare(days, (int)arg);
            }

            @Override
            int getLabelRes() {
                return 2131820593;
            }
        },
        /**
         * The String param holds "name:value", split at the first colon.
         */
        HEADER("Header") {
            @Override
            public String updateSubtitle() {
                return ":";
            }
            @Override
            Class getOpClass() {
                return TextOp.class;
            }
            @Override
            CharSequence describe(Context ctx, Operation op, Object param) {
                String name = getName(ctx);
                String[] headerAndValue = splitHeader(param);
                // A param without a colon is described with "<error>" instead of throwing.
                if (headerAndValue == null) return name + " <error>";

                return name + " \"" + headerAndValue[0] + "\" " + op.describe(ctx, headerAndValue[1]);
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                // Iterates message.matchedRules as the header collection; a null collection means
                // no match.
                if (message.matchedRules == null) return false;
                String[] headerAndValue = splitHeader(arg);
                if (headerAndValue == null) return false;
                String headerName = headerAndValue[0];
                String headerValue = headerAndValue[1];
                final TextOp eop = (TextOp)op;
                for (mail.InternetHeaders.Header header: (Collection<mail.InternetHeaders.Header>) message.matchedRules) {
                    // Header names compare ignoring case, and any header with that name whose
                    // value matches is enough.
                    if (!header.name.equalsIgnoreCase(headerName)) continue;
                    String val = header.getValue();
                    if ((val != null) && eop.matchesText(val, headerValue))
                        return true;
                }
                return false;
            }

            @Override
            int getLabelRes() {
                return 2131820782;
            }
        },
        /**
         * Nested group; its param is the child ConditionList.
         */
        GROUP("Group") {
            @Override
            public ConditionList updateSubtitle() {
                return new ConditionList();
            }
            @Override
            Class getOpClass() {
                return ConditionGroupOp.class;
            }
            @Override
            CharSequence describe(Context ctx, Operation op, Object param) {
                // Omits the type name, so a group reads as its children joined by the operation.
                return op.describe(ctx, param);
            }

            @Override
            boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg) {
                final ConditionList conditionList = (ConditionList) arg;
                return ((ConditionGroupOp) op).matchesGroup(message, conditionList);
            }

            @Override
            int getLabelRes() {
                return 2131820779;
            }
        };

        public final String key;

        /**
         * Per-type value: an empty string for the text types, null for SENDER_IS_CONTACT, 10 for
         * SIZE and AGE, ":" for HEADER and a new ConditionList for GROUP.
         */
        public abstract Object updateSubtitle();
        abstract Class getOpClass();

        /**
         * Calls the static values() of the op enum through reflection and returns null if that
         * fails.
         */
        public final Operation[] getOperations() {
            Class opClass = getOpClass();
            try {
                return  (Operation[])opClass.getMethod("values", (Class<?>[])null).invoke(null, new Object[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Limit 2 keeps later colons in the value: "a:b:c" gives ["a", "b:c"], and a string
         * without a colon gives null.
         */
        public static String[] splitHeader(Object param) {
            String str = (String)param;
            String[] result = str.split(":", 2);
            if (result.length < 2) return null;
            return result;
        }

        /**
         * Reverses splitHeader when the header name has no colon: joinHeader("X", "a:b") gives
         * "X:a:b", which splits back to ["X", "a:b"].
         */
        public static String joinHeader(String header, String value) {
            return header + ':' + value;
        }

        ConditionType(String key) {
            this.key = key;
        }

        public String getName(Context context) {
            return context.getString(getLabelRes());
        }

        abstract boolean matches3(RuleList.RuleMatchContext message, Operation op, Object arg);

        /**
         * Default description: the type's localized name, a space, then the operation's
         * description of the param.
         */
        CharSequence describe(Context ctx, Operation op, Object param) {
            return getName(ctx) + ' ' + op.describe(ctx, param);
        }

        abstract int getLabelRes();
    }

    /**
     * Raised when a condition type or operation key in the JSON is unknown.
     */
    public static class ParseException extends Exception {
        ParseException(String err) {
            super(err);
        }
    }
}
