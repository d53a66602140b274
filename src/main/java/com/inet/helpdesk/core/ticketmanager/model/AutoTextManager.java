package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.InternalApi;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.text.Element;

/**
 * Database manager for TicketAutotextVO objects.
 */
@InternalApi
public class AutoTextManager extends GenericFieldsManager<AutoTextVO> {

	/**
	 * Auto-Text-Typ for ticket processing
	 */
	public static final int TYP_VISIBLE_PROCESSING = 0x00000002;

	/**
	 * Auto-Text-Typ for answering email
	 */
	public static final int TYP_VISIBLE_EMAIL_ANSWER = 0x00000004;

	/**
	 * Auto-Text-Typ for new tickets
	 */
	public static final int TYP_VISIBLE_NEW_TICKET = 0x00000008;

	/**
	 * Email signature
	 */
	public static final int TYP_SIGNATURE = 0x00000010;

	/**
	 * The start sequence for a TextBaustein or email signature
	 */
	public static final String TEXTBAUSTEIN_START_TAG = "{";
	/**
	 * The end sequence for a TextBaustein or email signature
	 */
	public static final String TEXTBAUSTEIN_END_TAG = "}";

	public static final String PLACEHOLDER_CUSTOM_TICKETID_STRING = "ticketIdString";

	public static final String PLACEHOLDER_CUSTOM_REASTEPDATA = "reastep";

	public static final String PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME = "currentuser.displayname";

	public static final String PLACEHOLDER_CUSTOM_USER_EMAIL = "email";

	public static final String PLACEHOLDER_PREFIX_OWNER = "ticketowner.";

	public static final String PLACEHOLDER_PREFIX_CURRENTUSER = "currentuser.";

	public static final String PLACEHOLDER_PREFIX_DATETIME = "datetime.";

	public static final String PLACEHOLDER_DATETIME_TIME = "time";

	public static final String PLACEHOLDER_DATETIME_DATE = "date";

	public static final String PLACEHOLDER_DATETIME_TIMESHORT = "timeshort";

	public static final String PLACEHOLDER_DATETIME_DATESHORT = "dateshort";

	/**
	 * Enum to describe different type of filters to determine access to TicketAutoTextVOs
	 */
	public enum VisibilityFilter {
		/**
		 * Admin has access to all TicketAutoTextVOs
		 */
		IS_ADMIN,
		/**
		 * Has permission to access TicketAutoTextVO due user or group membership
		 */
		HAS_PERMISSION,
		/**
		 * Owns the TicketAutoTextVO. The TicketAutoTextVO has no user and group renstrictions. Is only owned by the user.
		 */
		IS_OWNER;
	}

	/**
	 * {@link GenericFieldsManager#GenericFieldsManager(Class, String) see superclass}
	 */
	public AutoTextManager() {
		super(AutoTextVO.class, "tblAutoTexts");
	}

	/**
	 * Null and empty group labels sort after all named groups. Within the same group, labels are
	 * compared ignoring case. For example, groups "B", "", "a" order as "a", "B", "".
	 */
	private static final Comparator<AutoTextVO> COMPARE_IGNORE_CASE = (o1, o2) -> {
		String g1 = o1.getGroupLabel();
		String g2 = o2.getGroupLabel();

		if (g1 == null) {
			g1 = "";
		}
		if (g2 == null) {
			g2 = "";
		}
		if (g1.length() == 0) {
			if (g2.length() > 0) {
				return 1 /* g1 to the end */;
			}
		} else if (g2.length() == 0) {
			return -1; /* g2 to the end */
		}

		int compareToIgnoreCase = g1.compareToIgnoreCase(g2);
		if (compareToIgnoreCase == 0) {
			compareToIgnoreCase = o1.getLabel().compareToIgnoreCase(o2.getLabel());
		}

		return compareToIgnoreCase;
	};

	/**
	 * Add a new auto-text to the DB and fire event log.
	 *
	 * @param vo to add
	 * <p>
	 * {@inheritDoc}
	 * @throws SQLException
	 */
	@Override
	public int add(AutoTextVO vo) throws SQLException
	{
		// Validation runs before the log entry and the insert, so a text that is too long is
		// neither logged nor stored.
		validate(vo);
		AutoTextEventLog.AutoTextAdded.log(vo);
		return super.add(vo);
	}

	/**
	 * Update an auto-text object and fire event log if there was an update.
	 *
	 * @param vo that contains new values and an id of to update
	 * <p>
	 * {@inheritDoc}
	 * @throws SQLException
	 */
	@Override
	public void update(AutoTextVO vo) throws SQLException {
		update(vo, true);
	}

