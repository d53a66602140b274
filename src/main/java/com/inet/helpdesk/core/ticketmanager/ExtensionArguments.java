package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.TicketIDs;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed arguments that go with an action or the creation of a ticket to the extensions that take
 * part in it, each under its {@link ExtArg}.
 */
public class ExtensionArguments
{
    /**
     * The key of an argument with the type of its value.
     *
     * @param <T> the type of the value; it must implement equals and hashCode
     */
    public static class ExtArg<T>
    {
        private final String   key;

        private final Class<T> valueType;

        /**
         * @param key the key, unique among all arguments
         * @param valueType the type of the value
         */
        public ExtArg( String key, Class<T> valueType )
        {
            this.key = key;
            this.valueType = valueType;
        }

        /**
         * @return the key
         */
        public String getKey()
        {
            return key;
        }

        /**
         * @return the type of the value
         */
        public Class<T> getValueType()
        {
            return valueType;
        }

        /**
         * @param json the value as JSON
         * @return the value
         */
        public T fromJson( String json )
        {
            return new Json().fromJson( json, valueType );
        }

        @Override
        public int hashCode()
        {
            return key.hashCode();
        }

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof ExtArg && ( (ExtArg<?>)obj ).key.equals( key ) && ( (ExtArg<?>)obj ).valueType == valueType;
        }

        @Override
        public String toString()
        {
            return key;
        }
    }

    /**
     * When a new ticket is dispatched to its resource.
     */
    public enum DispatchNow
    {
        /** the ticket stays an inquiry */
        NOT,
        /** the ticket is dispatched if it has a resource */
        IF_RESOURCE_AVAILABLE
    }

    /**
     * Names the rea step whose text an action changes.
     */
    public static class EditReastepTextActionExtensionData
    {
        private final int changedReaStepID;

        /**
         * @param changedReaStepID the id of the step whose text is changed
         */
        public EditReastepTextActionExtensionData( int changedReaStepID )
        {
            this.changedReaStepID = changedReaStepID;
        }

        /**
         * @return the id of the step whose text is changed
         */
        public int getChangedReaStepID()
        {
            return changedReaStepID;
        }

        @Override
        public int hashCode()
        {
            return changedReaStepID;
        }

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof EditReastepTextActionExtensionData && ( (EditReastepTextActionExtensionData)obj ).changedReaStepID == changedReaStepID;
        }
    }

    /** Ticket field values that an action sets besides its step. */
    public static final ExtArg<MutableTicketData>                  EXTARG_TICKET_DATA                             = new ExtArg<>( "ticketdata", MutableTicketData.class );

    /** The rea step whose text an action changes. */
    public static final ExtArg<EditReastepTextActionExtensionData> EXTARG_CHANGED_REA_STEP                        = new ExtArg<>( "changedreastep", EditReastepTextActionExtensionData.class );

    /** Whether the script for new tickets of a new user has turned the automatic mails off. */
    public static final ExtArg<Boolean>                            EXTARG_NEW_USER_TICKET_JS_SET_SUPPRESS_AUTOMAILS = new ExtArg<>( "newuserticketjssuppressautomails", Boolean.class );

    /** The mail a ticket is created from or applied to; its value is the mail reader's data of the mail. */
    public static final ExtArg<Object>                             EXTARG_EMAIL_DATA                              = new ExtArg<>( "emaildata", Object.class );

    /** Which automatic mails the change sends. */
    public static final ExtArg<TicketDataConnector.MailNotification> EXTARG_AUTO_MAIL                             = new ExtArg<>( "automail", TicketDataConnector.MailNotification.class );

    /** When a new ticket is dispatched. */
    public static final ExtArg<DispatchNow>                        EXTARG_DISPATCH_NOW                            = new ExtArg<>( "dispatchnow", DispatchNow.class );

    /** The tickets that the bundling action (-1) bundles with its ticket, which becomes their master. */
    public static final ExtArg<TicketIDs>                          EXTARG_BUNDLE_TICKETS                          = new ExtArg<>( "bundletickets", TicketIDs.class );

    private final Map<ExtArg<?>, Object>                           values                                         = new HashMap<>();

    private ExtensionArguments()
    {
    }

    /**
     * @return new empty arguments
     */
    public static ExtensionArguments create()
    {
        return new ExtensionArguments();
    }

    /**
     * @param other the arguments to copy, null for none
     * @return new arguments with the entries of the other
     */
    public static ExtensionArguments copyOf( @Nullable ExtensionArguments other )
    {
        ExtensionArguments copy = new ExtensionArguments();
        if( other != null )
        {
            copy.values.putAll( other.values );
        }
        return copy;
    }

    /**
     * @return the arguments of the core, to be registered in the plug-in manager
     */
    @Nonnull
    public static List<ExtArg<?>> getExtArgsForRegistration()
    {
        List<ExtArg<?>> args = new ArrayList<>();
        args.add( EXTARG_TICKET_DATA );
        args.add( EXTARG_CHANGED_REA_STEP );
        args.add( EXTARG_NEW_USER_TICKET_JS_SET_SUPPRESS_AUTOMAILS );
        args.add( EXTARG_DISPATCH_NOW );
        args.add( EXTARG_AUTO_MAIL );
        args.add( EXTARG_BUNDLE_TICKETS );
        return args;
    }

    /**
     * @param <T> the type of the value
     * @param arg the argument
     * @param value the value
     */
    public <T> void put( ExtArg<T> arg, T value )
    {
        values.put( arg, value );
    }

    /**
     * @param <T> the type of the value
     * @param arg the argument
     * @return the value, null if it is not set
     */
    @SuppressWarnings( "unchecked" )
    public <T> T get( ExtArg<T> arg )
    {
        return (T)values.get( arg );
    }

    /**
     * @param arg the argument
     * @return whether the argument is set
     */
    public boolean containsExtArg( ExtArg<?> arg )
    {
        return values.containsKey( arg );
    }

    @Override
    public int hashCode()
    {
        return values.hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ExtensionArguments && Objects.equals( ( (ExtensionArguments)obj ).values, values );
    }
}
