package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.List;
import java.util.Objects;

/**
 * vo for auto text entries.
 */
public class AutoTextVO extends FieldVO
{


  private Integer UserID;

  private String Label;

  private int Typ;

  private String ContentText;

  private String Shortcut;

  private List<AutoTextMember> Memberships;

  private String GroupLabel;

  private AutoTextVO() {
  }

  /**
   * @param id
   */
  private AutoTextVO( int id) {
    super( id);
  }

  /**
   * Creates a new auto text.
   * @param id
   * @param userId
   * @param label
   * @param typ
   * @param contentText
   * @param shortcut
   * @param groupLabel group label for tree display.
   * @param memberships the memberships
   * @return the new auto text
   */
  public static AutoTextVO of(int id, Integer userId, String label, int typ, String contentText, String shortcut,
                              String groupLabel, List<AutoTextMember> memberships) {
    AutoTextVO vo = new AutoTextVO( id);
    vo.Typ = typ;
    // A null content is stored as "", so getContentText never returns null for instances built
    // here.
    vo.ContentText = contentText == null ? "" : contentText;
    vo.Shortcut = shortcut;
    // The group label is trimmed once here and again in the getter. A null group label becomes "",
    // so it never groups under a null key.
    vo.GroupLabel = groupLabel == null ? "" : groupLabel.trim();
    vo.UserID = userId;
    vo.Memberships = memberships;
    vo.Label = label;

    return vo;
  }

  /**
   * return associated user or null fo global (if system)
   * @return the user id
   */
  public Integer getUserId() {
    return UserID;
  }

  /**
   * type flags of the auto text, e.g. 8=external use (ticket creation) 16=only email signature
   * @return the typ
   */
  public int getTyp() {
    return Typ;
  }


  /**
   * content of the text
   * @return the contentText never null
   */
  public String getContentText() {
    return ContentText == null ? "" : ContentText;
  }

  /**
   * text/label of the auto text. This can be in tree to show as parent node.
   * @return the label
   */
  public String getLabel() {
    return Label;
  }


  /**
   * label to be groupe this/child labels together.
   * @return the label never null
   */
  public String getGroupLabel() {
    return GroupLabel == null ? "" : GroupLabel.trim();
  }

  /**
   * shortcut optional
   * @return the shortcut
   */
  public String getShortcut() {
    return Shortcut;
  }

  /**
   * flag only for email signature
   * @return true if used a email signature
   */
  public boolean isEmailSignature() {
    // Typ is a bit set. For Typ = 24 (8 | 16), both isEmailSignature and isTicketCreation are
    // true. For Typ = 16, only this one is true.
    return(Typ & 16) == 16;
  }

  /**
   * flag for external use eg. ticket creation
   * @return true if used for ticket creation
   */
  public boolean isTicketCreation() {
    return(Typ & 8) == 8;
  }


  @Override
  public String getDisplayValue() {
    return Label;
  }

  /**
   * get the memberships.
   *
   * @return the memberships
   */
  public List<AutoTextMember> getMemberships() {
    return Memberships;
  }

  /**
   * set the memberships.
   *
   * @param memberships the memberships
   */
  public void setMemberships(List<AutoTextMember> memberships) {
    Memberships = memberships;
  }

  @Override
  public boolean equals(Object obj) {
    // The cast below assumes super.equals has already returned false for null and for objects of
    // another class.
    if( !super.equals(obj)) {
      return false;
    }
    AutoTextVO other = (AutoTextVO)obj;

    if( !Objects.equals( UserID, other.UserID)) {
      return false;
    }

    if( !Objects.equals( Label, other.Label)) {
      return false;
    }

    if( Typ != other.Typ) {
      return false;
    }

    if( !Objects.equals( ContentText, other.ContentText)) {
      return false;
    }

    if( !Objects.equals( Shortcut, other.Shortcut)) {
      return false;
    }

    // GroupLabel is compared too, so two entries that differ only in group label are not equal.
    if( !Objects.equals( GroupLabel, other.GroupLabel)) {
      return false;
    }

    if( !Objects.equals( Memberships, other.Memberships)) {
      return false;
    }

    return true;
  }



}