	/**
	 * Update an auto-text object and fire event log if there was an update and logging is requested.
	 *
	 * @param vo          that contains new values and an id of to update
	 * @param logChange   true if this change should be logged
	 * <p>
	 * {@inheritDoc}
	 * @throws SQLException
	 */
	public void update(AutoTextVO vo, boolean logChange) throws SQLException
	{
		validate(vo);

		// Check if the update operation changed anything
		AutoTextVO oldVo = get(vo.getId());
		// An unchanged object causes neither a database write nor an event log entry.
		if (oldVo.equals(vo))
		{
			return;
		}

		// The previous label is kept so the change log can name it when the label was renamed.
		String oldLabel = oldVo.getLabel();

		super.update(vo);

		if (logChange)
		{
			// Fire the event log
			if (!vo.getLabel().equals(oldLabel))
			{
				AutoTextEventLog.AutoTextChanged.log(vo, oldLabel);
			}
			else
			{
				AutoTextEventLog.AutoTextChanged.log(vo);
			}
		}
	}

	/**
	 * Delete an auto-text object by id and fire event log if there was a delete.
	 *
	 * @param id of the object to delete
	 */
	@Override
	public AutoTextVO remove(int id) throws SQLException {
		// Only an object that was actually removed gets a log entry.
		AutoTextVO removed = super.remove(id);
		if (removed != null) {
			AutoTextEventLog.AutoTextDeleted.log(removed);
		}
		return removed;
	}

	/**
	 * The shortcut may have at most 10 characters and the label at most 50. A null shortcut or
	 * label is not checked.
	 */
	private void validate(AutoTextVO vo) {
		if(vo.getShortcut() != null){
			if(vo.getShortcut().length() > 10){
				throw new ClientMessageException(Tickets.MSG.getMsg("autotext.error.shortcutTooLong", 10));
			}
		}
		if(vo.getLabel() != null){
			if(vo.getLabel().length() > 50){
				throw new ClientMessageException(Tickets.MSG.getMsg("autotext.error.labelTooLong", 50));
			}
		}
	}

	/**
	 * Return all auto-texts that were visible to a user.
	 * @return all auto-texts that are visible to the current user
	 */
	public List<AutoTextVO> getAllAutoTexts() {
		return getAutoTexts(null, null, null, false);
	}

	/**
	 * Return all auto-texts that were visible to a user and in the context of an ticket, ReaStepVO and ReaActionVO.
	 *
	 * @param ticketId may be null
	 * @param stepId may be null
	 * @param actionId may be null
	 * @return all auto-texts that are visible to the current user
	 */
	public List<AutoTextVO> getAutoTexts(@Nullable Integer ticketId, @Nullable Integer stepId, @Nullable Integer actionId) {
		return getAutoTexts(ticketId, stepId, actionId, true);
	}

	/**
	 * Return all auto-texts that were visible to a user.
	 *
	 * @param ticketId may be null
	 * @param stepId may be null
	 * @param actionId may be null
	 * @param filterAutoTextsBasedOnTicketContext true if the auto texts should be filtered based on the ticket context (new, processing, email reply), else false
	 * @return all auto-texts that are visible to the current user
	 */
	private List<AutoTextVO> getAutoTexts(@Nullable Integer ticketId, @Nullable Integer stepId, @Nullable Integer actionId, boolean filterAutoTextsBasedOnTicketContext) {
		UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
		int userID = HDUsersAndGroups.getUserID(currentUserAccount);

		UserGroupManager ugm = UserGroupManager.getInstance();
		Set<UserGroupInfo> groupsForUser = currentUserAccount != null ?  ugm.getGroupsForUser(currentUserAccount.getID()) : new HashSet<>();
		Set<UserGroupInfo> allGroups = new HashSet<>();

		// Each group is expanded to all of its parent groups, so members listed as a parent group
		// also grant access to users of its sub groups.
		groupsForUser.stream().forEach(g -> allGroups.addAll(getGroupsAndParentGroups(g, ugm, allGroups)));

		List<AutoTextVO> all = getAvailableAutoTextsForUser(currentUserAccount != null ? currentUserAccount.getID() : null);
		// An entry is kept only if the current user owns it or may access it through its members.
		// With context filtering on, it must also carry the flag for the context. No ticket needs
		// TYP_VISIBLE_NEW_TICKET, action -7 needs TYP_VISIBLE_EMAIL_ANSWER, and any other case
		// needs TYP_VISIBLE_PROCESSING. For example, typ 0x0A (8|2) shows for new tickets and
		// processing but not for email answers.
		all.removeIf(vo -> {
			if (vo.getUserId() != null && userID == vo.getUserId() || canAccessDueToAllowedMembers(currentUserAccount, allGroups, vo)) {
				if (filterAutoTextsBasedOnTicketContext) {
					int flags = vo.getTyp();
					boolean newTicketVisible = (flags & AutoTextManager.TYP_VISIBLE_NEW_TICKET) > 0;
					boolean processingVisible = (flags & AutoTextManager.TYP_VISIBLE_PROCESSING) > 0;
					// For a single-bit flag this test is equivalent to "> 0".
					boolean emailVisible = ((flags & AutoTextManager.TYP_VISIBLE_EMAIL_ANSWER) == AutoTextManager.TYP_VISIBLE_EMAIL_ANSWER);
					if (ticketId == null) {
						return !newTicketVisible;
					}
					else {
						// -7 is the action for sending an email
						boolean actionSendEmail = actionId != null && actionId == -7;
						if (actionSendEmail) {
							return !emailVisible;
						}
						else {
							return !processingVisible;
						}
					}
				}
				return false;
			}
			return true;
		});

		all = all.stream()
			.map(vo -> {
				String langText = vo.getContentText();
				// The returned entries carry the filled content in place of the stored text.
				String contentWithPlaceholdersFilled = fillPlaceholders(langText, ticketId, stepId);
				AutoTextVO entry = AutoTextVO.of(vo.getId(), vo.getUserId(), vo.getLabel(), vo.getTyp(),
					contentWithPlaceholdersFilled, vo.getShortcut(), vo.getGroupLabel(), vo.getMemberships());
				return entry;
			}).sorted(COMPARE_IGNORE_CASE).collect(Collectors.toList());

		return all;
	}

