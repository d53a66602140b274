/*
 * Asks before a resource group is deleted in the user and group manager: the tickets and users assigned to the
 * resource lose it. It registers itself in window.UsersAndGroupsPreDeletionHandlers for the group type "resource".
 */
( function() {
    function msg( key, arg ) {
        var text = ( window.i18nMessages && window.i18nMessages[key] ) || key;
        return text.replace( '{0}', arg );
    }

    window.UsersAndGroupsPreDeletionHandlers = Object.assign( window.UsersAndGroupsPreDeletionHandlers || {}, {
        resource: function( group ) {
            return window.confirm( msg( 'usersandgroups.resource.delete.confirm', group.name ) );
        }
    } );
} )();
