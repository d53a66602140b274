/*
 * Provides one shared manager for status fields, bound to the table name passed to the generic
 * base, and maps a status id and size to an icon URL through that status's image name.
 */
package com.inet.helpdesk.core.ticketmanager.fields.status;

import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;

import java.net.URL;

public class StatusManager extends GenericFieldsManager<StatusVO> {

  /** singleton instance. */
  public static class ValueHolder {

    private static StatusManager manager = new StatusManager();

  }

  private StatusManager() {
    super(StatusVO.class, "tblStatus");
  }

  /**
   * Returns the singleton of the StatusManager.
   *
   * @return StatusManager
   */
  public static StatusManager getInstance() {
    return ValueHolder.manager;
  }



  @Override
  public URL getIcon(int id, int size) {
    StatusVO status = get(id);
    // An unknown id gives a null icon instead of an error.
    if(status == null) {
      return null;
    }
    return resolveImageURL(status.getImageName(), size);
  }

}
