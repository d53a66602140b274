package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The owner of the ticket as an {@link TicketField}
 */
public class TicketFieldOwnerGuid extends TicketField<GUID> {

  /**
   * The key of the field
   */
  public static final String KEY = "ownerid";

  /**
   * Creates a new instance of this field
   */
  public TicketFieldOwnerGuid() {
    // A default of null means the ticket has no owner.
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.ID, true, GuidTokenizer.INSTANCE, 100,
                         () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY), false);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID copyValue(GUID value) {
    // No copy is made; the old and new value share the same GUID instance.
    return value;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave ) {
    return slave;
  }

  @Override
  public String valueToString( GUID fieldValue ) {
    // Yields null when no user account exists for the GUID, so callers get no display name instead
    // of an error.
    UserAccount userAccount = UserManager.getInstance().getUserAccount(fieldValue);
    if (userAccount == null) {
      return null;
    }
    return userAccount.getDisplayName();
  }

  /**
   * Returns the id that is used in the REA step table if this attribute is changed
   *
   * @return the id that is used in the REA step table if this attribute is changed
   */
  @Override
  public int getFieldChangeReaStepActionId() {
    return -10;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel() {
    // The label comes from the same static display name as the search tag, keyed by "ownerid".
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(getKey());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateIsValidValue(GUID value) {
    super.validateIsValidValue(value);
    // Null means no owner and is accepted; only a non-null GUID must belong to an existing user
    // account.
    if (value != null) {
      UserAccount account = UserManager.getInstance().getUserAccount(value);

      BasicFieldValidation.throwIfFieldValueDoesNotExist(account, value, getLabel());
    }
  }

}
