package com.inet.helpdesk.plugins.attachments.shared;

/**
 * What an attachment belongs to. The id is stored with the attachment, the sub context is the part
 * of the RESTful path after "Attachments/".
 */
public enum AttachmentOwnerType {

    /** an attachment of a ticket step: the owner is the ticket, the step the step */
    TicketAttachment( 1, "ticket" ),

    /** an attachment of an auto text: the owner is the auto text, the step is -1 */
    AutoTextAttachment( 2, "autotext" );

    private final int    id;

    private final String subContext;

    private AttachmentOwnerType( int id, String subContext ) {
        this.id = id;
        this.subContext = subContext;
    }

    /**
     * @return the id that is stored with the attachment
     */
    public int getId() {
        return id;
    }

    /**
     * @return the part of the RESTful path that names this type
     */
    public String getAttachmentSubContext() {
        return subContext;
    }

    /**
     * @param id a stored id
     * @return the type with this id
     * @throws IllegalArgumentException if no type has this id
     */
    public static AttachmentOwnerType getTypeForId( int id ) {
        for( AttachmentOwnerType type : values() ) {
            if( type.id == id ) {
                return type;
            }
        }
        throw new IllegalArgumentException( "Unknown attachment owner type: " + id );
    }

    /**
     * @param subContext a part of a RESTful path
     * @return the type with this sub context
     * @throws IllegalArgumentException if no type has it
     */
    public static AttachmentOwnerType getTypeForSubContext( String subContext ) {
        for( AttachmentOwnerType type : values() ) {
            if( type.subContext.equals( subContext ) ) {
                return type;
            }
        }
        throw new IllegalArgumentException( "Unknown attachment sub context: " + subContext );
    }
}
