/*
 * Lets the user edit mail filtering rules and test them against real messages. The upper
 * RulesFragment shows each rule as a tree row whose children are its condition and action rows.
 * The lower FolderMessagesFragment lists the messages of a chosen folder and, on each row, names
 * the rules that match that message. ConditionDialog and ActionDialog edit a working copy and
 * write it into the rule only when confirmed. Each edit then saves the rules and redraws the
 * preview through refreshPreview. Expanding a rule narrows the preview to that rule, and
 * collapsing it widens the preview back to the whole rule list.
 */
package com.elnerel.PM.Fragment;

import app.actionbar.ActionItemBar;
import app.actionbar.CommandModePopup;
import app.actionbar.MenuPopup;
import app.actionbar.ToolbarPopup;
import app.actions.Dialogs;
import app.actions.MessageHeadersAction;
import app.base.BaseApplication;
import app.cert.ListItem;
import app.task.SyncFolderTask;
import app.util.AppUtils;
import app.util.BaseDialogFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.selrevan.RichTextEditor.ColorPickerDialog;
import com.elnerel.PM.CoreObjects.AbstractFolder;
import com.elnerel.PM.CoreObjects.Account;
import com.elnerel.PM.CoreObjects.AccountsFolder;
import com.elnerel.PM.CoreObjects.DbObject;
import com.elnerel.PM.CoreObjects.Folder;
import com.elnerel.PM.CoreObjects.Folder2;
import com.elnerel.PM.CoreObjects.MailMessage;
import com.elnerel.PM.CoreObjects.Message2;
import com.elnerel.PM.CoreObjects.Rule;
import com.elnerel.PM.CoreObjects.RuleList;
import com.elnerel.PM.CoreObjects.TreeNode;
import com.elnerel.PM.ProfiMailApp;
import com.elnerel.PM.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Hosts the rules list and the preview list in one layout. It keeps a reference to the preview
 * fragment so the rules fragment can reach it through the activity.
 */
public class RulesEditorActivity extends BaseActivity {
    private ToolbarPopup toolbar;
    /**
     * Set in onCreate either from the fragment manager, after a recreation, or as a new fragment.
     * RulesFragment reads it in getMessageFragment and collapseFolder to change the preview
     * filter.
     */
    private RulesEditorActivity.FolderMessagesFragment messageFragment;

