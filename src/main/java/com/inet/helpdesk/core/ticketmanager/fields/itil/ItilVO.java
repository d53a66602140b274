package com.inet.helpdesk.core.ticketmanager.fields.itil;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * ITIL class
 */
@JsonData
public class ItilVO extends FieldVO implements Deletable {


    /**
     * Field names match the column names; the read/write overrides match on these names.
     */
    private String ItilBezeichnung;
    private String ItiImage;
    private boolean geloescht;
    private boolean intern;
    private boolean masterTyp;
    private int protectedContent;
    private String Info;
    private int MsgTyp;
    private String MsgEmail;
    private Map<Type, Set<GUID>> RestrictedTo; //null is used for all groups is access

    @SuppressWarnings( "unused" ) // JSON deserializer
    private ItilVO() {
        super();
    }

    /**
     * Full contructor
     *
     * @param id        The ID ( primary key )
     * @param name      Name of Itil type
     * @param image     path to the image for the ticket type
     * @param deleted   true if deleted
     * @param intern    true if internal
     * @param masterTyp true if master type
     * @param protectedContent protected content flags
     * @param info      description of the type
     * @param MsgTyp    message type
     * @param MsgEmail  message email
     * @param restrictedTo groups/users which can use this type, or null for all users
     */
    public ItilVO( int id, String name, String image, boolean deleted,
                   boolean intern, boolean masterTyp,
                   int protectedContent, String info, int MsgTyp, String MsgEmail, Map<Type, Set<GUID>> restrictedTo ) {
        super( id );
        this.ItilBezeichnung = name;
        this.ItiImage = image;
        this.geloescht = deleted;
        this.intern = intern;
        this.masterTyp = masterTyp;
        this.protectedContent = protectedContent;
        this.Info = info;
        this.MsgTyp = MsgTyp;
        this.MsgEmail = MsgEmail;

        // A null restriction is replaced by the all-users group, so getRestrictedTo() never has to
        // handle null for objects built here.
        if( restrictedTo == null ) {
            this.RestrictedTo = new HashMap<>(){
                {
                    // Same default as ItilManager applies when the stored column is empty.
                    put( Type.group, new HashSet<>( Arrays.asList( UsersAndGroups.GROUPID_ALLUSERS ) ) );
                }
            };
        } else {
            this.RestrictedTo = restrictedTo;
        }
    }

    /**
     * minimum constructor which just sets ID and name and leaves all other values empty
     *
     * @param id   The ID ( primary key )
     * @param name Name of Itil type
     */
    public ItilVO( int id, String name ) {
        // Null restriction here means the type is usable by all users.
        this( id, name, null,false, false, false, 0, null, 0, null, null );
    }

    /**
     * The value to identify the category same as getLabel.
     * @return label value.
     */
    @Override
    public String getDisplayValue() {
        return ItilBezeichnung;
    }

    /**
     * Return name of the image.
     * @return name of the image.
     */
    public String getImageName() {
        return ItiImage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * @return true if internal
     */
    public boolean isInternal() {

        return intern;
    }

    /**
     * @return true if master typ
     */
    public boolean isMasterType() {

        return masterTyp;
    }

    /**
     * @return protected content
     */
    public int getProtectedContent() {

        return protectedContent;
    }

    /**
     * @return info
     */
    public String getInfo() {

        return Info;
    }

    /**
     * @return messagetype
     */
    public int getMessageType() {

        return MsgTyp;
    }

    /**
     * @return message email
     */
    public String getMessageEmail() {

        return MsgEmail;
    }

    /**
     * @return true when suborders should be closed
     * @see ItilVO#isMasterType()
     */
    public boolean isCloseSubOrders() {
        // bit 2 of the protected content marks closing of suborders
        return isMasterType() && ( protectedContent & 2 ) != 0;
    }

    /**
     * restrict this ITIL type to groups/users
     * @param restrictedTo list of GUID
     */
    public void setRestrictedTo( @Nonnull Map<Type, Set<GUID>> restrictedTo ) {
        this.RestrictedTo = restrictedTo;
    }

    /**
     * get groups/users which can use this ITIL type
     * @return list of GUID
     */
    @Nonnull
    public Map<Type, Set<GUID>> getRestrictedTo() {
        // Objects made by the JSON deserializer can arrive with a null map. This fills in the
        // all-users default on first access.
        if( RestrictedTo == null ) {
            RestrictedTo = new HashMap<>(){
                {
                    put( Type.group, new HashSet<>( Arrays.asList( UsersAndGroups.GROUPID_ALLUSERS ) ) );
                }
            };
        }
        return RestrictedTo;
    }

    /**
     * Equality covers every persisted field, including the restriction map, so a changed
     * restriction makes two VOs unequal.
     */
    @Override
    public boolean equals( Object obj ) {
        if( !( obj instanceof ItilVO ) ) {
            return false;
        }
        ItilVO other = (ItilVO) obj;
        return this.getId() == other.getId() &&
                this.protectedContent == other.protectedContent &&
                this.masterTyp == other.masterTyp &&
                this.geloescht == other.geloescht &&
                this.intern == other.intern &&
                this.MsgTyp == other.MsgTyp &&
                Objects.equals( this.ItilBezeichnung, other.ItilBezeichnung ) &&
                Objects.equals( this.ItiImage, other.ItiImage ) &&
                Objects.equals( this.Info, other.Info ) &&
                Objects.equals( this.MsgEmail, other.MsgEmail ) &&
                Objects.equals( this.RestrictedTo, other.RestrictedTo );
    }

    /**
     * Booleans contribute 1231/1237, the values Boolean.hashCode uses. The restriction map is read
     * directly here, not through getRestrictedTo().
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ( Info == null ? 0 : Info.hashCode() );
        result = prime * result + ( ItiImage == null ? 0 : ItiImage.hashCode() );
        result = prime * result + ( ItilBezeichnung == null ? 0 : ItilBezeichnung.hashCode() );
        result = prime * result + ( MsgEmail == null ? 0 : MsgEmail.hashCode() );
        result = prime * result + MsgTyp;
        result = prime * result + ( geloescht ? 1231 : 1237 );
        result = prime * result + ( intern ? 1231 : 1237 );
        result = prime * result + ( masterTyp ? 1231 : 1237 );
        result = prime * result + protectedContent;
        result = prime * result + ( this.RestrictedTo == null ? 0 : this.RestrictedTo.hashCode() );
        return result;
    }
}
