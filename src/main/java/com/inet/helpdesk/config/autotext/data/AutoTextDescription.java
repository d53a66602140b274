package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The header data of an auto text in the edit mask: sent to the client to edit it and back to save it.
 */
@JsonData
public class AutoTextDescription
{
    private Integer                   id;

    private String                    label;

    private String                    group;

    private int                       flags;

    private String                    shortcut;

    private Integer                   ownerId;

    private String                    ownerDisplayName;

    private int                       userId;

    private AutoTextGroupsDescription autoTextGroups;

    private String                    htmlContent;

    /**
     * @param id the id of the auto text, null for a new one
     */
    public AutoTextDescription( Integer id )
    {
        this.id = id;
    }

    /**
     * @return the id of the auto text, null for a new one
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @param label the name
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * @return the group, may be null or empty for none
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * @param group the group
     */
    public void setGroup( String group )
    {
        this.group = group;
    }

    /**
     * @return the type flags (see the TYP_* constants of the AutoTextManager)
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * @param flags the type flags
     */
    public void setFlags( int flags )
    {
        this.flags = flags;
    }

    /**
     * @return the shortcut, may be null
     */
    public String getShortcut()
    {
        return shortcut;
    }

    /**
     * @param shortcut the shortcut
     */
    public void setShortcut( String shortcut )
    {
        this.shortcut = shortcut;
    }

    /**
     * @return the user id of the owner, null for none
     */
    public Integer getOwnerId()
    {
        return ownerId;
    }

    /**
     * @param ownerId the user id of the owner
     */
    public void setOwnerId( Integer ownerId )
    {
        this.ownerId = ownerId;
    }

    /**
     * @param ownerDisplayName the name of the owner, "" for none
     */
    public void setOwnerDisplayName( String ownerDisplayName )
    {
        this.ownerDisplayName = ownerDisplayName;
    }

    /**
     * @param userId the user id of the current user
     */
    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    /**
     * @return the users and groups the auto text is shared with, null for none
     */
    public AutoTextGroupsDescription getAutoTextGroups()
    {
        return autoTextGroups;
    }

    /**
     * @param autoTextGroups the users and groups the auto text is shared with
     */
    public void setAutoTextGroups( AutoTextGroupsDescription autoTextGroups )
    {
        this.autoTextGroups = autoTextGroups;
    }

    /**
     * @param htmlContent the HTML content for the editor
     */
    public void setHtmlContent( String htmlContent )
    {
        this.htmlContent = htmlContent;
    }
}