    private void setupToolbar() {
        toolbar = new ToolbarPopup(this, new ActionItemBar.ItemListenerAdapter() {
            @Override
            public void onNavigateUp() {
                // Up navigation closes the editor; there is no parent screen to restore here.
                finish();
            }
        });
        toolbar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(R.string.email_rules);
        toolbar.setIcon(R.drawable.op_property_black_24dp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the rules_fragment and folder_messages containers, because both
        // fragments are found and added by those ids.
        setContentView(R.layout.ac_rules);
        setupToolbar();

        final FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragments.
        // Looking them up first keeps a second copy from being added on top.
        RulesEditorActivity.RulesFragment rulesFrag = (RulesEditorActivity.RulesFragment)fm.findFragmentById(R.id.rules_fragment);
        if (rulesFrag == null) {
            rulesFrag = new RulesFragment();
            fm.beginTransaction().add(R.id.rules_fragment, rulesFrag).commit();
        }
        messageFragment = (RulesEditorActivity.FolderMessagesFragment)fm.findFragmentById(R.id.folder_messages);
        if (messageFragment == null) {
            // The intent extras become the preview fragment's arguments, which is how the
            // "previewFolder" id from NewRulesItem reaches FolderMessagesFragment.onCreate.
            final Bundle args = getIntent().getExtras();
            messageFragment = new RulesEditorActivity.FolderMessagesFragment();
            messageFragment.setArguments(args);
            fm.beginTransaction().add(R.id.folder_messages, messageFragment).commit();
        }

        final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
        // The item is an inner class of the rules fragment, so rules created from its submenu are
        // added to this fragment instance.
        items.add(rulesFrag.new AddRuleItem());
        toolbar.setItems(items);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The toolbar popup is dismissed explicitly so it does not outlive the activity.
        toolbar.dismiss2();
    }

    /**
     * Shows one RuleItem row per rule in app.rules. Expanding a rule shows its condition and
     * action rows and collapses every other rule, so at most one rule is open through
     * expandFolder. Only condition rows can be marked, and the marks drive a command-mode popup
     * built in refreshList.
     */
    public static final class RulesFragment extends MarkingEntryList<ListItem> {
        // highlight colors without alpha; alpha is added when the color is used
        private static final int[] colors = {
                0xffff0000, 0x33cc00, 0x3333ff, 0xff9900, 0xff99ff, 0xffff00, 0x66ffff, 0xffff00ff,
                0xff888888
        };

        /**
         * Menu entry that asks for a rule name and then creates the rule. The rule is blank when
         * type is null, or built from a preset otherwise.
         */
        private static class RuleTypeItem extends Dialogs {
            private final RuleList.RulePreset type;

            RuleTypeItem(RulesFragment p, RuleList.RulePreset type) {
                // The menu title is the generic "new rule" text for a blank rule, or the preset's
                // own title.
                super(p, (type == null) ? p.getString(R.string.new_rule) : type.getTitle(p.getActivity()), R.drawable.op_property_black_24dp);
                this.type = type;
            }

            @Override public void run() {
                // A preset prefills the name field with its title; a blank rule starts with an
                // empty field.
                String defLabel = (type == null) ? null : type.getTitle(getApp());
                final Dialogs.TextEnterDialog te = Dialogs.showTextEnterDialog(this, ((RulesFragment)fragment).getParentFragmentManager(), new Dialogs.TextEnterCallback() {
                    @Override public void onResult(String text) {
                        ((RulesFragment)RuleTypeItem.this.fragment).addRule(type, text);
                    }

                    @Override public boolean isValid(CharSequence text) {
                        // Any name with at least one character counts as valid, so an empty name
                        // cannot produce a rule.
                        return text.length() > 0;
                    }
                }, null, defLabel, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                te.setTitleRes(R.string.rule_name);
                te.setIconRes(R.drawable.op_property_black_24dp);
                // Rule names are limited to 18 characters in the entry dialog.
                te.setMaxLength(18);
            }
        }

        /**
         * Two-level submenu. Its first entry creates a blank rule; its second opens a nested list
         * with one entry per RulePreset.
         */
        public class AddRuleItem extends ActionItemBar.SubmenuItem {

            public AddRuleItem() {
                super(R.string.new_rule_ext, R.drawable.op_add);
            }

            @Override
            public ActionItemBar.ItemList getSubmenu() {
                final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
                items.add(new RuleTypeItem(RulesFragment.this, null));
                items.add(new ActionItemBar.SubmenuItem(R.string.rule_by_type, 0) {
                    @Override public ActionItemBar.ItemList getSubmenu() {
                        final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
                        // The nested menu is built each time it opens, in the declaration order of
                        // RulePreset.
                        for (RuleList.RulePreset rp: RuleList.RulePreset.values())
                            items.add(new RuleTypeItem(RulesFragment.this, rp));
                        return items;
                    }
                });
                return items;
            }
        }

        /**
         * Creates the rule, appends it to app.rules, and saves it and redraws the preview before
         * the row exists. It then collapses every other rule, appends the new row at the end,
         * expands it and scrolls to it.
         */
        private void addRule(RuleList.RulePreset p, final String name) {
            final Rule r;
            if (p == null) r = new Rule();
            else r = p.createRule(app);
            r.name = name;

            app.rules.add(r);
            // The new rule must already be in app.rules so the save and the preview include it.
            refreshPreview();

            // Passing null collapses every rule, so the new rule becomes the only open one once it
            // is expanded below.
            deselectAllExcept(null);
            final Rule.RuleItem ri = r.new RuleItem(this);
            // idx is the list position the new row takes, because it is appended at the end of
            // entries.
            final int idx = entries.size();
            entries.add(ri);
            // expandFolder also points the preview filter at the new rule.
            expandFolder(ri);
            notifyDataChanged();
            listView.smoothScrollToPosition(idx);
        }

        /**
         * Collapses every tree node except the given one; passing null collapses all of them.
         * anyCollapsed becomes true for every other node met, whether or not it was open, and the
         * list is notified once at the end instead of once per node.
         */
        private void deselectAllExcept(ListItem except) {
            boolean anyCollapsed = false;
            for (int i=0; i < entries.size(); i++) {
                final ListItem li = (ListItem)entries.get(i);
                // Operator and section rows are not tree nodes and are skipped.
                if (li instanceof TreeNode.CheckableTreeNode) {
                    final TreeNode.CheckableTreeNode r = (TreeNode.CheckableTreeNode)li;
                    if (r != except) {
                        collapseFolder(r);
                        anyCollapsed = true;
                    }
                }
            }
            if (anyCollapsed) notifyDataChanged();
        }

        /**
         * Passing a null ai opens the dialog for a new action. The target fragment lets the dialog
         * reach this fragment in onPositive through getTargetFragment.
         */
        private void showActionDialog(Rule.RuleItem actions, Rule.Action.ActionItem ai) {
            final ActionDialog dlg = new ActionDialog(actions, ai);
            dlg.setTargetFragment(this, 0);
            dlg.show(getParentFragmentManager(), "Action");
        }

        /**
         * When ci is null a new condition is created and appended to parent's condition list.
         * parent is only used in that case.
         */
        private void showConditionDialog(Rule.RuleItem rule, Rule.Condition.ConditionItem ci, Rule.Condition parent) {
            final ConditionDialog dlg = new ConditionDialog(rule, ci, parent);
            dlg.setTargetFragment(this, 0);
            dlg.show(getParentFragmentManager(), "Condition");
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_rules_list, container,false);
        }

        /**
         * The base class handles the tap first. Condition and action rows then open their edit
         * dialog; parent is null because an existing item is edited in place.
         */
        @Override protected void onEntryClick(ListItem li, View v) {
            super.onEntryClick(li, v);
            if (li instanceof Rule.Condition.ConditionItem) {
                final Rule.Condition.ConditionItem ci = (Rule.Condition.ConditionItem)li;
                showConditionDialog(ci.getRuleItem(), ci, null);
            } else if (li instanceof Rule.Action.ActionItem) {
                final Rule.Action.ActionItem ai = (Rule.Action.ActionItem)li;
                showActionDialog(ai.getRuleItem(), ai);
            }
        }

        @Override public void toggleFolder(TreeNode.CheckableTreeNode f) {
            super.toggleFolder(f);
        }

        /**
         * Does nothing when no condition is marked. Otherwise it dismisses the popup if one is
         * showing, or clears the marks directly when none is.
         */
        @Override public void finishActionMode() {
            if (markedItems.isEmpty()) return;
            if (actionMode != null) actionMode.dismiss2(); else clearMarks();
            // Uses the base version because this class's override of cancelPendingUndo calls
            // finishActionMode again.
            super.cancelPendingUndo();
        }

        /**
         * Only condition rows are checkable here. The box of a rule or group row is its expander,
         * whose state is no mark.
         */
        @Override protected void onMarkChanged(ListItem li, boolean checked) {
            // Rule, group, operator and action rows are not treated as marks.
            if (!(li instanceof Rule.Condition.ConditionItem)) return;
            final Rule.Condition.ConditionItem ci = (Rule.Condition.ConditionItem)li;
            ci.setMarked(checked);
            final Rule.RuleItem ri = ci.getRuleItem();
            // On unmark, a row that was not in the list changes nothing. Removing the last mark
            // cancels any pending undo and ends there. Otherwise the popup is rebuilt for the
            // marks that remain.
            if (!checked) {
                if (!markedItems.remove(li)) return;
                if (markedItems.isEmpty()) {
                    super.cancelPendingUndo();
                    return;
                }
                refreshList();
                return;
            }
            // A new mark joins the existing ones only when both are plain top-level conditions
            // (indent 1) of the same rule. For example, marking a second indent-1 condition of the
            // open rule gives two marks and the group popup. Marking a nested condition, a
            // condition of another rule, or anything involving a group item calls finishActionMode
            // first.
            if (!markedItems.isEmpty()) {
                // multi-selection is only kept for top-level conditions of the same rule
                final ListItem first = (ListItem)markedItems.get(0);
                if (li.indentLevel > 1) {
                    finishActionMode();
                } else if (!(first instanceof Rule.Condition.ConditionGroupItem) && !(li instanceof Rule.Condition.ConditionGroupItem)) {
                    if (first.indentLevel != 1 || ((Rule.RuleEntry)first).getRuleItem() != ri) {
                        finishActionMode();
                    }
                } else {
                    finishActionMode();
                }
            }
            // Keeps the same row from being listed twice when it is marked again.
            if (!markedItems.contains(li)) markedItems.add(li);
            // Rebuilds the popup so it matches the new set of marks.
            refreshList();
        }

        /**
         * Submenu for a condition group offering AND and OR as checkable entries. The entry for
         * the group's current operator starts checked.
         */
        public class ConditionJoinItem extends ActionItemBar.SubmenuItem {
            private final ListItem entry;
            private final Rule.Condition rule;

            public ConditionJoinItem(ListItem entry, Rule.Condition rule) {
                super(R.string.by, R.drawable.op_rule_join);
                this.entry = entry;
                this.rule = rule;
            }

            @Override public ActionItemBar.ItemList getSubmenu() {
                final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
                // Pass 0 builds the AND entry and pass 1 the OR entry.
                for (int i=0;i<2;i++) {
                    final Rule.ConditionGroupOp op = (i == 0) ? Rule.ConditionGroupOp.AND : Rule.ConditionGroupOp.OR;
                    ActionItemBar.CheckableItem item = new ActionItemBar.CheckableItem(op.getName(app), 0) {
                        @Override protected void onCheckedChanged(boolean checked) {
                            // Only a real change is written. The group's operator is set, the
                            // rules are saved and redrawn, and then the operator rows directly
                            // under the group are updated.
                            if (rule.op != op) {
                                rule.op = op;
                                refreshPreview();
                                // update operator rows directly below this group
                                for (int i = entries.indexOf(entry) + 1; i < entries.size(); i++) {
                                    final ListItem li = (ListItem)entries.get(i);
                                    if (li.indentLevel < entry.indentLevel) break;
                                    if (li.indentLevel == entry.indentLevel + 1 && li instanceof Rule.OperatorItem) {
                                        ((Rule.OperatorItem)li).op = op;
                                        refreshRow(li);
                                    }
                                }
                                refreshRow(entry);
                            }
                            // Runs even when the operator did not change; through this class's
                            // override it also ends marking while an undo is pending.
                            cancelPendingUndo();
                        }
                    };
                    item.expanded = true;
                    // Shows the operator the group currently uses as the checked choice.
                    if (rule.op == op) item.checked = true;
                    items.add(item);
                }
                return items;
            }
        }

        /**
         * Builds one RuleItem row per stored rule, in the order of app.rules.
         */
        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            // Empty callback subclass, so the marking popups use the base behaviour.
            markingCallback = new MarkingCallback() {};
            final ArrayList<Rule> items = app.rules;
            for (Rule r: items) {
                final Rule.RuleItem ri = r.new RuleItem(this);
                entries.add(ri);
            }
            // In landscape the first rule is opened at once, and expandFolder also points the
            // preview at it. An empty rule list skips this.
            if (app.isLayoutLandscape() && !entries.isEmpty()) expandFolder((TreeNode.CheckableTreeNode)entries.get(0));
        }

        /**
         * Called with no existing action, so ActionDialog starts a new action for this rule.
         */
        public void addAction(Rule.RuleItem rule) {
            showActionDialog(rule, null);
        }

        @Override protected int getItemTypeCount() {
            // Tells the adapter that rows come in six view types.
            return 6;
        }

        /**
         * Opens ConditionDialog for a new condition that will be appended to parent's condition
         * list.
         */
        public void addCondition(Rule.RuleItem rule, Rule.Condition parent) {
            showConditionDialog(rule, null, parent);
        }

        @Override protected void activateEntry(ListItem li, View v) {
            // Marks are dropped before any row is activated normally.
            finishActionMode();
            super.activateEntry(li, v);
        }

        /**
         * Rebuilds the command popup from the marks. One mark activates that row through the base
         * class, avoiding this class's override, which would end marking. Several marks open a
         * group menu from the first mark's rule and show the count, so three marks show "3". The
         * list is emptied while this runs and refilled from the copy afterwards, so the same marks
         * remain.
         */
        @Override protected void refreshList() {
            if (markedItems.isEmpty()) return;
            final ListItem cur = (ListItem)markedItems.get(0);
            final EntryList sel = (EntryList)markedItems.clone();
            markedItems.clear();
            if (sel.size() == 1) {
                super.activateEntry(cur, null);
            } else {
                // The cast holds because onMarkChanged only ever adds condition rows, and several
                // marks always come from one rule.
                final Rule.Condition.ConditionItem ci = (Rule.Condition.ConditionItem)cur;
                final ActionItemBar.ItemList items = ci.getRuleItem().buildGroupMenu(sel);
                actionMode = new CommandModePopup(getActivity(), items, markingCallback);
                // The custom count view may take at most 0.3 of the popup width.
                actionMode.setMaxWidthForCustomView(0.3f);
                final View v = actionMode.setCustomViewLayout(R.layout.context_menu_list_item_count);
                final TextView tw = (TextView)v.findViewById(R.id.count);
                tw.setText(String.valueOf(sel.size()));
            }
            markedItems.addAll(sel);
        }

        /**
         * Edits one action of a rule. Changes go into the working copy `action`, and onPositive
         * either copies them into the rule's own action or appends the copy. The spinner picks the
         * action type, and one input view at a time shows the type's value.
         */
        public static class ActionDialog extends EditDialogBase implements ColorPickerDialog.ColorSelectionListener, FolderPickerDialog.FolderSelectListener {
            /**
             * Null when a new action is being added.
             */
            final private Rule.Action.ActionItem editedAction;
            /**
             * The rule's own action object. It is skipped when removing duplicates and overwritten
             * on OK.
             */
            private final Rule.Action backupAction;
            /**
             * Working copy, so Cancel leaves the rule unchanged.
             */
            private Rule.Action action;
            /**
             * Spinner positions follow this array, which is in ordinal order, so a type's ordinal
             * is also its position.
             */
            private final SyncFolderTask.MessageAction[] actionTypes = SyncFolderTask.MessageAction.values();

            private Spinner actionSpinner;
            private View currentInputView;
            private EditText textEdit;
            private ImageView colorPreview;
            private Button pickButton;

            /**
             * Used when the framework recreates the dialog. With no rule item,
             * EditDialogBase.onCreate closes it at once.
             */
            public ActionDialog() {
                super(null);
                editedAction = null;
                backupAction = null;
            }

            ActionDialog(Rule.RuleItem ruleItem, Rule.Action.ActionItem ai) {
                super(ruleItem);
                editedAction = ai;
                if (ai != null) {
                    backupAction = ai.getValue();
                    // Copying lets the user change type and value freely until OK is pressed.
                    action = new Rule.Action(backupAction);
                } else {
                    backupAction = null;
                    // A new action starts as the first action type with that type's default value.
                    action = new Rule.Action(actionTypes[0], actionTypes[0].getDefaultValue());
                }
            }

            /**
             * Shows the type's description, hides the previous input and shows the input for the
             * current type. FORWARD uses the text field, MOVE_TO_FOLDER and PLAY_SOUND share the
             * pick button, and SET_COLOR uses the color preview. Any other type has no input.
             * Validity is checked last.
             */
            private void updateInputView() {
                final TextView msg = (TextView)dialogView.findViewById(R.id.message);
                final int msgId = action.type.getDescriptionId();
                // A description id of 0 means the type has no text, so the message line is hidden.
                if (msgId != 0) {
                    msg.setVisibility(View.VISIBLE);
                    msg.setText(msgId);
                } else msg.setVisibility(View.GONE);

                // Only one input is visible at a time; the previous one is hidden before the next
                // is chosen.
                final View oldView = currentInputView;
                if (oldView != null) {
                    oldView.setVisibility(View.GONE);
                    currentInputView = null;
                }
                switch (action.type) {
                    case FORWARD:
                        currentInputView = textEdit;
                        break;

                    case MOVE_TO_FOLDER:
                        {
                            SpannableStringBuilder text = new SpannableStringBuilder();
                            // The button label is the current value as the type formats it, such
                            // as the folder or sound name.
                            action.type.formatValue(app, text, action.param);
                            pickButton.setText(text);
                            // The click listener is replaced each time because the same button
                            // serves both folder and sound actions.
                            pickButton.setOnClickListener(view -> onFolderClick(view));
                            currentInputView = pickButton;
                        }
                        break;

                    case PLAY_SOUND:
                        {
                            SpannableStringBuilder text = new SpannableStringBuilder();
                            action.type.formatValue(app, text, action.param);
                            pickButton.setText(text);
                            pickButton.setOnClickListener(view -> onRingtoneClick(view));
                            currentInputView = pickButton;
                        }
                        break;

                    case SET_COLOR: {
                            currentInputView = colorPreview;
                            // For SET_COLOR the parameter is an Integer color value.
                            Integer color = (Integer)action.param;
                            final Drawable icon = new ColorDrawable(color.intValue());
                            icon.setBounds(0, 0, 1, 1);
                            colorPreview.setImageDrawable(icon);
                            colorPreview.setOnClickListener(view -> onColorClick(view));
                        }
                        break;

                    default:
                        break;
                }

                if (currentInputView != null) {
                    currentInputView.setVisibility(View.VISIBLE);
                    // Only string-valued types in an EditText load the parameter into the field.
                    // The cursor goes to the end and the field takes focus.
                    if (action.type.getValueType().equals(String.class)) {
                        if (currentInputView instanceof EditText) {
                            final EditText et = (EditText)currentInputView;
                            et.setText((String)action.param);
                            et.setSelection(et.getText().length());
                            et.requestFocus();
                        }
                    }
                }
                // Type or value may have changed, so the OK state is computed again.
                updateValidity();
            }

            /**
             * Enables OK only for a usable value. FORWARD needs a value that AppUtils.isEmail
             * accepts, MOVE_TO_FOLDER needs a folder id that still resolves to a folder, and
             * PLAY_SOUND rejects an empty string. Other types are always valid.
             */
            private void updateValidity() {
                boolean valid = true;
                final Object value = action.param;
                switch (action.type) {
                    case FORWARD:
                        valid = AppUtils.isEmail((String)value);
                        break;

                    case MOVE_TO_FOLDER:
                        {
                            // MOVE_TO_FOLDER stores the folder's row id as a Long.
                            final long folderId = (Long)value;
                            if (app.findFolderById(folderId) == null) valid = false;
                        }
                        break;

                    case PLAY_SOUND:
                        // A null sound, which the silent choice in onActivityResult produces, is
                        // accepted, while "" is rejected.
                        if (value != null && ((String)value).length() <= 0) valid = false;
                        break;

                    default:
                        break;
                }
                setOkEnabled(valid);
            }

            /**
             * Inflates the layout and hides all three inputs. It fills the type spinner with the
             * name of every action type, selects the current type and shows its input.
             */
            @Override protected void initDialog(AlertDialog dlg) {
                setIconAndTitle(dlg, R.drawable.go_back_arrow, R.string.perform_action);
                dlg.setView(dialogView = (ViewGroup)dlg.getLayoutInflater().inflate(R.layout.dlg_action_edit, null));
                setupDialogButtons(dlg);

                textEdit = (EditText)dialogView.findViewById(R.id.forward_address);
                textEdit.setVisibility(View.GONE);
                // The dialog is its own text watcher; see afterTextChanged below.
                textEdit.addTextChangedListener(this);

                colorPreview = (ImageView)dialogView.findViewById(R.id.color_preview);
                colorPreview.setVisibility(View.GONE);

                pickButton = (Button)dialogView.findViewById(R.id.field_pick);
                pickButton.setVisibility(View.GONE);

                final Context c = dlg.getContext();
                actionSpinner = (Spinner)dialogView.findViewById(R.id.select_action);
                CharSequence[] actionName = new CharSequence[actionTypes.length];
                for (int i=0;i<actionTypes.length;i++) actionName[i] = actionTypes[i].getName(c);
                final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, actionName);
                adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                adapter.setDropDownViewTheme(c.getTheme());
                actionSpinner.setAdapter(adapter);

                actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final SyncFolderTask.MessageAction at = actionTypes[position];
                        // The spinner also reports the initial selection. This guard keeps the
                        // current value when the type is unchanged, and a real change resets the
                        // value to the new type's default.
                        if (action.type != at) {
                            action.type = at;
                            action.param = at.getDefaultValue();
                            updateInputView();
                        }
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Works because adapter positions were built in ordinal order.
                actionSpinner.setSelection(action.type.ordinal());
                // Called directly because the selection callback changes nothing when the type
                // already matches.
                updateInputView();
            }

            private void onFolderClick(View view) {
                showFolderPicker();
            }

            private void onRingtoneClick(View view) {
                showRingtonePicker();
            }

            /**
             * Opens a popup with one checkable entry per preset color, followed by a "custom"
             * entry. The preset equal to the current color is checked; if none matches, the custom
             * entry is checked and its icon shows the current color.
             */
            private void onColorClick(View view) {
                final int curColor = (Integer)action.param;
                final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
                boolean checked = false;
                for (int i=0;i<colors.length;i++) {
                    // ORing in 0xff000000 makes every preset fully opaque before it is compared or
                    // stored, so 0x33cc00 becomes 0xff33cc00.
                    final int color = colors[i]|0xff000000;
                    // The four characters get the same background and text color, so the entry
                    // shows as a plain swatch.
                    SpannableString ss = new SpannableString("****");
                    ss.setSpan(new BackgroundColorSpan(color), 0, ss.length(), 0);
                    ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
                    ActionItemBar.CheckableItem si = new ActionItemBar.CheckableItem(ss, 0) {
                        @Override protected void onCheckedChanged(boolean checked) {
                            // Picking a preset stores it and redraws the preview swatch.
                            action.param = color;
                            updateInputView();
                        }
                    };
                    si.expanded = true;
                    if (color == curColor) {
                        si.checked = true;
                        checked = true;
                    }
                    si.setIcon2(new ColorDrawable(color));
                    items.add(si);
                }
                {
                    ActionItemBar.CheckableItem si = new ActionItemBar.CheckableItem(R.string.custom_color, 0) {
                        @Override protected void onCheckedChanged(boolean checked) {
                            // The custom entry opens the color picker seeded with the current
                            // color; its result comes back through onColorSelected.
                            new ColorPickerDialog(getActivity(), ActionDialog.this, (Integer)action.param).show();
                        }
                    };
                    si.expanded = true;
                    if (!checked) si.checked = true;
                    si.setIcon2(new ColorDrawable(curColor));
                    items.add(si);
                }
                // The popup is anchored to the tapped preview view.
                final MenuPopup mp = new MenuPopup(getActivity(), items, null, view);
                mp.show();
            }

            private void showFolderPicker() {
                // Offers the same enabled accounts with an incoming host that the preview picker
                // uses. The folder the action already targets is preselected.
                final List fldr = RulesEditorActivity.FolderPickerDialog.collectFolders(app);
                final Folder2 target = app.findFolderById((Long)action.param);
                final String title = app.getString(R.string.perform_action) + " - " + app.getString(R.string.move_to_folder);
                new FolderPickerDialog(app, fldr, target, R.drawable.folder, title, R.string.select_folder, this).showFolderSelect(getParentFragmentManager());
            }

            private void showRingtonePicker() {
                // Opens the system ringtone picker for notification sounds, offering "silent" but
                // not "default". The current sound is preselected when one is set. The result
                // arrives in onActivityResult with request code 0.
                final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                final String uri = (String)action.param;
                if (uri != null) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));

                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getText(R.string.perform_action) + " - " + getText(R.string.play_sound));

                startActivityForResult(intent, 0);
            }

            /**
             * Result of the custom color picker.
             */
            @Override public void onColorSelected(int newColor) {
                action.param = newColor;
                updateInputView();
            }

            @Override public void onFolderSelected(Folder2 folder) {
                // Stores the folder as its row id, the form that updateValidity and
                // showFolderPicker look up again.
                action.param = folder.rowId;
                updateInputView();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed text is copied into the working action only for string-valued types.
                if (action.type.getValueType().equals(String.class)) action.param = s.toString();
                // For FORWARD the OK button follows the address check on every keystroke, matching
                // updateValidity.
                if (action.type == SyncFolderTask.MessageAction.FORWARD) setOkEnabled(AppUtils.isEmail(s));
            }

            /**
             * Applies the working copy to the rule. First every other action of the same type is
             * removed, so a rule keeps at most one action per type. For example, with actions
             * [SET_COLOR a, MOVE b], adding a new SET_COLOR removes a and gives [MOVE b, SET_COLOR
             * new]. An edited action is updated in place; a new one is appended.
             */
            @Override protected void onPositive(AlertDialog dlg) {
                final RulesFragment fdlg = (RulesFragment)getTargetFragment();
                final Rule r = ruleItem.getValue();
                // Replace previous action of same type
                for (int i = r.actions.size(); --i >= 0; ) {
                    final Rule.Action a = (Rule.Action)r.actions.get(i);
                    // The edited action is compared by identity so it survives the duplicate
                    // removal.
                    if (a == backupAction || a.type != action.type) continue;
                    r.actions.remove(i);
                }

                if (editedAction != null) {
                    // Writing into the rule's own object keeps its row and position in the list.
                    backupAction.type = action.type;
                    backupAction.param = action.param;
                } else {
                    r.actions.add(action);
                }

                fdlg.toggleExpand(ruleItem);
                // Saves the rules and redraws the preview with the changed action.
                fdlg.refreshPreview();
            }

            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Only a confirmed pick from request 0 changes the value; cancelling keeps the old
                // sound.
                if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
                    final Uri tone = (Uri)data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    // The silent choice returns no URI, which is stored as null.
                    action.param = (tone == null) ? null : tone.toString();
                    updateInputView();
                }
            }

        }

        /**
         * Edits one condition. One spinner picks the condition type, a second picks the operation,
         * and the input shown depends on the type and on the operation's parameter class. As with
         * actions, a working copy is written back in onPositive.
         */
        public static final class ConditionDialog extends EditDialogBase {
            /**
             * Choices offered by the header spinner. A "custom" entry is appended after them in
             * updateFieldLayout.
             */
            private static final String[] HEADER_NAMES = {"Cc", "Date", "From", "Importance", "In-Reply-To", "Received",
                    "Reply-To", "Return-Path", "Sender", "Subject", "To", "X-Delivered-to", "X-Priority",
                    "X-Spam-Level", "X-Spam-Status"};

            private final Rule.ConditionType[] fieldTypes = Rule.ConditionType.values();
            private final Rule.Condition.ConditionItem editedItem;
            private final Rule.Condition parentRule;
            private final Rule.Condition backupRule;
            private Rule.Condition rule;

            /**
             * The input views currently shown. updateFieldLayout hides them before choosing new
             * ones, and the operation spinner adds or removes the regex container.
             */
            private final Set visibleViews = new HashSet();

            private Spinner fieldSpinner;
            private EditText valueEdit;
            private EditText numberEdit;
            private EditText regexEdit;
            private EditText customHeaderEdit;
            private TextView senderHint;
            private View integerContainer;
            private View headerContainer;
            private Spinner headerSpinner;
            private View regexContainer;

            /**
             * Used when the framework recreates the dialog; EditDialogBase.onCreate closes it
             * because ruleItem is null.
             */
            public ConditionDialog() {
                super(null);
                editedItem = null;
                backupRule = null;
                parentRule = null;
            }

            ConditionDialog(Rule.RuleItem ruleItem, Rule.Condition.ConditionItem ci, Rule.Condition parent) {
                super(ruleItem);
                editedItem = ci;
                parentRule = parent;
                if (ci != null) {
                    backupRule = ci.getValue();
                    this.rule = new Rule.Condition(backupRule);
                } else {
                    backupRule = null;
                    final Rule.ConditionType type = fieldTypes[0];
                    // A new condition starts with the first type, that type's first operation and
                    // the type's updateSubtitle value as its parameter.
                    this.rule = new Rule.Condition(type, type.getOperations()[0], type.updateSubtitle());
                }
            }

            /**
             * Rebuilds the operation spinner for the current type and selects the current
             * operation. It then hides the old inputs, picks the inputs this type needs, shows
             * them and checks validity.
             */
            private void updateFieldLayout() {
                final Context c = getContext();
                final Rule.Operation[] fieldOps = rule.type.getOperations();
                final CharSequence[] names = new CharSequence[fieldOps.length];
                for (int i = 0; i < fieldOps.length; i++) names[i] = fieldOps[i].getName(c);
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter(c, android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                adapter.setDropDownViewTheme(c.getTheme());
                fieldSpinner.setAdapter(adapter);
                // The selected position is taken from the operation's enum ordinal.
                fieldSpinner.setSelection(((Enum)rule.op).ordinal());

                for (Object o: visibleViews) ((View)o).setVisibility(View.GONE);
                visibleViews.clear();

                switch (rule.type) {
                    case HEADER:
                        // Header widgets are wired only once; a null customHeaderEdit means that
                        // has not happened yet.
                        if (customHeaderEdit == null) {
                            headerSpinner = (Spinner)headerContainer.findViewById(R.id.header);
                            // With 15 predefined names the array holds 16 entries, and position 15
                            // is the custom entry.
                            final String[] names2 = new String[HEADER_NAMES.length+1];
                            System.arraycopy(HEADER_NAMES, 0, names2, 0, HEADER_NAMES.length);
                            names2[HEADER_NAMES.length] = app.getString(R.string.custom);
                            final ArrayAdapter<String> headerAdapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, names2);
                            headerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                            headerAdapter.setDropDownViewTheme(c.getTheme());
                            headerSpinner.setAdapter(headerAdapter);
                            headerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The parameter holds header name and value joined;
                                    // splitHeader gives null when it is not in that form.
                                    final String[] split = Rule.ConditionType.splitHeader(rule.param);
                                    // A predefined name replaces the name part and keeps the value
                                    // part, or "" when there is none. The custom entry only
                                    // reveals the name field, filled with the current name.
                                    if (position < HEADER_NAMES.length) {
                                        customHeaderEdit.setVisibility(View.GONE);
                                        rule.param = Rule.ConditionType.joinHeader(HEADER_NAMES[position], (split == null) ? "" : split[1]);
                                    } else {
                                        customHeaderEdit.setVisibility(View.VISIBLE);
                                        if (split != null) {
                                            customHeaderEdit.setText(split[0]);
                                            customHeaderEdit.setSelection(customHeaderEdit.getText().length());
                                            customHeaderEdit.requestFocus();
                                        }
                                    }
                                }

                                @Override public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            // Shares the dialog's text watcher; afterTextChanged tells it apart
                            // from the value field by its Editable.
                            customHeaderEdit = (EditText)headerContainer.findViewById(R.id.edit_custom);
                            customHeaderEdit.addTextChangedListener(this);
                        }
                        visibleViews.add(headerContainer);
                        final String[] split = Rule.ConditionType.splitHeader(rule.param);
                        if (split != null) {
                            // A name not in the list selects the custom position. For example,
                            // "X-Mailer" selects position 15 and shows the name field with that
                            // text.
                            int pos = AppUtils.indexOfElement(HEADER_NAMES, split[0]);
                            if (pos == -1) {
                                pos = HEADER_NAMES.length;
                                customHeaderEdit.setVisibility(View.VISIBLE);
                            } else {
                                customHeaderEdit.setVisibility(View.GONE);
                            }

                            headerSpinner.setSelection(pos);
                            // The value part goes into the shared value field, with the cursor at
                            // the end.
                            valueEdit.setText(split[1]);
                            valueEdit.setSelection(valueEdit.getText().length());
                        }
                        visibleViews.add(valueEdit);
                        break;

                    case SENDER_IS_CONTACT:
                        // This type takes no input and only shows a fixed hint.
                        senderHint.setText(R.string.senders_that_are_in_your_contacts);
                        visibleViews.add(senderHint);
                        break;

                    default:
                        // The input depends on the operation's parameter class. A String uses the
                        // value field and an Integer uses the number field; any other class shows
                        // no input.
                        final Class valueType = rule.op.getParamClass();
                        if (String.class.equals(valueType)) {
                            valueEdit.setText((String)rule.param);
                            valueEdit.setSelection(valueEdit.getText().length());
                            valueEdit.requestFocus();
                            visibleViews.add(valueEdit);
                        } else if (Integer.class.equals(valueType)) {
                            // The number field is wired to the text watcher only the first time it
                            // is needed.
                            if (numberEdit == null) {
                                numberEdit = (EditText)integerContainer.findViewById(R.id.int_edit);
                                numberEdit.addTextChangedListener(this);
                            }
                            numberEdit.setText(rule.param.toString());
                            numberEdit.setSelection(numberEdit.getText().length());
                            numberEdit.requestFocus();
                            ((TextView)integerContainer.findViewById(R.id.field_hint)).setText(rule.op.getShortName(c));
                            visibleViews.add(integerContainer);
                        }
                        break;
                }
                // All chosen inputs are shown together after the old ones were hidden.
                for (Object o: visibleViews) ((View)o).setVisibility(View.VISIBLE);
                updateValidity();
            }

            /**
             * A header condition needs a name and a value that are both non-empty and contain no
             * ':'. For example, name "Subject" with value "" or name "X:Y" disables OK. Other
             * conditions with a String parameter need a non-empty text, and the rest are always
             * valid.
             */
            private void updateValidity() {
                final Object value = rule.param;
                boolean valid = true;
                final Rule.ConditionType type = rule.type;
                if (type == Rule.ConditionType.HEADER) {
                    final String[] split = Rule.ConditionType.splitHeader(value);
                    if (split == null) {
                        valid = false;
                    } else {
                        final String hdr = split[0];
                        final String val = split[1];
                        if (hdr.length() <= 0 || val.length() <= 0 || hdr.indexOf(':') != -1 || val.indexOf(':') != -1) valid = false;
                    }
                } else {
                    final Class valueType = rule.op.getParamClass();
                    if (String.class.equals(valueType)) {
                        final String v = (String)value;
                        valid = v.length() > 0;
                    }
                }
                setOkEnabled(valid);
            }

            /**
             * Inflates the layout and hides every optional input. The regex sample field gets its
             * own watcher so matches are recolored on each change. The type spinner is filled, and
             * the operation spinner is wired before the first layout pass.
             */
            @Override protected void initDialog(AlertDialog dlg) {
                setIconAndTitle(dlg, R.drawable.email_white, R.string.rule_condition);
                dlg.setView(dialogView = (ViewGroup)dlg.getLayoutInflater().inflate(R.layout.dlg_rule_edit, null));
                setupDialogButtons(dlg);
                valueEdit = (EditText)dialogView.findViewById(R.id.edit);
                valueEdit.setVisibility(View.GONE);
                valueEdit.addTextChangedListener(this);

                integerContainer = dialogView.findViewById(R.id.int_input);
                integerContainer.setVisibility(View.GONE);

                headerContainer = dialogView.findViewById(R.id.header_input);
                headerContainer.setVisibility(View.GONE);

                regexContainer = dialogView.findViewById(R.id.regex_input);
                regexContainer.setVisibility(View.GONE);
                regexEdit = (EditText)regexContainer.findViewById(R.id.regex_edit);
                regexEdit.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override public void afterTextChanged(Editable s) {
                        highlightRegexMatches();
                    }
                });

                senderHint = (TextView)dialogView.findViewById(R.id.constant_hint);
                senderHint.setVisibility(View.GONE);

                final Context c = dlg.getContext();
                final Spinner spinner = (Spinner)dialogView.findViewById(R.id.select_field);
                // the last condition type is not offered in the list
                CharSequence[] names = new CharSequence[fieldTypes.length - 1];
                // The names are filled in values() order, so spinner positions match type
                // ordinals.
                for (int i = 0; i < names.length; i++) names[i] = fieldTypes[i].getName(c);
                final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, names);
                adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                adapter.setDropDownViewTheme(c.getTheme());
                spinner.setAdapter(adapter);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        final Rule.ConditionType newType = fieldTypes[position];
                        // Ignores the initial selection callback. A real type change resets the
                        // operation to the type's first one and the parameter to the type's
                        // default, then rebuilds the inputs.
                        if (rule.type != newType) {
                            rule.type = newType;
                            final Rule.Operation[] fieldOps = newType.getOperations();
                            rule.op = fieldOps[0];
                            rule.param = newType.updateSubtitle();
                            updateFieldLayout();
                        }
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Position equals ordinal because of how the names were filled.
                spinner.setSelection(rule.type.ordinal());

                fieldSpinner = (Spinner)dialogView.findViewById(R.id.select_field_type);
                fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The parameter is kept when only the operation changes. Leaving REGEX
                        // hides the sample field, and choosing REGEX shows it.
                        final Rule.Operation newType = rule.type.getOperations()[position];
                        // remove returns true only if the container was shown, so it is hidden
                        // only then.
                        if (rule.op == Rule.TextOp.REGEX && visibleViews.remove(regexContainer)) {
                            regexContainer.setVisibility(View.GONE);
                        }
                        rule.op = newType;
                        if (rule.op == Rule.TextOp.REGEX) {
                            visibleViews.add(regexContainer);
                            regexContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Builds the inputs for the starting type and operation.
                updateFieldLayout();

                // Deferred to a later main-thread message, because the positive button of an
                // AlertDialog may not exist yet while the dialog is being set up.
                BaseApplication.mainHandler.post(()-> updateValidity());
            }

            @Override
            protected void onPositive(AlertDialog dlg) {
                // An edited condition has its fields copied into the rule's own object, and its
                // row is redrawn. A new condition is appended to the parent's ConditionList, and
                // either the rule row or the group's row is passed to toggleExpand. The rule row
                // is used when the parent is the rule's root condition.
                final RulesFragment fdlg = (RulesFragment)getTargetFragment();
                if (editedItem != null) {
                    backupRule.type = rule.type;
                    backupRule.op = rule.op;
                    backupRule.param = rule.param;

                    fdlg.refreshRow(editedItem);
                } else {
                    ((Rule.ConditionList)parentRule.param).add(rule);
                    final Rule r = ruleItem.getValue();
                    fdlg.toggleExpand((parentRule == r.condition) ? ruleItem : (TreeNode.CheckableTreeNode)fdlg.findEntry(parentRule));
                }
                // Saves the rules and redraws the preview with the changed condition.
                fdlg.refreshPreview();
            }

            /**
             * regexEdit holds sample text and rule.param is the pattern. Old ForegroundColorSpans
             * are removed first so highlights don't pile up. A full match colors the whole sample;
             * otherwise each found range gets its own color. An invalid pattern colors the whole
             * sample with a third color.
             */
            private void highlightRegexMatches() {
                Editable r = regexEdit.getText();
                final int len = r.length();
                final ForegroundColorSpan[] spans = r.getSpans(0, len, ForegroundColorSpan.class);
                for (ForegroundColorSpan s: spans) r.removeSpan(s);
                // The pattern is compiled again on every call. For example, pattern "ab" with
                // sample "xabyab" finds ranges 1..3 and 4..6, and pattern "a.*" with sample "abc"
                // matches it whole.
                try {
                    final Pattern pattern = Pattern.compile((String)rule.param);
                    final Matcher m = pattern.matcher(r);
                    if (m.matches()) {
                        r.setSpan(new ForegroundColorSpan(0xff00ff00), 0, len, 0);
                    } else {
                        while (m.find()) {
                            final int start = m.start();
                            final int end = m.end();
                            r.setSpan(new ForegroundColorSpan(0xff008000), start, end, 0);
                        }
                    }
                } catch (PatternSyntaxException e) {
                    r.setSpan(new ForegroundColorSpan(0xffff0000), 0, len, 0);
                }
            }

            /**
             * One watcher serves the value, number and custom-header fields. For a header, only
             * the half that changed is replaced, starting from two empty parts if the parameter is
             * not yet in joined form. A String parameter is copied and the regex sample is
             * recolored. An Integer parameter is parsed, and text such as "" or "12a" becomes 0.
             */
            @Override public void afterTextChanged(Editable ne) {
                final String s = ne.toString();
                if (rule.type == Rule.ConditionType.HEADER) {
                    String[] split = Rule.ConditionType.splitHeader(rule.param);
                    if (split == null) split = new String[] { "", "" };
                    // The two header fields are told apart by Editable identity.
                    if (ne == customHeaderEdit.getText()) { // Custom header edit changed
                        split[0] = s;
                    } else {
                        split[1] = s;
                    }
                    rule.param = Rule.ConditionType.joinHeader(split[0], split[1]);
                } else {
                    final Class valueType = rule.op.getParamClass();
                    if (valueType.equals(String.class)) {
                        rule.param = s;
                        if (rule.op == Rule.TextOp.REGEX) {
                            highlightRegexMatches();
                        }
                    } else if (valueType.equals(Integer.class)) {
                        try {
                            rule.param = Integer.valueOf(s);
                        } catch (NumberFormatException e) {
                            rule.param = 0;
                        }
                    }
                }
                // Every edit checks validity again, so OK follows the current input.
                updateValidity();
            }
        }

        /**
         * Shared base of both edit dialogs. It holds the rule row being edited and the dialog's
         * root view, and it turns the OK button on or off. The two empty TextWatcher methods leave
         * subclasses only afterTextChanged to implement.
         */
        private static abstract class EditDialogBase extends BaseDialogFragment implements TextWatcher {
            protected final Rule.RuleItem ruleItem;
            protected ViewGroup dialogView;

            protected EditDialogBase(Rule.RuleItem ruleItem) {
                this.ruleItem = ruleItem;
            }

            /**
             * Does nothing while the dialog object does not exist yet.
             */
            protected void setOkEnabled(boolean enabled) {
                final AlertDialog dlg = (AlertDialog)getDialog();
                if (dlg != null) dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
            }

            @Override public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // recreated without a rule: close the dialog
                if (ruleItem == null) AppUtils.popFragment(this);
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        }

        /**
         * Goes through the host activity's field instead of a fragment lookup.
         */
        RulesEditorActivity.FolderMessagesFragment getMessageFragment() {
            return ((RulesEditorActivity)getActivity()).messageFragment;
        }

        /**
         * Acts only when an undo is pending, and then also ends marking.
         */
        @Override public void cancelPendingUndo() {
            if (pendingUndo != null) {
                super.cancelPendingUndo();
                finishActionMode();
            }
        }

        /**
         * The rule-editing code in this file calls this after changing a rule. It saves the rule
         * list and then redraws the preview.
         */
        public void refreshPreview() {
            app.saveRules();
            getMessageFragment().updatePreview();
        }

        public void setItemChecked(ActionItemBar.CheckableItem item, boolean checked) {
            // Forwards the check state only while an undo is pending.
            if (pendingUndo != null) pendingUndo.updateItem(item, checked);
        }

        public List getSelectedItems() {
            // Returns the live marked list, not a copy.
            return markedItems;
        }

        @Override public void collapseFolder(TreeNode.CheckableTreeNode f) {
            // Collapsing the open rule clears the preview filter, so the preview goes back to
            // testing all rules.
            if (f instanceof Rule.RuleItem && f.isExpanded()) ((RulesEditorActivity)getActivity()).messageFragment.setFilterRule(null);
            super.collapseFolder(f);
        }

        @Override public void expandFolder(TreeNode.CheckableTreeNode f) {
            // Opening a rule collapses all others and narrows the preview to that rule. Other tree
            // nodes such as groups only expand.
            if (f instanceof Rule.RuleItem) {
                deselectAllExcept(f);
                final RulesEditorActivity.FolderMessagesFragment mf = getMessageFragment();
                if (mf != null) mf.setFilterRule(((Rule.RuleItem)f).getValue());
            }
            super.expandFolder(f);
        }

        @Override protected EntryAdapter createAdapter() {
            return new MarkingEntryList.MarkingAdapter() {
                // Section and operator rows cannot be tapped.
                @Override public boolean isEnabled(int position) {
                    final ListItem li = getItem(position);
                    if (li instanceof Rule.SectionItem) return false;
                    return !(li instanceof Rule.OperatorItem);
                }

                @Override public boolean areAllItemsEnabled() {
                    // Returning false makes the list consult isEnabled for each row.
                    return false;
                }
            };
        }
    }

    /**
     * Preview list for one folder. Each message row's subtitle names the rules matching that
     * message, and rows with no match are dimmed. While the preview is off, no messages are loaded
     * and the list is hidden; the toolbar then holds only the toggle.
     */
    public static final class FolderMessagesFragment extends MarkingEntryList<MessageEntry> implements FolderPickerDialog.FolderSelectListener {
        private ToolbarPopup actionBar;
        /**
         * Starts false, so a new fragment shows only the toolbar until the user turns the preview
         * on.
         */
        private boolean previewEnabled;
        private TextView emptyView;
        private Folder2 folder;
        private Drawable icon;
        private boolean landscape;
        /**
         * When null every rule is tested; otherwise only this rule is.
         */
        private Rule filterRule;
        /**
         * Turning the preview on or off rebuilds the toolbar items, reloads or clears the messages
         * and resizes the pane.
         */
        private final ActionItemBar.CheckableItem previewToggle = new ActionItemBar.CheckableItem(R.string.preview, 0) {
            @Override protected void onCheckedChanged(boolean checked) {
                previewEnabled = checked;
                updateRuleItems();
                refreshMessages();
                updateToolbar();
                notifyDataChanged();
            }
        };
        /**
         * Replaced in onFolderSelected so its icon and subtitle show the chosen folder.
         */
        private ActionItemBar.RunnableItem pickFolderItem = new FolderPickItem();
        /**
         * One match context reused for every row; its message field is overwritten each time.
         */
        private final RuleList.RuleMatchContext messageKey = new RuleList.RuleMatchContext();

        /**
         * Always clears the list. Messages are loaded only when a folder is set and the preview is
         * on; otherwise the list stays empty.
         */
        private void refreshMessages() {
            entries.clear();
            if (folder != null && previewEnabled) {
                final Collection messages;
                // A combined folder loads messages of all its folders with one query. For folder
                // ids 4, 7 and 9 the selection is "folderId IN(4,7,9)", ordered by the configured
                // sort order, and each message is created with the combined folder as owner.
                if (folder instanceof AccountsFolder) {
                    // load messages of all folders of the combined folder in one query
                    boolean first = true;
                    final Collection<Folder2> sel = ((AccountsFolder)folder).getFolders();
                    StringBuilder q = new StringBuilder("folderId");
                    q.append(" IN(");
                    for (DbObject f: sel) {
                        if (first) first = false; else q.append(',');
                        q.append(f.rowId);
                    }
                    q.append(')');
                    final Cursor c = app.getDatabase().query("messages", MailMessage.baseColumns, q.toString(), null, null, null, app.config.getOrderBy());
                    messages = new ArrayList<>(c.getCount());
                    // The cursor is closed even if building a message fails.
                    try {
                        while (c.moveToNext()) messages.add(new MailMessage(folder, c));
                    } finally {
                        c.close();
                    }
                } else {
                    messages = folder.loadMailMessages(true);
                }

                for (MailMessage m: (Collection<MailMessage>)messages) {
                    // Messages marked deleted are left out of the preview.
                    if (!m.isDeleted()) {
                        final MessageEntry me = new MessageEntry(m, null);
                        entries.add(me);
                    }
                }
                notifyDataChanged();
            }
        }

        private void openFolderPicker() {
            // Offers the enabled accounts with an incoming host, with the current preview folder
            // preselected. The choice comes back through onFolderSelected.
            final List folders = RulesEditorActivity.FolderPickerDialog.collectFolders(app);
            final FolderPickerDialog fpd = new RulesEditorActivity.FolderPickerDialog(
                    app,
                    folders,
                    folder,
                    R.drawable.op_expand_all,
                    app.getString(R.string.rule_condition_preview),
                    R.string.preview_folder,
                    this);
            fpd.showFolderSelect(getParentFragmentManager());
        }

        private void updateToolbar() {
            // In portrait the pane takes weight 1 and height 0 while the preview is on, so it
            // shares the screen with the rules list. While off it wraps its content, leaving only
            // its toolbar. The landscape layout is left as inflated.
            if (!landscape) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)getActivity().findViewById(R.id.folder_messages).getLayoutParams();
                p.weight = previewEnabled ? 1 : 0;
                p.height = previewEnabled ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            final int vis = previewEnabled ? View.VISIBLE : View.GONE;
            listView.setVisibility(vis);
            emptyView.setVisibility(vis);
            final View pf = getView().findViewById(R.id.progress);
            // The progress view shows only while the preview is on and no messages are listed.
            pf.setVisibility((!previewEnabled || !entries.isEmpty()) ? View.GONE : View.VISIBLE);
        }

        private void updateRuleItems() {
            final ActionItemBar.ItemList items = new ActionItemBar.ItemList();
            // The folder picker appears only with the preview on, and the toggle is always the
            // last item.
            if (previewEnabled) items.add(pickFolderItem);
            items.add(previewToggle);
            actionBar.setItems(items);
        }

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The orientation is read each time the view is created, so it follows configuration
            // changes.
            landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            return inflater.inflate(R.layout.fragment_rules_preview_list, container, false);
        }

        @Override protected void updateCheckState(ListItem.ViewHolder holder) {
            super.updateCheckState(holder);
            messageKey.message = ((MessageEntry)holder.item).getMessage();
            // With no filter, all rules are tested through findMatchingRules. With a filter, only
            // that rule is tested, and a miss gives null.
            final Collection matches = (filterRule == null) ? app.rules.findMatchingRules(messageKey) : (filterRule.matches2(messageKey)) ? Collections.singleton(filterRule) : null;
            SpannableStringBuilder text = null;
            if (matches != null) {
                text = new SpannableStringBuilder();
                // A non-breaking space carries the icon span and a second one separates it from
                // the names. For rules "Work" and "News" the subtitle reads icon, then "Work,
                // News".
                text.append('\u00a0');
                text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 0, 1, 0);
                text.append('\u00a0');
                {
                    boolean first = true;
                    for (Rule r: (Collection<Rule>)matches) {
                        if (first) first = false; else text.append(", ");
                        text.append(r.name);
                    }
                }
            }
            holder.setSubtitle2(text);
            // Rows without matching rules are drawn at half opacity.
            holder.itemView.setAlpha(text != null ? 1.0f : 0.5f);
        }

        @Override public void onDestroyView() {
            super.onDestroyView();
            // onFolderSelected checks for null before touching the toolbar, since it can run while
            // no view exists.
            actionBar = null;
        }

        @Override public void onViewCreated(View rootView, Bundle savedInstanceState) {
            super.onViewCreated(rootView, savedInstanceState);
            // The toolbar popup lives inside the fragment's own context_menu container, not in the
            // activity bar.
            actionBar = new ToolbarPopup(getActivity(), (ViewGroup)rootView.findViewById(R.id.context_menu), new ActionItemBar.ItemListenerAdapter() {});
            updateRuleItems();
            actionBar.setTitle(R.string.rule_condition_preview);
            actionBar.setIcon(0);
            emptyView = (TextView)rootView.findViewById(R.id.empty);
            updateToolbar();
        }

        @Override protected void refreshList() {
            // Exactly one marked message gets a popup, created once on the local toolbar, holding
            // a headers action that ends marking before it runs. Any other count dismisses the
            // popup.
            if (markedItems.size() == 1) {
                if (actionMode == null) actionMode = new CommandModePopup(actionBar, null, markingCallback);
                Message2 msg = ((MessageEntry)markedItems.get(0)).getMessageItem();
                final MessageHeadersAction mha = new MessageHeadersAction(this, msg) {
                    @Override public void run() {
                        finishActionMode();
                        super.run();
                    }
                };
                actionMode.setItems(new ActionItemBar.ItemList(new ActionItemBar.BarItem[]{mha}));
                return;
            }
            if (actionMode != null) actionMode.dismiss2();
        }

        void setFilterRule(Rule r) {
            // Ignored while the preview is off, and the list is redrawn only when the rule
            // actually changes.
            if (previewEnabled && filterRule != r) {
                filterRule = r;
                notifyDataChanged();
            }
        }

        @Override protected void onEntryTap(MessageEntry entry, View v) {
            // Tapping an unmarked message marks it and rebuilds the popup; tapping a marked one
            // does nothing.
            if (!entry.isMarked()) {
                entry.setMarked(true);
                markedItems.add(entry);
                refreshList();
                refreshRow(entry);
            }
        }

        @Override protected void onMarkChanged(MessageEntry entry, boolean checked) {
            // Checking a box clears all other marks first, so the checkbox keeps a single
            // selection.
            if (!checked) {
                markedItems.remove(entry);
            } else {
                clearMarks();
                markedItems.add(entry);
            }
            entry.setMarked(checked);
            refreshList();
        }

        /**
         * Stores the folder and builds a fresh pick item. Its icon comes from the owning account
         * when the owner is an Account, otherwise from the folder, and its subtitle is the folder
         * name shortened to 12 characters. A null folder leaves the item plain. Messages are then
         * reloaded.
         */
        @Override public void onFolderSelected(Folder2 folder) {
            this.folder = folder;
            pickFolderItem = new FolderPickItem();
            if (folder != null) {
                final AbstractFolder parent = folder.getAccount();
                final Drawable pIcon = (parent instanceof Account) ? parent.getIcon() : folder.getIcon();
                pickFolderItem.setIcon2(pIcon);
                pickFolderItem.subtitle = AppUtils.ellipsize(folder.getName(), 12);
            }
            if (actionBar != null) updateRuleItems();
            refreshMessages();
        }

        void updatePreview() {
            // Only redraws the rows; matches are computed again in updateCheckState, so no reload
            // is needed.
            if (previewEnabled) notifyDataChanged();
        }

        @Override protected EntryAdapter createAdapter() {
            return new MarkingEntryList.MarkingAdapter() {
                @Override protected View createView(ListItem li, ViewGroup parent) {
                    final View view = super.createView(li, parent);
                    final ListItem.ViewHolder tag = (MessageEntry.ViewHolder)view.getTag();
                    // Subtitles may wrap to four lines to fit several rule names, drawn in a fixed
                    // text color.
                    tag.subtitleView.setSingleLine(false);
                    tag.subtitleView.setMaxLines(4);
                    tag.subtitleView.setTextColor(0xffff0000);
                    return view;
                }
            };
        }

        @Override protected int getItemTypeCount() {
            // All rows here are message rows of a single view type.
            return 1;
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            markingCallback = new MarkingCallback() {};

            // The icon is 12 scaled pixels square; with a scaledDensity of 2.0 that is 24 px.
            // ImageSpan draws it at these bounds.
            final int iconSize = (int)(getResources().getDisplayMetrics().scaledDensity * 12);
            icon = ContextCompat.getDrawable(getContext(), R.drawable.op_property_black_24dp);
            icon.setBounds(0, 0, iconSize, iconSize);

            // The toggle mirrors previewEnabled, which is false on a new fragment.
            previewToggle.checked = previewEnabled;

            if (getArguments() != null) {
                // A nonzero "previewFolder" argument that still resolves to a folder becomes the
                // preview folder.
                final long fid = getArguments().getLong("previewFolder", 0);
                if (fid != 0) {
                    final Folder2 f = app.findFolderById(fid);
                    if (f != null) onFolderSelected(f);
                }
            }
            // Otherwise the default account's connected folder is used, or no folder when there is
            // no default account.
            if (folder == null) {
                final AbstractFolder current = app.findDefaultAccount();
                onFolderSelected((current == null) ? null : current.findConnectedChild());
            }
        }

        /**
         * Toolbar entry that opens the preview folder picker.
         */
        private final class FolderPickItem extends ActionItemBar.RunnableItem {
            FolderPickItem() {
                super(R.string.pick_folder, R.drawable.op_expand_all);
            }

            @Override public void run() {
                openFolderPicker();
            }
        }
    }

    /**
     * Folder list shown as a dialog. The listener gets the folder tapped. Rows that give no usable
     * folder are disabled and ignore taps.
     */
    public static final class FolderPickerDialog extends FolderSelectFragment {
        private final int initialSelection;
        private final FolderSelectListener listener;

        public FolderPickerDialog() {
            // -2 marks an instance the framework recreated without arguments; onCreate closes it.
            initialSelection = -2;
            listener = null;
        }

        /**
         * Lists only enabled accounts that have an incoming host set, in the order of
         * app.accounts.
         */
        private static List collectFolders(ProfiMailApp app) {
            final List folders = new ArrayList<>();
            for (Account a: (List<Account>)app.accounts) {
                if (a.enabled && a.incoming.host != null) folders.add(a);
            }
            return folders;
        }

        /**
         * A folder row counts only if its folder is not flagged noMessages. An account row stands
         * for its connected folder. Anything else gives null.
         */
        private static Folder2 getFolderFromItem(Folder.FolderItem li) {
            final Folder f = li.getFolder();
            if (f instanceof Folder2) {
                final Folder2 folder = (Folder2)f;
                if (folder.noMessages) return null;
                return folder;
            }
            if (f instanceof Account) {
                return ((Account)f).findConnectedChild();
            }
            return null;
        }

        @Override public void onDestroy() {
            super.onDestroy();
        }

        @Override protected void updateCheckState(ListItem.ViewHolder holder) {
            super.updateCheckState(holder);
            // Rows without a usable folder are disabled and drawn at 0.7 opacity.
            final boolean enabled = getFolderFromItem((Folder.FolderItem)holder.item) != null;
            holder.itemView.setEnabled(enabled);
            holder.itemView.setAlpha(enabled ? 1.0f : 0.7f);
        }

        @Override protected boolean showSelectAll() {
            return true;
        }

        @Override protected void showDialog() {
            // The dialog's button bar is replaced by a single Cancel item.
            super.showDialog();
            final ActionItemBar b = dialog.getItemBar();
            final ActionItemBar.BarItem[] items = {new ActionItemBar.RunnableItem(R.string.cancel, R.drawable.cancel_dialog) {
                @Override
                public void run() {
                    dismissDialog();
                }
            }};
            b.setItems(new ActionItemBar.ItemList(items));
        }

        @Override protected boolean canSelectFolders() {
            return true;
        }

        @Override public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // -1 means there is no initial account to scroll to.
            if (initialSelection != -1) {
                listView.setSelection(initialSelection);
            }
        }

        @Override protected void onEntryClick(Folder.FolderItem li, View v) {
            // Taps on rows without a usable folder leave the dialog open.
            final Folder2 fol = getFolderFromItem(li);
            if (fol != null) {
                listener.onFolderSelected(fol);
                dismissDialog();
            }
        }

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A recreated instance has neither listener nor folders and closes itself.
            if (initialSelection == -2) AppUtils.popFragment(this);
        }

        FolderPickerDialog(ProfiMailApp app, List folders, Folder2 initialFolder, int iconId, String title, int messageId, FolderSelectListener listener) {
            super(app, folders, title, iconId, messageId);
            this.listener = listener;
            // The initial row is the position of the folder's account in the list, or -1 without a
            // folder. An account at index 2 becomes row 3 when a combined-folder entry comes
            // first.
            int initialSel = (initialFolder == null) ? -1 : folders.indexOf(initialFolder.getAccount());
            // a leading combined-folder entry shifts the positions by one
            if (entries.size() > 0 && entries.get(0) instanceof AccountsFolder.AccountsFolderItem) initialSel++;
            this.initialSelection = initialSel;

            // Opens the tree down to the initial folder so it is visible; a combined folder has no
            // path to open.
            if (initialSelection != -1 && initialFolder != null && !(initialFolder instanceof AccountsFolder)) {
                expandPath((TreeNode.CheckableTreeNode)entries.get(initialSelection), initialFolder.getPathNames(false));
            }
        }

        /**
         * Receives the folder picked in the dialog.
         */
        interface FolderSelectListener {
            void onFolderSelected(Folder2 selectedFolder);
        }
    }

    /**
     * Action item that opens the rules editor. A nonzero folderId is passed as "previewFolder" for
     * the preview; 0 leaves the preview on the default account's folder.
     */
    public static class NewRulesItem extends ActionItemBar.RunnableItem {
        private final Activity activity;
        private final long folderId;

        public NewRulesItem(Activity activity, long folderId) {
            super(R.string.email_rules, R.drawable.op_property_black_24dp);
            this.activity = activity;
            this.folderId = folderId;
        }

        @Override public void run() {
            final Intent i = new Intent(activity, RulesEditorActivity.class);
            if (folderId != 0) i.putExtra("previewFolder", folderId);
            activity.startActivity(i);
        }
    }
}