	/**
	 * Get the user signature.
	 *
	 * @param ticketId the ticket id
	 * @param stepId the step id
	 * @return signature vo with placeholders filled or null
	 */
	@Nullable
	public AutoTextVO getAutoUserSignature(Integer ticketId, Integer stepId) {

		GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();

		List<AutoTextVO> availableAutoTextsForUser = getAvailableAutoTextsForUser(currentUserAccountID);

		List<AutoTextVO>signatures = availableAutoTextsForUser.stream()
				.filter(AutoTextVO::isEmailSignature)
				.collect(Collectors.toList());

		// prefer own signature if it exists.
		int userId = HDUsersAndGroups.getUserID(currentUserAccountID);
		// The user's own signature without members wins over shared ones. Otherwise every visible
		// signature competes.
		List<AutoTextVO> ownSignatures = signatures.stream()
				.filter(at1 -> at1.getUserId() != null && at1.getUserId() == userId && (at1.getMemberships() == null || at1.getMemberships().isEmpty()))
				.collect(Collectors.toList());

		if (!ownSignatures.isEmpty()) {
			signatures = ownSignatures;
		}

		// No signature is returned when the candidates are zero or ambiguous. Two shared
		// signatures and no own one give null.
		if (signatures.size() != 1)
		{
			return null;
		}

		AutoTextVO at = signatures.get(0);
		String content = fillPlaceholders(at.getContentText(), ticketId, stepId);
		// The returned signature carries the current user's id, whoever owns the stored one.
		return AutoTextVO.of(at.getId(), HDUsersAndGroups.getUserID(currentUserAccountID), at.getLabel(), at.getTyp(),
				content, at.getShortcut(), at.getGroupLabel(), at.getMemberships());

	}

	public String fillPlaceholders(String content, @Nullable Integer ticketId, @Nullable Integer stepId) {
		if (StringFunctions.isEmpty(content)) {
			return content;
		}

		// Without a ticket id, every ticket field placeholder resolves to "".
		TicketVO ticket = ticketId == null ? null : TicketManager.getReader().getTicket(ticketId);
		UserAccount supporter = UserManager.getInstance().getCurrentUserAccount();

		// Only exact "{key}" matches of known keys are replaced, and String.replace replaces every
		// occurrence. Text inserted by one key stays in content for the keys that follow, and the
		// key order comes from a HashMap, so it is unspecified.
		for (String placeHolder : getAllPossiblePlaceholders().keySet())
		{
			String fullPlaceholder = TEXTBAUSTEIN_START_TAG + placeHolder + TEXTBAUSTEIN_END_TAG;
			if (content.contains(fullPlaceholder)) {
				String replacer = getCustomPlaceholderValue(placeHolder, ticket, stepId, supporter);
				if (replacer == null) {
					if (placeHolder.startsWith(AutoTextManager.PLACEHOLDER_PREFIX_CURRENTUSER))
					{
						replacer = getCurrentUserFieldValue(supporter, placeHolder);
					}
					else
					{
						TicketFieldDefinition def = findDefinition(placeHolder);
						if (def != null) {
							replacer = getTicketFieldValue(ticket, def);
						}
						else {
							// A key with neither a custom value nor a field definition stays
							// visible as "?key?".
							replacer = "?" + placeHolder + "?";
						}
					}
				}
				content = content.replace(fullPlaceholder, replacer);
			}
		}
		return content;
	}


