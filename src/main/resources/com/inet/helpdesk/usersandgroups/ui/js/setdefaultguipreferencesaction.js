/*
 * The user action "setasdefaultguipreferences" of the user and group manager: after asking, it makes the view settings
 * of the chosen user the default of all users (the server runs the registered custom user action of that key).
 */
( function() {
    function msg( key ) {
        return ( window.i18nMessages && window.i18nMessages[key] ) || key;
    }

    window.UsersAndGroupsUserActions = Object.assign( window.UsersAndGroupsUserActions || {}, {
        setasdefaultguipreferences: function( user, run ) {
            if( window.confirm( msg( 'usersandgroups.setasdefaultguipreferences.confirm' ) ) ) {
                return run( user );
            }
            return null;
        }
    } );
} )();
