/*
 * Renderers of the HelpDesk field types in the user and group manager: the allowed actions (a list of the actions
 * with a mark for those a group gives) and the multi-line texts. They register themselves in
 * window.UsersAndGroupsRenderers by field type.
 */
var HelpDeskUserRenderers = ( function() {
    function msg( key ) {
        return ( window.i18nMessages && window.i18nMessages[key] ) || key;
    }

    function allowedActions( groups ) {
        var list = document.createElement( 'ul' );
        list.className = 'helpdesk-allowedactions';
        ( groups || [] ).forEach( function( group ) {
            ( group.items || [] ).filter( function( item ) { return item.selected || item.inherited; } ).forEach( function( item ) {
                var entry = document.createElement( 'li' );
                entry.textContent = item.name + ( item.inherited ? ' (' + msg( 'usersandgroups.field.allowedactions.inherited' ) + ')' : '' );
                list.appendChild( entry );
            } );
        } );
        return list;
    }

    function multiline( value ) {
        var pre = document.createElement( 'pre' );
        pre.className = 'helpdesk-multiline';
        pre.textContent = value == null ? '' : value;
        return pre;
    }

    var renderers = { fieldtype_allowedactions: allowedActions, fieldtype_multiline: multiline };
    window.UsersAndGroupsRenderers = Object.assign( window.UsersAndGroupsRenderers || {}, renderers );
    return renderers;
} )();