	/**
	 * Returns the display value of the user field with the given placeholder defined by the user plugin manager.
	 *
	 * @param supporter     the user whose field is to be read
	 * @param placeHolder   the placeholder in the form {@link #PLACEHOLDER_PREFIX_CURRENTUSER}&lt;Fieldname&gt;
	 * @return              the display text of the field or the placeholder enclosed in question marks if no field definition was found
	 */
	private String getCurrentUserFieldValue(UserAccount supporter, String placeHolder)
	{
		if (placeHolder.equals(AutoTextManager.PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME)) {
			return supporter.getDisplayName();
		}
		// A currentuser.* key is resolved through the matching ticketowner.* definition, e.g.
		// "currentuser.x" is looked up as "ticketowner.x". It is evaluated against a ticket whose
		// only data is the supporter as owner.
		String placeHolderWithOwnerPrefix = placeHolder.replace(AutoTextManager.PLACEHOLDER_PREFIX_CURRENTUSER, AutoTextManager.PLACEHOLDER_PREFIX_OWNER);
		TicketFieldDefinition def = findDefinition(placeHolderWithOwnerPrefix);
		if (def == null)
		{
			return "?" + placeHolder + "?";
		}
		MutableTicketAttributes attributes = new MutableTicketAttributes();
		MutableTicketData data = new MutableTicketData();
		data.put(Tickets.FIELD_OWNER_GUID, supporter.getID());
		TicketVOSingle dummy = TicketVOSingle.create(141, attributes, data);
		return nullToEmpty(def.getDisplayValue(dummy));
	}

	/**
	 * Return an empty String if the given String is null
	 *
	 * @param displayValue a String
	 * @return an empty String if given value is null, otherwise the value itself
	 */
	private String nullToEmpty(String displayValue) {
		if (displayValue==null) {
			return "";
		}
		return displayValue;
	}

	/**
	 * Get a TicketFieldDefinition for a placeholder.
	 *
	 * @param placeHolder placeholder to find a TicketFieldDefinition for
	 * @return found {@link TicketFieldDefinition} or null otherwise
	 */
	private TicketFieldDefinition findDefinition(String placeHolder) {
		List<TicketFieldDefinition> list = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
		for (TicketFieldDefinition ticketFieldDefinition : list) {
			// The first definition with this key that supports text is used.
			if (ticketFieldDefinition.getKey().equals(placeHolder) && ticketFieldDefinition.supportsText()) {
				return ticketFieldDefinition;
			}
		}
		return null;
	}

	/**
	 * Return the display text value for a {@link TicketFieldDefinition}.
	 *
	 * @param ticket ticket to get the value for
	 * @param def definition to get value display text for
	 * @return a displayable value for the given ticket field
	 */
	private String getTicketFieldValue(@Nullable TicketVO ticket, TicketFieldDefinition def) {
		if (ticket == null) {
			return "";
		}
		return nullToEmpty(def.getDisplayValue(ticket));
	}

	/**
	 * Return a custom value for a placeHolder. Returns null if this placeHolder is not handled by this method.
	 *
	 * @param placeHolder the fieldName to get the value for
	 * @param ticket a ticket to use for finding the value
	 * @param stepId may be null if it is no step based text
	 * @param currentUser the current user
	 * @return the value as a string or null if fieldName is not handled by this method
	 */
	private String getCustomPlaceholderValue(String placeHolder, @Nullable TicketVO ticket, @Nullable Integer stepId, UserAccount currentUser) {
		Locale locale = ClientLocale.getThreadLocale();

		// The step placeholder is matched ignoring case. It yields "" when there is no step id or
		// the step has no text; otherwise it yields a quoted reply header followed by the step
		// text.
		if (PLACEHOLDER_CUSTOM_REASTEPDATA.equalsIgnoreCase(placeHolder)) {
			String replacer = "";
			if (stepId != null)
			{
				ReaStepTextVO reaStepText = TicketManager.getReader().getReaStepText(stepId);
				ReaStepVO reaStep = TicketManager.getReader().getReaStep(stepId);

				if (reaStepText != null) {
					String text = reaStepText.getText();
					DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
					String date = dateFormat.format(new Date(reaStep.getStartDate()));
					// HTML step text is inlined and wrapped in a div with a left border. Plain
					// text is quoted line by line and then converted to HTML.
					if (reaStepText.hasHtmlContent()) {
						text = getInlinedHtml(text);
						// The sender's name and address are HTML-encoded, and the angle brackets
						// around the address are written as entities so they show as text.
						replacer += Tickets.MSG.getMsg("autotext.emailheader", date, (reaStep.getDisplayName() != null ? encodeHtml(reaStep.getDisplayName()) + "&nbsp;" : "") + "&lt;" + encodeHtml(reaStep.getEmailSenderAddress()) + "&gt;");
						replacer += "<br>";
						replacer += "<div style=\"border-top-style:none;border-right-style:none;border-bottom-style:none;border-left-style:solid;border-left-color:blue;border-left-width:1.5pt;padding-top:0cm;padding-right:0cm;padding-bottom:0cm;padding-left:4pt;color:rgb(0,0,0);\">";
						replacer += text;
						replacer += "</div>";
					} else {
						replacer += Tickets.MSG.getMsg("autotext.emailheader", date, (reaStep.getDisplayName() != null ? encodeHtml(reaStep.getDisplayName()) + "&nbsp;" : "") + "&#60;" + encodeHtml(reaStep.getEmailSenderAddress()) + "&#62;");
						replacer += "<br>";
						String result = "";
						// The tokenizer returns each "\n" as its own token, so only text lines get
						// the "> " prefix. For example, "a\n\nb" becomes "> a\n\n> b", and empty
						// lines stay unprefixed.
						StringTokenizer t = new StringTokenizer(text, "\n", true);
						while(t.hasMoreTokens()){
							String nextToken = t.nextToken();
							if("\n".equals(nextToken)){
								result += nextToken;
							} else {
								result += "> " + nextToken;
							}
						}
						replacer += HtmlConverter.text2html(result, null);
					}
				}
			}
			return replacer;
		}
		if (PLACEHOLDER_CUSTOM_TICKETID_STRING.equals(placeHolder)) {
			if (ticket == null) {
				return "";
			}
			return Tickets.getTicketIDForEmailSubject(ticket.getID());
		}
		// Only the two exact email keys, matched ignoring case, are handled here. Any other key
		// ending in "email" returns null and falls through to the field definitions.
		if (placeHolder.endsWith(PLACEHOLDER_CUSTOM_USER_EMAIL)) {
			if (placeHolder.equalsIgnoreCase(PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL)) {
				return currentUser.getValue(UsersAndGroups.FIELD_EMAIL);
			}
			if (placeHolder.equalsIgnoreCase(PLACEHOLDER_PREFIX_OWNER + PLACEHOLDER_CUSTOM_USER_EMAIL)) {
				if (ticket == null) {
					return "";
				}
				GUID ownerID = ticket.getOwnerID();
				if (ownerID == null) {
					return "";
				}
				UserAccount userAccount = UserManager.getInstance().getUserAccount(ownerID);
				if (userAccount == null) {
					// A ticket owner with no user account gets this fixed text instead of an empty
					// value.
					return "Unknown user";
				}
				return userAccount.getValue(UsersAndGroups.FIELD_EMAIL);
			}
		} else if (placeHolder.startsWith(PLACEHOLDER_PREFIX_DATETIME)) {
			// SHORT and MEDIUM styles use the client locale. The date is taken in the client time
			// zone, or the default one when none is set.
			if (placeHolder.endsWith(PLACEHOLDER_DATETIME_DATESHORT)) {
				return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(getDate(ClientTimezone.getTimeZone())); 
			}
			if (placeHolder.endsWith(PLACEHOLDER_DATETIME_TIMESHORT)) {
				return DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(getDate(ClientTimezone.getTimeZone())); 
			}
			if (placeHolder.endsWith(PLACEHOLDER_DATETIME_DATE)) {
				return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(getDate(ClientTimezone.getTimeZone()));
			}
			if (placeHolder.endsWith(PLACEHOLDER_DATETIME_TIME)) {
				return DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(getDate(ClientTimezone.getTimeZone()));
			}
		}
		return null;
	}

	/**
	 * Encodes the given text for output as HTML text content.
	 *
	 * @param value the text, may be null
	 * @return the HTML encoded text
	 */
	private static String encodeHtml(String value) {
		// String.valueOf turns null into the text "null", so a null value is encoded as "null".
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the current instant. A null time zone falls back to the default calendar.
	 */
	Date getDate(TimeZone timezone) {
		Calendar instance = null;
		if (timezone == null) {
			instance = Calendar.getInstance();
		} else {
			instance = Calendar.getInstance(timezone);
		}
		return instance.getTime();
	}

	/**
	 * Get the instance of the manager.
	 * @return the instance or null
	 */
	@Deprecated
	public static AutoTextManager getInstance()
	{
		return ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class);
	}

	/**
	 * Adds the group and, recursively, every ancestor into the shared set, and returns that same
	 * set.
	 */
	private Set<UserGroupInfo> getGroupsAndParentGroups(UserGroupInfo group, UserGroupManager manager, Set<UserGroupInfo> allGroups) {
		allGroups.add(group);
		if (group.getParentID() != null) {
			UserGroupInfo parent = manager.getGroup(group.getParentID());
			if (parent != null) {
				allGroups.add(parent);
				allGroups.addAll(getGroupsAndParentGroups(parent, manager, allGroups));
			}
		}
		return allGroups;
	}

	/**
	 * Get all AutoTexts available for a user.
	 *
	 * All AutoTexts for a which the user has access due user ownership, user membership or group membership is returned
	 * both without any additional filters for type. Additional filter can be applied in {@link #getAutoTexts}.
	 *
	 * @param userId the id of the user
	 *
	 * @return list of available auto texts for the user
	 */
	public List<AutoTextVO> getAvailableAutoTextsForUser(GUID userId) {
		// Access is given by a matching member entry, or by ownership without members. Texts found
		// both ways appear once because of distinct.
		List<AutoTextVO> allAutoTexts = getAll(true);
		int userID = HDUsersAndGroups.getUserID(userId);
		UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
		UserGroupManager ugm = UserGroupManager.getInstance();
		Set<UserGroupInfo> groupsForUser = userAccount != null ? ugm.getGroupsForUser(userAccount.getID()) : new HashSet<>();

		Set<UserGroupInfo> allGroups = new HashSet<>();

		groupsForUser.stream().forEach(g -> allGroups.addAll(getGroupsAndParentGroups(g, ugm, allGroups)));

		List<AutoTextVO> availableAutoTextsDueMembership = allAutoTexts.stream()
				.filter(at -> userAccount != null && canAccessDueToAllowedMembers(userAccount, allGroups, at))
				.collect(Collectors.toList());

		// Owned texts count here only when they have no members. An owned text with members is
		// visible only if the member list matches the user.
		List<AutoTextVO> availableAutoTextsDueOwnership = allAutoTexts.stream()
				.filter(at -> at.getUserId() != null && at.getUserId() == userID &&
						( at.getMemberships() == null || at.getMemberships().isEmpty() ))
				.collect(Collectors.toList());

		return Stream.concat(availableAutoTextsDueMembership.stream(), availableAutoTextsDueOwnership.stream())
				.distinct()
				.collect(Collectors.toList());
	}

	/**
	 * Get the automatic texts according to user ownership and visibility filter.
	 *
	 * @param userId the id of the user
	 * @param filter filter for returning the entries
	 * @return the auto texts filtered
	 */
	public List<AutoTextVO> getConfigurableAutoTextsForUser(GUID userId, Enum<VisibilityFilter> filter) {
		int userID = HDUsersAndGroups.getUserID(userId);
		UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
		UserGroupManager ugm = UserGroupManager.getInstance();
		List<AutoTextVO> allAutoTexts = getAll(true);
		Set<UserGroupInfo> groupsForUser = ugm.getGroupsForUser(userAccount.getID());
		if (VisibilityFilter.IS_ADMIN.equals(filter)) {
			// Only the user's direct groups are checked for the admin group; parent groups are not
			// expanded at this point.
			boolean isAdminGroup = groupsForUser.contains(UserGroupManager.getInstance().getGroup(UsersAndGroups.GROUPID_ADMIN));
			if (userAccount.getAccountType().equals(UserAccountType.Administrator) || isAdminGroup) {
				return allAutoTexts;
			} else {
				return new ArrayList<>();
			}
		}

		// Unlike getAvailableAutoTextsForUser, ownership here ignores memberships, so IS_OWNER
		// returns every text whose user id is this user.
		List<AutoTextVO> availableAutoTextsDueOwnership = allAutoTexts.stream()
				.filter(at -> at.getUserId() != null && at.getUserId() == userID)
				.collect(Collectors.toList());

		if (VisibilityFilter.IS_OWNER.equals(filter)) {
			return availableAutoTextsDueOwnership;
		}

		Set<UserGroupInfo> allGroups = new HashSet<>();
		groupsForUser.stream().forEach(g -> allGroups.addAll(getGroupsAndParentGroups(g, ugm, allGroups)));

		List<AutoTextVO> availableAutoTextsDueMembership = allAutoTexts.stream()
				.filter(at -> canAccessDueToAllowedMembers(userAccount, allGroups, at))
				.collect(Collectors.toList());

		// Any filter value other than the three handled ones yields an empty list.
		if (VisibilityFilter.HAS_PERMISSION.equals(filter)) {
			return Stream.concat(availableAutoTextsDueMembership.stream(), availableAutoTextsDueOwnership.stream())
					.distinct()
					.collect(Collectors.toList());
		}

		return new ArrayList<>();
	}

	/**
	 * A user member matches by account GUID, and a group member matches any group in the given
	 * set. Null or empty memberships never grant access.
	 */
	private boolean canAccessDueToAllowedMembers(UserAccount userAccount, Set<UserGroupInfo> groupsForUser, AutoTextVO vo) {
		List<AutoTextMember> memberships = vo.getMemberships();
		if (memberships != null && memberships.size() > 0) {
			for (AutoTextMember member : memberships) {
				if (member.getType().equals(Type.user)) {
					if (userAccount.getID().equals(member.getId())) {
						return true;
					}
				} else if (member.getType().equals(Type.group)) {
					if (groupsForUser.stream().map(UserGroupInfo::getID).anyMatch(guid -> guid.equals(member.getId()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The all group labels of AutoTextsVO.
	 *
	 * @return list of trimmed group labels. An empty label is sorted to the end
	 */
	public List<String> getAutoTextGroups() {
		// Labels are trimmed before distinct, so " a" and "a" count as one group. The empty label
		// sorts last.
		return getAll(true).stream()
				.map(AutoTextVO::getGroupLabel)
				.filter(Objects::nonNull)
				.map(g -> g.trim())
				.distinct()
				.sorted((a, b) -> {
					if(a.isEmpty()) {
						if(b.isEmpty()) {
							return 0;
						}
						return 1;
					}
					if(b.isEmpty()) {
						return -1;
					}
					return a.compareToIgnoreCase(b);
				}).collect(Collectors.toList());
	}

	@Override
	public URL getIcon(int id, int size) {
		return null;
	}

	/**
	 * Get a human readable Map of possible placeholders. Key is the placeholder, Value is description.
	 *
	 * @return map of all possible placeholders
	 */
	public Map<String, String> getAllPossiblePlaceholders() {
		// Owner field definitions are also offered as currentuser.* keys. The fixed entries are
		// put last and replace any definition with the same key.
		HashMap<String, String> result = new HashMap<>();
		DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class).forEach(f -> {
			if (f.supportsText()) {
				result.put(f.getKey(), f.getDisplayName());
				if (f instanceof AbstractTicketFieldDefinitionForTicketOwner)
				{
					String key = f.getKey().replace(PLACEHOLDER_PREFIX_OWNER, PLACEHOLDER_PREFIX_CURRENTUSER);
					result.put(key, f.getDisplayName());
				}
			}
		});
		result.put(PLACEHOLDER_CUSTOM_REASTEPDATA, Tickets.MSG.getMsg("autotext.placeholder.reastep"));
		result.put(PLACEHOLDER_CUSTOM_TICKETID_STRING, Tickets.MSG.getMsg("autotext.placeholder.ticketIdString"));
		result.put(PLACEHOLDER_CUSTOM_CURRENTUSER_DISPLAYNAME, Tickets.MSG.getMsg("autotext.placeholder.currentuser.displayname"));
		result.put(PLACEHOLDER_PREFIX_CURRENTUSER + PLACEHOLDER_CUSTOM_USER_EMAIL, Tickets.MSG.getMsg("autotext.placeholder.email"));
		result.put(PLACEHOLDER_PREFIX_OWNER + PLACEHOLDER_CUSTOM_USER_EMAIL, Tickets.MSG.getMsg("autotext.placeholder.email"));
		result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_DATE, Tickets.MSG.getMsg("autotext.placeholder.date"));
		result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_DATESHORT, Tickets.MSG.getMsg("autotext.placeholder.dateshort"));
		result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_TIME, Tickets.MSG.getMsg("autotext.placeholder.time"));
		result.put(PLACEHOLDER_PREFIX_DATETIME + PLACEHOLDER_DATETIME_TIMESHORT, Tickets.MSG.getMsg("autotext.placeholder.timeshort"));
		return result;
	}

	/**
	 * Handle conversion of "memberships"
	 */
	@Override
	protected void updateModelValueFromResultSet(AutoTextVO vo, ResultSet rs, int columnIndex, Field field) throws IllegalAccessException, SQLException
	{
		// Members are stored as UTF-8 JSON bytes. A null or empty column leaves memberships null.
		if (!field.getName().equalsIgnoreCase("memberships"))
		{
			super.updateModelValueFromResultSet(vo, rs, columnIndex, field);
			return;
		}
		ArrayList<AutoTextMember> fromJson = null;
		try (InputStream binaryStream = rs.getBinaryStream(columnIndex))
		{
			if (binaryStream != null)
			{
				String readBytes = IOFunctions.readString(binaryStream, StandardCharsets.UTF_8);
				if (!StringFunctions.isEmpty(readBytes))
				{
					fromJson = (ArrayList)new Json().fromJson(readBytes, ArrayList.class, new java.lang.reflect.Type[] { AutoTextMember.class });
				}
			}
		}
		catch (IOException e)
		{
			throw new SQLException(e);
		}
		vo.setMemberships(fromJson);
	}

	/**
	 * Handle conversion of "memberships"
	 */
	@Override
	protected void updateResultSetValueFromModelValue(AutoTextVO vo, Field field, ResultSet rs, int columnIndex) throws IllegalAccessException, SQLException
	{
		if (!field.getName().equalsIgnoreCase("memberships"))
		{
			super.updateResultSetValueFromModelValue(vo, field, rs, columnIndex);
			return;
		}
		List<AutoTextMember> memberships = vo.getMemberships();
		String json = new Json().toJson(memberships);
		rs.updateObject(columnIndex, json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Return all all auto texts with flags if they are visible to the given user.
	 *
	 * @param userId id of the user to get the auto texts for
	 * @return map with text names as keys and a flag whether the text has memberships or is owned by the user
	 */
	public HashMap<String, Boolean> getAllAutoTextNames(int userId) {
		HashMap<String, Boolean> names = new HashMap<>();
		List<AutoTextVO> list = getAll(true);
		for (AutoTextVO autoTextVO : list) {
			// Labels are keys, so a duplicate label keeps only the flag of the last text read.
			names.put(autoTextVO.getLabel(), (autoTextVO.getMemberships() != null && !autoTextVO.getMemberships().isEmpty()) || (autoTextVO.getUserId() != null && autoTextVO.getUserId() == userId));
		}
		return names;
	}

	private String getInlinedHtml(String htmlText) {
		InetHtmlDocument doc = new InetHtmlDocument();
		doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		// The style is injected only when the text contains a literal "<head>", so that
		// p.hddefault paragraphs are written without margins.
		htmlText = htmlText.replace("<head>", "<head><style>p.hddefault { margin-top:0px; margin-bottom:0px; }</style>");
		try
		{
			// A parse error is logged and the partly parsed document is still written.
			doc.parse(new StringReader(htmlText), 0);
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());

		StringWriter out = new StringWriter();
		Element element = ElementUtils.getBodyElement(doc);
		InetHtmlWriter writer = new InetHtmlWriter(out, element);

		// Only the body element is written, with styles inlined and empty blocks filled with
		// "<br>".
		writer.setInlineMode(true);
		writer.setAllowStyleSpan(false);
		writer.setEmptyBlockFiller("<br>");
		writer.setWriteSelectedElementOnly(true);

		try
		{
			writer.write();
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
		String textContent = out.toString();

		// make relative attachment links absolute
		String rootURL = SessionStore.getRootURL();
		if (rootURL != null)
		{
			if (textContent.indexOf("src=\"Attachment") != -1)
			{
				textContent = textContent.replace("src=\"Attachment", "src=\"" + rootURL + "Attachment");
			}
			if (textContent.indexOf("href=\"Attachment") != -1)
			{
				textContent = textContent.replace("href=\"Attachment", "href=\"" + rootURL + "Attachment");
			}
		}
		return textContent;
	}

	/**
	 * Delete the ownership of the auto texts from the user.
	 *
	 * @param userAccount the user to remove the auto text references
	 */
	public void cleanUpAutoTextsOfUser(@Nonnull UserAccount userAccount) {
		// Owned texts keep their content and members but lose their owner. A failed update is
		// logged and the remaining texts are still processed.
		List<AutoTextVO> allAutoTextsForUser = getConfigurableAutoTextsForUser(userAccount.getID(), VisibilityFilter.IS_OWNER);
		allAutoTextsForUser.forEach(at -> {
			try {
				update(AutoTextVO.of(at.getId(), null, at.getLabel(), at.getTyp(), at.getContentText(), at.getShortcut(), at.getGroupLabel(), at.getMemberships()));
			} catch (SQLException e) {
				HDLogger.error(e);
			}

		});
	}

}
